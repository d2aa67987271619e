/*
 * Runs on the proxy as a plugin and event listener that relays a cross-server teleport protocol
 * over the shared plugin-message channel. onEnable stores the instance in a static field,
 * registers metrics, reads the debug flag, loads configuration, registers the channel and then
 * this listener, so static helpers such as getPlayer and broadcastCooldown rely on onEnable having
 * run. Incoming channel messages are checked, counted for metrics and dispatched to Tp by their
 * type. Tab completions carrying a marker are rewritten into player names, and server connections
 * trigger a display-name request when ConfigManager.isSSDN() is on.
 */
package yuan.plugins.ServerTp.bungee;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.NonNull;

import org.bstats.bungeecord.Metrics;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.event.TabCompleteResponseEvent;
import net.md_5.bungee.api.event.TargetedEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

import yuan.plugins.ServerTp.share.ByteDataType;
import yuan.plugins.ServerTp.share.ShareData;

public class Main extends Plugin implements Listener {
    /**
     * Set in onEnable and read by every static helper; it is null before the plugin is enabled.
     */
    private static Main main;
    public static final String SHOW_NAME = "星河跨服传送";
    /**
     * Written by checkYuanluConfig and mirrored into ShareData so both sides log under the same
     * flag.
     */
    private static boolean DEBUG = false;
    /**
     * Counts accepted channel messages; the "packets" chart drains it with getAndSet(0), so each
     * report holds only the count since the previous report.
     */
    private static final AtomicInteger PACK_COUNT = new AtomicInteger(0);

    /**
     * Builds a SET_COOL_DOWN_BROADCAST packet with the time written at offset 2 and the player
     * name appended. It sends it to every registered server except the one the player is on; the
     * true flag asks the proxy to queue the data for servers with nobody online.
     */
    static void broadcastCooldown(long time, ProxiedPlayer client) {
        ServerInfo si = client.getServer().getInfo();
        byte[] bs = ShareData.create(ByteDataType.SET_COOL_DOWN_BROADCAST, 10);
        ShareData.write(bs, time, 2);
        bs = ShareData.append(bs, client.getName());
        for (ServerInfo s : main.getProxy().getServers().values()) {
            if (si.equals(s)) {
                continue;
            }
            s.sendData(ShareData.BC_CHANNEL, bs, true);
        }
    }

    /**
     * Exact lookup comes first. Otherwise it picks a case-insensitive prefix match with the
     * smallest length gap, and the first such player wins ties because the comparison is strict.
     * Example: "ab" against "abcd" and "abc" gives gaps 2 and 1, so "abc" is returned. It returns
     * null when nothing matches.
     */
    public static ProxiedPlayer getPlayer(@NonNull String name) {
        ProxiedPlayer found = getMain().getProxy().getPlayer(name);
        if (found != null) {
            return found;
        }
        // fall back to the prefix match whose name length is closest
        String lowerName = name.toLowerCase(Locale.ENGLISH);
        int delta = Integer.MAX_VALUE;
        for (ProxiedPlayer player : getMain().getProxy().getPlayers()) {
            if (player.getName().toLowerCase(Locale.ENGLISH).startsWith(lowerName)) {
                int curDelta = Math.abs(player.getName().length() - lowerName.length());
                if (curDelta < delta) {
                    found = player;
                    delta = curDelta;
                }
                if (curDelta == 0) {
                    break;
                }
            }
        }
        return found;
    }

    /**
     * The receiver is checked before the sender; null means neither end of the event is a backend
     * server.
     */
    private static final Server getServer(TargetedEvent e) {
        if (e.getReceiver() instanceof Server) {
            return (Server) e.getReceiver();
        }
        if (e.getSender() instanceof Server) {
            return (Server) e.getSender();
        }
        return null;
    }

    private void bstats() {
        int pluginId = 0;
        Metrics metrics = new Metrics(this, pluginId);
        metrics.addCustomChart(new SingleLineChart("packets", () -> PACK_COUNT.getAndSet(0)));
        metrics.addCustomChart(new SimplePie("pls_count", () -> {
            int count = 0;
            for (Plugin pl : getMain().getProxy().getPluginManager().getPlugins()) {
                // Counts loaded plugins whose author string contains this marker and reports the
                // count as a pie label.
                if (pl.getDescription().getAuthor().contains("starriver")) {
                    count++;
                }
            }
            return Integer.toString(count);
        }));
        // Adds one chart per message type, reading and resetting the per-type counter that
        // onPluginMessage increments.
        for (ByteDataType b : ByteDataType.values()) {
            metrics.addCustomChart(new SingleLineChart("pack-" + b.name(), () -> b.count.getAndSet(0)));
        }
        metrics.addCustomChart(new SimplePie("ssdn", () -> Boolean.toString(ConfigManager.isSSDN())));
    }

    /**
     * Reads the shared config.yml in a sibling folder of this plugin's data folder. A failed load
     * leaves config null, and DEBUG then stays false. The flag and this plugin's logger are pushed
     * to ShareData afterwards.
     */
    private void checkYuanluConfig() {
        File yuanluFolder = new File(getDataFolder().getParentFile(), "starriver");
        File configFile = new File(yuanluFolder, "config.yml");
        Configuration config = null;
        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
        } catch (IOException ignore) {
        }
        if (configFile.exists() && config != null) {
            DEBUG = config.getBoolean("debug", false);
        } else {
            DEBUG = false;
        }
        ShareData.setDEBUG(DEBUG);
        ShareData.setLogger(getLogger());
    }

    @Deprecated
    @EventHandler
    public void event(ServerConnectedEvent e) {
        if (!ConfigManager.isSSDN()) {
            return;
        }
        // The request is only the two-byte type header with no payload.
        byte[] bs = ShareData.create(ByteDataType.DISPLAY_NAME_GET, 2);
        Server server = e.getServer();
        // ask the backend for the display name shortly after the connection is set up
        new Thread(() -> {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            server.sendData(ShareData.BC_CHANNEL, bs);
        }, "ServerConnectedEvent").start();
    }

    @Deprecated
    @EventHandler
    public void event(TabCompleteResponseEvent e) {
        // Acts only when the backend returned exactly one suggestion that starts with the
        // ConfigManager.getTAB_R() marker; the text after the marker is the typed name prefix.
        List<String> list = e.getSuggestions();
        if (list.size() != 1) {
            return;
        }
        String str = list.get(0);
        String tab = ConfigManager.getTAB_R();
        if (str == null || !str.startsWith(tab)) {
            return;
        }
        String request = str.substring(tab.length()).toLowerCase();
        // The list is cleared in place before the server check, so a marker suggestion is dropped
        // even when no server can be found.
        list.clear();
        Server server = getServer(e);
        if (server == null) {
            return;
        }
        String target = server.getInfo().getName();
        for (ProxiedPlayer p : getMain().getProxy().getPlayers()) {
            String info = p.getServer().getInfo().getName();
            String name = p.getName();
            // Keeps names that start with the prefix and whose current server may teleport to the
            // requesting server; for example, a marker followed by "St" gives the prefix "st" and
            // matches "Steve".
            if (name.toLowerCase().startsWith(request) && ConfigManager.canTp(info, target)) {
                list.add(name);
            }
        }
    }

    /**
     * With toB set the message travels from a backend server through a player connection, so the
     * player is the receiver; otherwise it is the sender.
     */
    private ProxiedPlayer getClient(PluginMessageEvent e, ByteDataType type) {
        Connection c = type.toB ? e.getReceiver() : e.getSender();
        if (c instanceof ProxiedPlayer) {
            return (ProxiedPlayer) c;
        }
        return null;
    }

    /**
     * Mirror of getClient: with toB set the backend server is the sender.
     */
    private Server getServer(PluginMessageEvent e, ByteDataType type) {
        Connection c = type.toB ? e.getSender() : e.getReceiver();
        if (c instanceof Server) {
            return (Server) c;
        }
        return null;
    }

    /**
     * Creates the data folder if needed and copies the bundled resource of the same name on first
     * use. A failed copy is printed and loading is still attempted; checked failures come out
     * wrapped in RuntimeException.
     */
    public Configuration loadFile(String fileName) {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }
        try {
            File file = new File(getDataFolder(), fileName);
            if (DEBUG) {
                getLogger().info(file.getAbsolutePath());
            }
            if (!file.exists()) {
                try (InputStream in = getResourceAsStream(fileName)) {
                    Files.copy(in, file.toPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    public void onEnable() {
        // Must come first, because the metrics lambdas, ConfigManager and the static helpers reach
        // the plugin through getMain.
        main = this;
        bstats();
        // Reading the debug flag before loadConfig lets loadFile log file paths during the first
        // load.
        checkYuanluConfig();
        ConfigManager.loadConfig();
        getProxy().registerChannel(ShareData.BC_CHANNEL);
        getProxy().getPluginManager().registerListener(this, this);
        getLogger().info(SHOW_NAME + "-启动(bungee)");
    }

    @Deprecated
    @EventHandler
    public void onPluginMessage(PluginMessageEvent e) {
        if (!ShareData.BC_CHANNEL.equals(e.getTag())) {
            return;
        }
        // Cancelling keeps messages on this channel from being forwarded past the proxy.
        e.setCancelled(true);
        byte[] data = e.getData();
        ByteDataType type = ByteDataType.parseType(data);
        if (type == null) {
            if (DEBUG) {
                // Logs only the first two header bytes of an unparsable message, which also needs
                // more than two bytes.
                if (data.length > 2) {
                    getLogger().warning(String.format("Unknown type: l=%s, t=%s, d=%s", data.length, data[0], data[1]));
                } else {
                    getLogger().warning("Error data: l=" + data.length);
                }
            }
            return;
        }
        // Only types marked toB are handled here; any other type is dropped.
        if (!type.toB) {
            if (DEBUG) {
                getLogger().warning(String.format("Error type: " + type));
            }
            return;
        }
        Server server = getServer(e, type);
        if (server == null) {
            return;
        }
        ProxiedPlayer client = getClient(e, type);
        if (ShareData.isDEBUG()) {
            ShareData.getLogger().info(Arrays.toString(data));
        }
        // Counters grow only after the message has passed the type and server checks.
        PACK_COUNT.addAndGet(1);
        type.count.addAndGet(1);
        switch (type) {
            case FIND:
                Tp.find(data, server, client);
                break;
            case TP_EXECUTE:
                // Reads the int just after the two-byte header, falling back to 0 when absent.
                Tp.tp(true, client, ShareData.readInt(data, 2, 0));
                break;
            case TPHERE_EXECUTE:
                Tp.tp(false, client, ShareData.readInt(data, 2, 0));
                break;
            case TP_CANCEL_M: {
                Tp.stopTp(client);
                break;
            }
            case TP_CANCEL:
                Tp.cancel(client);
                break;
            case TPAHERE_TELL:
                Tp.tpa(false, client);
                break;
            case TPAHERE_ACCEPT:
            case TPAHERE_DENY:
                // Accept and deny share one call, and the boolean carries which one arrived.
                Tp.tpaResp(false, type == ByteDataType.TPAHERE_ACCEPT, client, ShareData.readInt(data, 2, 0));
                break;
            case TPA_TELL:
                Tp.tpa(true, client);
                break;
            case TPA_ACCEPT:
            case TPA_DENY:
                Tp.tpaResp(true, type == ByteDataType.TPA_ACCEPT, client, ShareData.readInt(data, 2, 0));
                break;
            case DISPLAY_NAME_GET_RESP: {
                if (!ConfigManager.isSSDN()) {
                    break;
                }
                String name = ShareData.readString(data, 2);
                client.setDisplayName(name);
                if (DEBUG) {
                    getLogger().info("name: " + client.getName() + ", dis: " + name + ", getDis: " + client.getDisplayName());
                }
                break;
            }
            case OTHER_TP: {
                // Needs at least one byte after the header: the id sits at offset 2 and the name
                // starts at offset 3.
                if (data.length <= 2) {
                    return;
                }
                byte id = data[2];
                String name = ShareData.readString(data, 3);
                if (isDEBUG()) {
                    getLogger().info(type.name() + " id: " + id + ", name: " + name);
                }
                Tp.tpOther(server, id, name);
                break;
            }
            case SET_COOL_DOWN: {
                // A missing timestamp falls back to the current time before it is broadcast to the
                // other servers.
                long time = ShareData.readLong(data, 2, System.currentTimeMillis());
                broadcastCooldown(time, client);
                break;
            }
            default:
                if (DEBUG) {
                    getLogger().warning("Error type: " + type);
                }
        }
    }

    public static Main getMain() {
        return main;
    }

    public static boolean isDEBUG() {
        return DEBUG;
    }
}
