/*
 * Registers the plugin's seven commands from the main config and keeps three extra permission
 * nodes for other code to read. init calls a private init for each command, which reads the
 * aliases under cmd.<name> as either one string or a list. It also reads the permission under
 * permission.<name> (default "*") and hands both to that command's own init. Afterwards init
 * stores the no-wait, no-cooldown and long-overtime nodes, and passes cmd.senior-namespace to
 * CmdTp when it is a string. The permission getters return null until init has run.
 */
package yuan.plugins.ServerTp.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.NonNull;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

import yuan.plugins.ServerTp.bukkit.cmds.CmdTp;
import yuan.plugins.ServerTp.bukkit.cmds.CmdTpa;
import yuan.plugins.ServerTp.bukkit.cmds.CmdTpacancel;
import yuan.plugins.ServerTp.bukkit.cmds.CmdTpaccpet;
import yuan.plugins.ServerTp.bukkit.cmds.CmdTpahere;
import yuan.plugins.ServerTp.bukkit.cmds.CmdTpdeny;
import yuan.plugins.ServerTp.bukkit.cmds.CmdTphere;

/**
 * 插件内部指令管理
 */
@SuppressWarnings("ConstantConditions")
public final class CommandManager implements MESSAGE {

    // 版本号信息
    public static final String VERSION = "1.1.2";
    public static final long   VERSION_NUMBER = 4;

    private static String P_NW;
    private static String P_NCD;
    private static String P_LOT;

    /**
     * Builds a list of candidates. With a null or empty prefix it returns nullList followed by
     * dataList. Otherwise nullList is ignored and only the non-null dataList entries that start
     * with the prefix are kept, e.g. prefix "ab" over ["abc", null, "x"] gives ["abc"].
     */
    protected static List<String> get(String prefix, List<String> nullList, List<String> dataList) {
        if (prefix == null || prefix.isEmpty()) {
            ArrayList<String> list = new ArrayList<>(dataList.size() + nullList.size());
            list.addAll(nullList);
            list.addAll(dataList);
            return list;
        } else {
            ArrayList<String> list = new ArrayList<>(dataList.size());
            dataList.forEach(x -> {
                if (x != null && x.startsWith(prefix)) {
                    list.add(x);
                }
            });
            return list;
        }
    }

    public static String getVersion() {
        return VERSION;
    }

    public static long getVersionNumber() {
        return VERSION_NUMBER;
    }
    
    public static final void init() {
        FileConfiguration conf = Main.getMain().getConfig();

        // 初始化所有的指令
        init("tp"       , conf, CmdTp::init);
        init("tphere"   , conf, CmdTphere::init);
        init("tpa"      , conf, CmdTpa::init);
        init("tpahere"  , conf, CmdTpahere::init);
        init("tpaccept" , conf, CmdTpaccpet::init);
        init("tpdeny"   , conf, CmdTpdeny::init);
        init("tpacancel", conf, CmdTpacancel::init);

        P_NW    = permission("no-wait", conf);
        P_NCD   = permission("no-cooldown", conf);
        P_LOT   = permission("long-overtime", conf);

        if (conf.isString("cmd.senior-namespace")) {
            String sns = conf.getString("cmd.senior-namespace");
            CmdTp.initSeniorNamespace(sns);
        }
    }

    private static final void init(String name, ConfigurationSection conf, CmdInit initer) {
        String key = "cmd." + name;
        String usageMessage = "/" + name + " ...";
        String description = name + " cmd";
        String permission = permission(name, conf);

        // A plain string takes precedence over a list and becomes a single-alias collection.
        if (conf.isString(key)) {
            String cmd = conf.getString(key);
            initer.init(Collections.singletonList(cmd), description, usageMessage, permission);

            if (Main.isDEBUG()) Main.getMain().getLogger().info("init cmd: " + name);
            return;
        }

        if (conf.isList(key)) {
            List<String> cmds = conf.getStringList(key);
            // An empty list counts as missing, so it falls through to the warning.
            if (!cmds.isEmpty()) {
                initer.init(cmds, description, usageMessage, permission);

                if (Main.isDEBUG()) Main.getMain().getLogger().info("init cmd: " + name);
                return;
            }
        }

        // Reached when the key is absent or neither form holds a usable value; the command's own
        // init is then never called.
        Main.getMain().getLogger().warning(String.format("未知的命令节点: %s, 请检查配置文件是否正确!", key));
    }

    private static String permission(String key, ConfigurationSection conf) {
        // A missing node yields "*".
        return conf.getString("permission." + key, "*");
    }

    public static String getP_NW() {
        return P_NW;
    }

    public static String getP_NCD() {
        return P_NCD;
    }

    public static String getP_LOT() {
        return P_LOT;
    }


    private CommandManager() {}

    // 用于内部初始化时使用
    private interface CmdInit {
        void init(@NonNull Collection<String> cmds, @NonNull String description, @NonNull String usageMessage, @NonNull String permission);
    }
}
