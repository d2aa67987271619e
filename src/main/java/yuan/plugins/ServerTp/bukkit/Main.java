/*
 * Bukkit-side entry point of the plugin. onEnable first stores the instance in the static main
 * field and writes the default config.yml. It then reads the debug flag from the shared
 * starriver/config.yml beside this plugin's folder and copies the setting.* values into Cmd. Only
 * after that does it initialise CommandManager and BlockUtil and register the proxy channel and
 * the listeners. getMain returns null until onEnable has run. Outgoing packets reach the proxy
 * through a player on ShareData.BC_CHANNEL, and incoming ones on that channel are handed to
 * Cmd.INSTANCE.
 */
package yuan.plugins.ServerTp.bukkit;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import yuan.plugins.ServerTp.bukkit.MESSAGE.Msg;
import yuan.plugins.ServerTp.bukkit.cmds.Cmd;
import yuan.plugins.ServerTp.share.ByteDataType;
import yuan.plugins.ServerTp.share.ShareData;

public class Main extends JavaPlugin {
    private static Main main;
    private static boolean DEBUG = false;
    private static final AtomicInteger PACK_COUNT = new AtomicInteger(0);

    public static Main getMain() {
        return main;
    }

    public static boolean isDEBUG() {
        return DEBUG;
    }

    public static void addPackCount() {
        PACK_COUNT.addAndGet(1);
    }

    public static void sendPluginMessage(Player player, byte[] data) {
        player.sendPluginMessage(main, ShareData.BC_CHANNEL, data);
    }

    public static void sendPluginMessage(Player player, ByteDataType type) {
        // A length of 2 leaves room for the two-byte type header only, so the packet carries its
        // type and nothing else.
        sendPluginMessage(player, ShareData.create(type, 2));
    }

    private void checkYuanluConfig() {
        // 与 bungee 端相同, 读取同级 starriver 文件夹中的共享配置
        File configFile = new File(new File(getDataFolder().getParentFile(), "starriver"), "config.yml");
        // A missing file or a missing debug key both give false. The flag is then pushed into
        // ShareData together with this plugin's logger, so the shared code logs through it.
        DEBUG = configFile.exists() && YamlConfiguration.loadConfiguration(configFile).getBoolean("debug", false);
        ShareData.setDEBUG(DEBUG);
        ShareData.setLogger(getLogger());
    }

    public YamlConfiguration loadFile(String fileName) {
        File file = new File(getDataFolder(), fileName);
        if (DEBUG) getLogger().info(file.getAbsolutePath());
        // 首次运行时复制默认文件
        if (!file.exists()) saveResource(fileName, false);
        // The file is copied from the jar only when absent, and saveResource with false would not
        // overwrite it anyway, so a user's edits are what gets loaded here.
        return YamlConfiguration.loadConfiguration(file);
    }

    public Msg mes(String node) {
        return mes(node, 0);
    }

    /**
     * 读取 message.&lt;node&gt;: 字符串为普通消息; type 为 2 时, 含 json 与 msg 的节点为 json 消息; 缺失为 null
     */
    public Msg mes(String node, int type) {
        FileConfiguration conf = getConfig();
        String path = "message." + node;
        // A plain string wins for any type. With type 0, which the one-argument overload passes, a
        // section is never read and the result is null.
        if (conf.isString(path)) return new MESSAGE.StrMsg(conf.getString(path));
        if (type == 2 && conf.isConfigurationSection(path)) {
            ConfigurationSection section = conf.getConfigurationSection(path);
            // msg is read without a check, so a section with json but no msg yields a JsonMsg
            // whose msg is null. A section without a json string falls through to null.
            if (section.isString("json")) return new MESSAGE.JsonMsg(section.getString("json"), section.getString("msg"));
        }
        return null;
    }

    @Override
    public void onEnable() {
        main = this;
        saveDefaultConfig();
        checkYuanluConfig();
        FileConfiguration conf = getConfig();
        // Each key falls back to Cmd's current value, so a key missing from config.yml keeps the
        // default built into Cmd instead of resetting it to zero.
        Cmd.setWaitTime(conf.getInt("setting.wait-time", Cmd.getWaitTime()));
        Cmd.setOvertime(conf.getInt("setting.overtime", Cmd.getOvertime()));
        Cmd.setCooldown(conf.getInt("setting.cooldown", Cmd.getCooldown()));
        Cmd.setSafeLocation(conf.getBoolean("setting.safe-location", Cmd.isSafeLocation()));
        CommandManager.init();
        BlockUtil.init();
        getServer().getMessenger().registerOutgoingPluginChannel(this, ShareData.BC_CHANNEL);
        // Incoming messages on the shared channel are dispatched to Cmd.INSTANCE, which is also
        // registered as an event listener two lines below.
        getServer().getMessenger().registerIncomingPluginChannel(this, ShareData.BC_CHANNEL, Cmd.INSTANCE);
        getServer().getPluginManager().registerEvents(Events.INSTANCE, this);
        getServer().getPluginManager().registerEvents(Cmd.INSTANCE, this);
        getLogger().info(ShareData.SHOW_NAME + "-启动(bukkit)");
    }
}
