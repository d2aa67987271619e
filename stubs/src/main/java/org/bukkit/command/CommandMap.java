// Stand-in of the Bukkit API: the server's table of commands.
package org.bukkit.command;

public interface CommandMap {
	boolean register(String fallbackPrefix, Command command);
}
