// Stand-in of a Bukkit/Spigot backend server: one main thread, a flat world, players driven by the console.
package stubs.backend;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, Messenger, BukkitScheduler, CommandMap {
	final Map<String, String> nicks = new HashMap<>();
	final Map<String, Set<String>> perms = new HashMap<>();
	final Set<String> ops = new HashSet<>();
	final Set<String> outgoing = new HashSet<>();
	final Consumer<Object[]> toProxy;
	private final String name;
	private final File jar, dataFolder;
	private final Executor mainThread;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "timer");
		t.setDaemon(true);
		return t;
	});
	private final StandInWorld world = new StandInWorld();
	private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
	private final Map<String, Command> commands = new HashMap<>();
	private final List<Listener> listeners = new ArrayList<>();
	private final List<PluginMessageListenerRegistration> incoming = new ArrayList<>();
	private final ConsoleCommandSender console = new ConsoleCommandSender() {
		@Override
		public void sendMessage(String message) {
			print(getName(), message);
		}

		@Override
		public String getName() {
			return "CONSOLE";
		}

		@Override
		public boolean hasPermission(String node) {
			return true;
		}

		@Override
		public boolean isOp() {
			return true;
		}
	};

	public StandInServer(String name, File jar, File dataFolder, Executor mainThread, Consumer<Object[]> toProxy) {
		this.name = name;
		this.jar = jar;
		this.dataFolder = dataFolder;
		this.mainThread = mainThread;
		this.toProxy = toProxy;
	}

	void print(String who, String message) {
		System.out.println("[" + name + "] " + who + ": " + message);
	}

	// ---- the host's part, called by the console on the main thread ----

	/** Reads plugin.yml from the jar, creates its main class and enables it, as a real server's plugin loader does. */
	public void enable() throws Exception {
		Bukkit.setServer(this);
		Map<?, ?> desc;
		try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
			desc = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) getClass().getClassLoader().loadClass((String) desc.get("main")).getDeclaredConstructor().newInstance();
		String pluginName = (String) desc.get("name");
		dataFolder.mkdirs();
		plugin.init(pluginName, this, jar, dataFolder, Logger.getLogger(name + "/" + pluginName));
		// onLoad is never called here, where a real server calls it before onEnable.
		plugin.onEnable();
	}

	public void join(String player) {
		StandInPlayer p = new StandInPlayer(this, player, new Location(world, 0.5, 64, 0.5));
		players.put(player, p);
		callEvent(new PlayerJoinEvent(p, null));
	}

	public void quit(String player) {
		StandInPlayer p = players.get(player);
		callEvent(new PlayerQuitEvent(p, null));
		players.remove(player);
	}

	public void command(String player, String line) {
		PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(players.get(player), line);
		callEvent(e);
		// The command runs even when a handler cancelled the event, which a real server would not
		// do.
		dispatchCommand(e.getPlayer(), e.getMessage().substring(1));
	}

	public void console(String line) {
		dispatchCommand(console, line);
	}

	public List<String> tab(String player, String line) {
		String[] parts = line.substring(1).split(" ", -1);
		Command cmd = commands.get(parts[0].toLowerCase(Locale.ENGLISH));
		if (cmd == null) return new ArrayList<>();
		return cmd.tabComplete(players.get(player), parts[0], Arrays.copyOfRange(parts, 1, parts.length));
	}

	public void move(String player, double x, double y, double z) {
		StandInPlayer p = players.get(player);
		Location to = new Location(world, x, y, z);
		callEvent(new PlayerMoveEvent(p, p.getLocation(), to));
		p.teleport(to, null);
	}

	public String where(String player) {
		Location l = players.get(player).getLocation();
		return l.getX() + " " + l.getY() + " " + l.getZ();
	}

	public void op(String player) {
		ops.add(player);
	}

	public void perm(String player, String node) {
		perms.computeIfAbsent(player, k -> new HashSet<>()).add(node);
	}

	public void nick(String player, String display) {
		nicks.put(player, display);
	}

	public void block(int x, int y, int z, String material) {
		world.setType(x, y, z, Material.valueOf(material.toUpperCase(Locale.ROOT)));
	}

	/** A plugin message from the proxy, carried by this player's connection. */
	public void receive(String player, String channel, byte[] data) {
		Player p = players.get(player);
		if (p == null) return;
		for (PluginMessageListenerRegistration r : incoming) {
			if (r.getChannel().equals(channel)) r.getListener().onPluginMessageReceived(channel, p, data);
		}
	}

	// ---- Server ----

	@Override
	public Player getPlayer(String name) {
		Player found = getPlayerExact(name);
		if (found != null) return found;
		String lower = name.toLowerCase(Locale.ENGLISH);
		int delta = Integer.MAX_VALUE;
		for (Player p : players.values()) {
			int d = p.getName().length() - lower.length();
			if (p.getName().toLowerCase(Locale.ENGLISH).startsWith(lower) && d < delta) {
				found = p;
				delta = d;
			}
		}
		return found;
	}

	@Override
	public Player getPlayerExact(String name) {
		for (Player p : players.values()) {
			if (p.getName().equalsIgnoreCase(name)) return p;
		}
		return null;
	}

	@Override
	public BukkitScheduler getScheduler() {
		return this;
	}

	@Override
	public String getVersion() {
		return "stand-in (MC: 1.16.5)";
	}

	@Override
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] parts = commandLine.split(" ");
		String label = parts[0].toLowerCase(Locale.ENGLISH);
		// The JSON is printed as raw text here and is neither parsed nor checked, unlike a real
		// server.
		if (label.equals("tellraw") && parts.length > 2) {
			// the vanilla command that MESSAGE.JsonMsg sends: tellraw <player> <json>
			print(parts[1], "(json) " + commandLine.substring(commandLine.indexOf(' ', 8) + 1));
			return true;
		}
		Command cmd = commands.get(label);
		if (cmd == null) {
			sender.sendMessage("Unknown command: " + label);
			return false;
		}
		return cmd.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
	}

	@Override
	public ConsoleCommandSender getConsoleSender() {
		return console;
	}

	@Override
	public PluginManager getPluginManager() {
		return this;
	}

	@Override
	public Messenger getMessenger() {
		return this;
	}

	/** A real server offers this public method on its class, outside the API. */
	public CommandMap getCommandMap() {
		return this;
	}

	// ---- CommandMap ----

	@Override
	public boolean register(String fallbackPrefix, Command command) {
		String prefix = fallbackPrefix.toLowerCase(Locale.ENGLISH) + ":";
		commands.put(prefix + command.getName().toLowerCase(Locale.ENGLISH), command);
		commands.put(command.getName().toLowerCase(Locale.ENGLISH), command);
		for (String alias : command.getAliases()) commands.put(alias.toLowerCase(Locale.ENGLISH), command);
		return true;
	}

	// ---- PluginManager: handlers of an event run in EventPriority order ----

	@Override
	public void registerEvents(Listener listener, Plugin plugin) {
		listeners.add(listener);
	}

	private void callEvent(Event event) {
		List<Object[]> handlers = new ArrayList<>();
		for (Listener l : listeners) {
			for (Method m : l.getClass().getDeclaredMethods()) {
				EventHandler h = m.getAnnotation(EventHandler.class);
				// ignoreCancelled is never read, so every matching handler runs even on a
				// cancelled event, unlike Bukkit.
				if (h != null && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(event)) {
					handlers.add(new Object[] {h.priority(), l, m});
				}
			}
		}
		handlers.sort(Comparator.comparingInt(h -> ((EventPriority) h[0]).ordinal()));
		for (Object[] h : handlers) {
			Method m = (Method) h[2];
			try {
				m.setAccessible(true);
				m.invoke(Modifier.isStatic(m.getModifiers()) ? null : h[1], event);
			} catch (ReflectiveOperationException e) {
				Logger.getLogger(name).log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName(), e.getCause());
			}
		}
	}

	// ---- Messenger ----

	@Override
	public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
		outgoing.add(channel);
	}

	@Override
	public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
		PluginMessageListenerRegistration r = new PluginMessageListenerRegistration(this, plugin, channel, listener);
		incoming.add(r);
		return r;
	}

	// ---- BukkitScheduler: a tick is 50 ms ----

	@Override
	public BukkitTask runTask(Plugin plugin, Runnable task) {
		// The returned task is empty and cannot cancel anything, unlike a Bukkit task.
		mainThread.execute(task);
		return new BukkitTask() {};
	}

	@Override
	public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
		// The delay is wall time on the timer thread, not counted server ticks: a delay of 20
		// waits 1000 ms before the task is handed to the main thread.
		timer.schedule(() -> mainThread.execute(task), delay * 50, TimeUnit.MILLISECONDS);
		return new BukkitTask() {};
	}
}
