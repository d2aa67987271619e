// Stand-in of the Bukkit API: an online player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit's Player, extends CommandSender alone, not Entity.
 */
public interface Player extends CommandSender {
	String getDisplayName();

	Location getLocation();

	boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

	boolean getAllowFlight();

	void setFlying(boolean value);

	void sendPluginMessage(Plugin source, String channel, byte[] message);
}
