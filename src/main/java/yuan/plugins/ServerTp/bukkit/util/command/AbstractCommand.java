package yuan.plugins.ServerTp.bukkit.util.command;

import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

import yuan.plugins.ServerTp.bukkit.MESSAGE;
import yuan.plugins.ServerTp.bukkit.PlayerListManager;

/**
 * 命令抽象类
 */
public abstract class AbstractCommand implements MESSAGE{
	
	/**
	 * This list is fixed-size and shared by every caller, so callers must not add to it or remove
	 * from it.
	 */
	protected static final List<String> EMPTY_TAB_LIST = Arrays.asList(new String[0]);
	
	/**
	 * 等同于{@link org.bukkit.command.CommandExecutor#onCommand(CommandSender, Command, String, String[])}
	 * @param argsIndex 命令的参数部分的开始位置
	 * @return true 如果命令被执行
	 */
	public abstract boolean onCommand(CommandSender sender, Command cmd, String label, String[] args, int argsIndex);
	/**
	 * 等同于{@link org.bukkit.command.TabCompleter#onTabComplete(CommandSender, Command, String, String[])}
	 * @param argsIndex 命令的参数部分的开始位置
	 * @return 以最后一个参数为前缀的玩家列表
	 */
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args,
			int argsIndex) {
		if (args.length <= 0) {
			return EMPTY_TAB_LIST;
		}
		// The last argument is used as the prefix whatever argsIndex is. For example, ["tpa",
		// "Ste"] lists players starting with "Ste".
		return PlayerListManager.getPlayerList(args[args.length - 1]);
	}
}
