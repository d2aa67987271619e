/*
 * Wraps another command so that only server operators can run it, and sends everyone else a fixed
 * refusal message.
 */
package yuan.plugins.ServerTp.bukkit.util.command;

import lombok.NonNull;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * 参考{@link FilterCommand}<br>
 * 只允许管理员执行
 */
public class CheckOpCommand extends FilterCommand {
	protected final String MES_NO_PERMISSION;

	public CheckOpCommand(AbstractCommand next, @NonNull String mes_noPermission) {
		super(next);
		// The %permission% placeholder becomes "*" because the check is operator status rather
		// than a named permission.
		MES_NO_PERMISSION = mes_noPermission.replace("%permission%", "*");
	}

	@Override
	protected final boolean check(CommandSender sender, Command cmd, String label, String[] args, int argsIndex) {
		return sender.isOp();
	}

	@Override
	protected void onNoPermissionToRunCommand(CommandSender sender, Command cmd, String label, String[] args, int argsIndex) {
		sender.sendMessage(MES_NO_PERMISSION);
	}

	
}
