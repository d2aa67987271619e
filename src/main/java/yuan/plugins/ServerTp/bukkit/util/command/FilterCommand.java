/*
 * Base of a command chain. Each filter wraps the next AbstractCommand and runs check with exactly
 * the arguments it received, forwarding them unchanged when the check passes. Both execution and
 * tab completion go through the same check.
 */
package yuan.plugins.ServerTp.bukkit.util.command;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * 过滤命令<br>
 * 检查通过时交给下一个命令执行, 否则调用{@link #onNoPermissionToRunCommand}
 */
public abstract class FilterCommand extends AbstractCommand {
	protected final AbstractCommand next;

	public FilterCommand(AbstractCommand next) {
		this.next = next;
	}

	/**
	 * @return true 如果允许执行
	 */
	protected abstract boolean check(CommandSender sender, Command cmd, String label, String[] args, int argsIndex);

	protected abstract void onNoPermissionToRunCommand(CommandSender sender, Command cmd, String label, String[] args, int argsIndex);

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args, int argsIndex) {
		// A refused command still returns true after the refusal message, so it counts as handled.
		if (check(sender, cmd, label, args, argsIndex)) return next.onCommand(sender, cmd, label, args, argsIndex);
		onNoPermissionToRunCommand(sender, cmd, label, args, argsIndex);
		return true;
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args, int argsIndex) {
		if (check(sender, command, alias, args, argsIndex)) return next.onTabComplete(sender, command, alias, args, argsIndex);
		// A sender who fails the check gets no suggestions, so hidden commands do not leak names
		// through tab completion.
		return EMPTY_TAB_LIST;
	}
}
