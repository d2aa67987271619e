/*
 * Filter that passes a command on only when the sender holds one permission node, and otherwise
 * sends a fixed refusal text.
 */
package yuan.plugins.ServerTp.bukkit.util.command;

import lombok.NonNull;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * 参考{@link FilterCommand}<br>
 * 只允许拥有权限的玩家执行
 */
public class CheckPermissionCommand extends FilterCommand {
	protected final String PERMISSION;
	protected final String MES_NO_PERMISSION;

	public CheckPermissionCommand(AbstractCommand next, @NonNull String permission, @NonNull String mes_noPermission) {
		super(next);
		PERMISSION = permission;
		// The placeholder is filled in once, at construction: "你没有权限: %permission%" with
		// permission "*" becomes "你没有权限: *". Both arguments must be non-null.
		MES_NO_PERMISSION = mes_noPermission.replace("%permission%", permission);
	}

	/**
	 * Final, so subclasses can change the refusal message but not the test itself.
	 */
	@Override
	protected final boolean check(CommandSender sender, Command cmd, String label, String[] args, int argsIndex) {
		return sender.hasPermission(PERMISSION);
	}

	@Override
	protected void onNoPermissionToRunCommand(CommandSender sender, Command cmd, String label, String[] args, int argsIndex) {
		sender.sendMessage(MES_NO_PERMISSION);
	}
}
