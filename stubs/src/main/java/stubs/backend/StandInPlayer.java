// Stand-in of a player on a backend server: messages go to standard output, plugin messages to the proxy.
package stubs.backend;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;

public class StandInPlayer implements Player {
	private final StandInServer server;
	private final String name;
	private Location location;

	StandInPlayer(StandInServer server, String name, Location location) {
		this.server = server;
		this.name = name;
		this.location = location;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDisplayName() {
		return server.nicks.getOrDefault(name, name);
	}

	@Override
	public Location getLocation() {
		return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ());
	}

	/**
	 * Fires no PlayerTeleportEvent and always returns true, where a real server calls that event
	 * and fails the teleport if it is cancelled.
	 */
	@Override
	public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
		location = new Location(to.getWorld(), to.getX(), to.getY(), to.getZ());
		return true;
	}

	@Override
	public boolean getAllowFlight() {
		return false;
	}

	/**
	 * Does nothing in this stub, where a real server changes the player's flying state.
	 */
	@Override
	public void setFlying(boolean value) {
	}

	@Override
	public void sendPluginMessage(Plugin source, String channel, byte[] message) {
		if (!server.outgoing.contains(channel)) throw new IllegalArgumentException("Channel not registered: " + channel);
		server.toProxy.accept(new Object[] {name, channel, message});
	}

	@Override
	public void sendMessage(String message) {
		server.print(name, message);
	}

	@Override
	public boolean hasPermission(String node) {
		return isOp() || server.perms.getOrDefault(name, Set.of()).contains(node);
	}

	@Override
	public boolean isOp() {
		return server.ops.contains(name);
	}

	@Override
	public String toString() {
		return "StandInPlayer{" + name + "}";
	}
}
