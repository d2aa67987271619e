/*
 * Tab completion yields one entry, the configured tab-replace marker (default "#ystp#") followed
 * by the typed prefix, e.g. "#ystp#Al" for "Al".
 */
package yuan.plugins.ServerTp.bukkit;

import java.util.Collections;
import java.util.List;

/**
 * 跨服玩家列表: 返回标记 + 前缀, 由 bungee 端替换为全网玩家
 */
public final class PlayerListManager {
    public static List<String> getPlayerList(String prefix) {
        return Collections.singletonList(Main.getMain().getConfig().getString("setting.tab-replace", "#ystp#") + prefix);
    }

    private PlayerListManager() {}
}
