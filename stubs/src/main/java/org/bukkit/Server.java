// Stand-in of the Bukkit API: the server, implemented by the stand-in backend server.
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
	Player getPlayer(String name);

	Player getPlayerExact(String name);

	BukkitScheduler getScheduler();

	String getVersion();

	boolean dispatchCommand(CommandSender sender, String commandLine);

	ConsoleCommandSender getConsoleSender();

	PluginManager getPluginManager();

	Messenger getMessenger();
}
