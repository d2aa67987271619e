// Stand-in of a BungeeCord proxy: the real PluginManager of bungeecord-api loads the plugin jar; players and
// connections are java.lang.reflect.Proxy objects that carry plugin messages between the stand-in backends.
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.event.TabCompleteResponseEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {
	private final Logger logger = Logger.getLogger("proxy");
	private final File pluginsFolder;
	private final PluginManager pluginManager;
	private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
	/** Plugin messages queued for a backend with no player, sent through the next one to join it. */
	private final Map<String, List<Object[]>> queued = new HashMap<>();
	private final Map<String, PlayerState> players = new LinkedHashMap<>();

	/** A player as the proxy sees it: its display name and its connection to a backend. */
	private static final class PlayerState {
		ProxiedPlayer player;
		String name, display, server;
		Server connection;
	}

	StandInProxy(File pluginsFolder, List<String> names) {
		this.pluginsFolder = pluginsFolder;
		ProxyServer.setInstance(this);
		pluginManager = new PluginManager(this);
		for (String name : names) {
			servers.put(name, connection(ServerInfo.class, name, (method, args) -> switch (method) {
				case "getName" -> name;
				case "sendData" -> {
					// The two-argument sendData arrives here with queue false, though BungeeCord's
					// two-argument form queues, and true is returned even when nothing is sent or
					// queued.
					Network.PROXY_THREAD.execute(() -> sendToServer(name, (String) args[0], (byte[]) args[1], args.length > 2 && (Boolean) args[2]));
					yield true;
				}
				default -> throw new UnsupportedOperationException(method);
			}));
		}
	}

	/** An object of an interface whose methods the body answers by name; equal only to itself. */
	@SuppressWarnings("unchecked")
	private static <T> T connection(Class<T> type, String label, BiFunction<String, Object[], Object> body) {
		return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> switch (m.getName()) {
			case "equals" -> proxy == args[0];
			case "hashCode" -> System.identityHashCode(proxy);
			case "toString" -> label;
			default -> body.apply(m.getName(), args == null ? new Object[0] : args);
		});
	}

	void start(File jar) {
		try {
			File bStats = new File(pluginsFolder, "bStats/config.yml");
			if (!bStats.exists()) {
				// the proxy's owner turns bStats off: nothing here may reach its server
				bStats.getParentFile().mkdirs();
				Files.writeString(bStats.toPath(), "enabled: false\n");
			}
			Files.copy(jar.toPath(), new File(pluginsFolder, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		pluginManager.detectPlugins(pluginsFolder);
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
	}

	String serverOf(String player) {
		return players.get(player.toLowerCase(Locale.ENGLISH)).server;
	}

	/** Connects a player, or switches it: quit on the old backend, join on the new, then ServerConnectedEvent. */
	void connect(String name, String server) {
		PlayerState p = players.get(name.toLowerCase(Locale.ENGLISH));
		if (p == null) {
			p = new PlayerState();
			p.name = p.display = name;
			PlayerState state = p;
			p.player = connection(ProxiedPlayer.class, name, (method, args) -> switch (method) {
				case "getName" -> state.name;
				case "getDisplayName" -> state.display;
				case "setDisplayName" -> state.display = (String) args[0];
				case "getServer" -> state.connection;
				case "connect" -> {
					// as on a real proxy, the switch happens after the call returns
					Network.PROXY_THREAD.execute(() -> connect(state.name, ((ServerInfo) args[0]).getName()));
					yield null;
				}
				// Any other ProxiedPlayer method, sendMessage or getUniqueId among them, throws
				// here, unlike on a real proxy.
				default -> throw new UnsupportedOperationException(method);
			});
			players.put(name.toLowerCase(Locale.ENGLISH), p);
		} else if (p.server.equals(server)) {
			return;
		} else {
			Network.onBackend(p.server, "quit", p.name);
		}
		p.server = server;
		p.connection = connection(Server.class, server, (method, args) -> switch (method) {
			case "getInfo" -> servers.get(server);
			case "sendData" -> Network.onBackend(server, "receive", name, args[0], args[1]);
			default -> throw new UnsupportedOperationException(method);
		});
		Network.onBackend(server, "join", p.name);
		for (Object[] m : queued.getOrDefault(server, new ArrayList<>())) Network.onBackend(server, "receive", p.name, m[0], m[1]);
		queued.remove(server);
		// Only this event is called, while BungeeCord also calls ServerConnectEvent before a
		// switch, PostLoginEvent for a new player and ServerSwitchEvent after a switch.
		pluginManager.callEvent(new ServerConnectedEvent(p.player, p.connection));
	}

	void disconnect(String name) {
		PlayerState p = players.remove(name.toLowerCase(Locale.ENGLISH));
		// No PlayerDisconnectEvent is called, unlike BungeeCord.
		Network.onBackend(p.server, "quit", p.name);
	}

	/** A plugin message that a backend sent through a player. */
	void fromBackend(String name, String channel, byte[] data) {
		PlayerState p = players.get(name.toLowerCase(Locale.ENGLISH));
		// Cancelling the event changes nothing, and the message is not passed on to the player's
		// client, as BungeeCord passes one that is not cancelled.
		if (p != null) pluginManager.callEvent(new PluginMessageEvent(p.connection, p.player, channel, data));
	}

	void tabResponse(String name, List<?> suggestions) {
		PlayerState p = players.get(name.toLowerCase(Locale.ENGLISH));
		List<String> list = new ArrayList<>();
		for (Object o : suggestions) list.add((String) o);
		// The suggestions are printed instead of sent to a client, whatever the event's cancelled
		// state.
		pluginManager.callEvent(new TabCompleteResponseEvent(p.connection, p.player, list));
		System.out.println("tab " + p.name + ": " + list);
	}

	private void sendToServer(String server, String channel, byte[] data, boolean queue) {
		for (PlayerState p : players.values()) {
			if (p.server.equals(server)) {
				Network.onBackend(server, "receive", p.name, channel, data);
				return;
			}
		}
		if (queue) queued.computeIfAbsent(server, k -> new ArrayList<>()).add(new Object[] {channel, data});
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public File getPluginsFolder() {
		return pluginsFolder;
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		PlayerState p = players.get(name.toLowerCase(Locale.ENGLISH));
		return p == null ? null : p.player;
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		List<ProxiedPlayer> list = new ArrayList<>();
		for (PlayerState p : players.values()) list.add(p.player);
		return list;
	}

	@Override
	public Map<String, ServerInfo> getServers() {
		return servers;
	}

	/**
	 * Channels are not recorded, unlike BungeeCord, whose getChannels returns them, and
	 * getChannels throws here.
	 */
	@Override
	public void registerChannel(String channel) {
	}

	// ---- the rest of ProxyServer is not used by the plugin ----

	@Override
	public String getName() {
		// This is a fixed name, and getVersion below a fixed version, where BungeeCord reports its
		// own.
		return "stand-in proxy";
	}

	@Override
	public String getVersion() {
		return "stand-in";
	}

	@Override
	public String getTranslation(String name, Object... args) {
		// The key is returned untranslated and the arguments are ignored.
		return name;
	}

	@Override
	public ProxiedPlayer getPlayer(UUID uuid) {
		// Each method below that throws UnsupportedOperationException, getScheduler and getConsole
		// among them, fails where BungeeCord works.
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo getServerInfo(String name) {
		return servers.get(name);
	}

	@Override
	public ConfigurationAdapter getConfigurationAdapter() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setConfigurationAdapter(ConfigurationAdapter adapter) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ReconnectHandler getReconnectHandler() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setReconnectHandler(ReconnectHandler handler) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stop() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stop(String reason) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void unregisterChannel(String channel) {
	}

	@Override
	public Collection<String> getChannels() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getGameVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getProtocolVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
		throw new UnsupportedOperationException();
	}

	@Override
	public CommandSender getConsole() {
		throw new UnsupportedOperationException();
	}

	@Override
	public TaskScheduler getScheduler() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getOnlineCount() {
		return players.size();
	}

	@Override
	public void broadcast(String message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(BaseComponent... message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(BaseComponent message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<String> getDisabledCommands() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ProxyConfig getConfig() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<ProxiedPlayer> matchPlayer(String match) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Title createTitle() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Unsafe unsafe() {
		throw new UnsupportedOperationException();
	}
}
