/*
 * Proxy-side settings kept in static fields and filled by loadConfig from bungee-config.yml. Until
 * loadConfig runs, the defaults apply: sync-display-name true, marker "#ystp#", and no groups, so
 * canTp answers false for every pair.
 */
package yuan.plugins.ServerTp.bungee;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.md_5.bungee.config.Configuration;

/**
 * bungee 端配置管理
 */
public final class ConfigManager {
    private static boolean SSDN = true;
    private static String TAB_R = "#ystp#";
    private static final Collection<List<String>> GROUPS = new ArrayList<>();

    /**
     * 读取 bungee-config.yml (不可命名为 config.yml: 两端的默认文件在同一个 jar 中)
     */
    public static void loadConfig() {
        Configuration config = Main.getMain().loadFile("bungee-config.yml");
        SSDN = config.getBoolean("sync-display-name", true);
        TAB_R = config.getString("tab-replace", "#ystp#");
        // Cleared first so a reload replaces the groups instead of appending to them.
        GROUPS.clear();
        Configuration group = config.getSection("group");
        for (String key : group.getKeys()) {
            // Each key under group gives one list of server names, and the key itself is not kept.
            GROUPS.add(group.getStringList(key));
        }
    }

    /**
     * 两个服务器同属一个组时可以传送
     */
    public static boolean canTp(String server1, String server2) {
        // With a group [lobby, creative], canTp("creative", "lobby") is true in either order. Even
        // two identical names need a group that lists that server.
        for (List<String> group : GROUPS) {
            if (group.contains(server1) && group.contains(server2)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSSDN() {
        return SSDN;
    }

    public static String getTAB_R() {
        return TAB_R;
    }

    private ConfigManager() {}
}
