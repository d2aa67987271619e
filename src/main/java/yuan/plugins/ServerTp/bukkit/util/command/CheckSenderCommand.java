/*
 * Filter that lets only Player senders through. The console or any other sender gets the fixed MES
 * text instead, and no tab suggestions.
 */
package yuan.plugins.ServerTp.bukkit.util.command;

import lombok.NonNull;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * 参考{@link FilterCommand}<br>
 * 只允许玩家执行
 */
public class CheckSenderCommand extends FilterCommand {
	protected final String MES;

	public CheckSenderCommand(AbstractCommand next, @NonNull String mes) {
		super(next);
		MES = mes;
	}

	@Override
	protected final boolean check(CommandSender sender, Command cmd, String label, String[] args, int argsIndex) {
		return sender instanceof Player;
	}

	@Override
	protected void onNoPermissionToRunCommand(CommandSender sender, Command cmd, String label, String[] args, int argsIndex) {
		sender.sendMessage(MES);
	}
}
