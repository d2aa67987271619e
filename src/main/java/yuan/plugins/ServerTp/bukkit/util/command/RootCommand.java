/*
 * Adapter between the server's command map and the AbstractCommand chain. register builds a
 * RootCommand whose name and aliases come from one list and adds it to the command map under the
 * plugin's name as fallback prefix. execute and tabComplete then forward to the chain with the
 * argument index at 0, the first argument.
 */
package yuan.plugins.ServerTp.bukkit.util.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

import yuan.plugins.ServerTp.bukkit.Main;

/**
 * 根命令<br>
 * 向服务器注册命令, 并交给{@link AbstractCommand}执行
 */
public final class RootCommand extends Command {
	private final AbstractCommand cmd;

	private RootCommand(String name, String description, String usageMessage, List<String> aliases, AbstractCommand cmd) {
		super(name, description, usageMessage, aliases);
		this.cmd = cmd;
	}

	@Override
	public boolean execute(CommandSender sender, String commandLabel, String[] args) {
		return cmd.onCommand(sender, this, commandLabel, args, 0);
	}

	@Override
	public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
		return cmd.onTabComplete(sender, this, alias, args, 0);
	}

	/**
	 * 第一个为命令名, 其余为别名
	 */
	public static void register(Collection<String> cmds, String description, String usageMessage, AbstractCommand cmd) {
		List<String> aliases = new ArrayList<>(cmds);
		// The list is copied so the caller's collection is left untouched. For ["tpa", "ask"] the
		// name is "tpa" and the aliases are ["ask"]. An empty collection makes remove(0) throw
		// IndexOutOfBoundsException.
		String name = aliases.remove(0);
		// The plugin name is the fallback prefix, which is how a command such as /servertp:tpdeny
		// still reaches this plugin.
		getCommandMap().register(Main.getMain().getName(), new RootCommand(name, description, usageMessage, aliases, cmd));
	}

	/**
	 * Bukkit API 未提供获取方法, 通过服务器类的 getCommandMap 反射获取
	 */
	private static CommandMap getCommandMap() {
		Server server = Bukkit.getServer();
		try {
			// getMethod finds only public methods. Any reflection failure, including a missing
			// method, is rethrown as IllegalStateException, so register fails instead of silently
			// skipping.
			return (CommandMap) server.getClass().getMethod("getCommandMap").invoke(server);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("无法获取命令表", e);
		}
	}
}
