/*
 * Handles the Bukkit side of cross-server teleports. It sends search, cooldown and display-name
 * packets over the plugin messaging channel, and it dispatches incoming packets by their
 * ByteDataType to the tpa, tpahere, tp and cancel handlers. Each search stores its callback in a
 * 256-slot table under a one-byte id; the id travels in the request and comes back in the reply,
 * so the reply can find its pending search. Cooldowns are kept per player name in a shared map.
 * Local teleports and cooldown broadcasts from the proxy both fill that map. Teleports for players
 * who are not online yet are held in TP_SET until those players join.
 */
package yuan.plugins.ServerTp.bukkit.cmds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.permissions.Permissible;
import org.bukkit.plugin.messaging.PluginMessageListener;

import yuan.plugins.ServerTp.bukkit.BlockUtil;
import yuan.plugins.ServerTp.bukkit.CommandManager;
import yuan.plugins.ServerTp.bukkit.MESSAGE;
import yuan.plugins.ServerTp.bukkit.Main;
import yuan.plugins.ServerTp.bukkit.util.command.AbstractCommand;
import yuan.plugins.ServerTp.bukkit.util.command.CheckOpCommand;
import yuan.plugins.ServerTp.bukkit.util.command.CheckPermissionCommand;
import yuan.plugins.ServerTp.bukkit.util.command.CheckSenderCommand;
import yuan.plugins.ServerTp.bukkit.util.command.RootCommand;
import yuan.plugins.ServerTp.share.ByteDataType;
import yuan.plugins.ServerTp.share.ShareData;

public final class Cmd implements PluginMessageListener, Listener, MESSAGE {

    /**
     * Callback for a search reply: FIND_S gives (true, true, display), FIND_DIS_ALLOW gives (true,
     * false, display) and FIND_F gives (false, false, null).
     */
    public static interface Handle {
        public void accept(boolean find, boolean allow, String display);
    }

    /**
     * Context of a search that is waiting for its reply; it sits in DATAS from record until read
     * removes it.
     */
    @Data
    @AllArgsConstructor
    public static final class SearchData {

        Player sender;
        String receiver;
        Handle handle;
    }

    /**
     * Rolling search counter; record shifts it by 128, so the first id issued is 0, and ids repeat
     * after 256 searches because the byte wraps.
     */
    private static byte uid = Byte.MIN_VALUE;
    /**
     * One slot per possible id byte, indexed by the id's unsigned value (id & 0xFF).
     */
    private static final SearchData[] DATAS = new SearchData[256];
    public static final Cmd INSTANCE = new Cmd();
    /**
     * Changed only through setSafeLocation, which keeps it false unless the server version string
     * matches a supported release.
     */
    private static boolean safeLocation = false;
    /**
     * 等待时间
     */
    private static int waitTime = 3;

    /**
     * 超时时间
     */
    private static int overtime = 120;

    /**
     * 冷却时间
     */
    private static int cooldown = 100;

    /**
     * 上次记录
     */
    private static final HashMap<String, Long> LAST_COOLDOWN = new HashMap<>();

    /**
     * Maps the name of a player who is not yet online to the player they should be moved to; the
     * join handler removes the entry and runs the teleport.
     */
    private static final HashMap<String, Player> TP_SET = new HashMap<>();

    /**
     * Guarded by synchronizing on the list itself, both when adding and when iterating.
     */
    private static final ArrayList<Consumer<Player>> CLEAR_LISTENER = new ArrayList<>();

    public static void callClear(Player player) {
        synchronized (CLEAR_LISTENER) {
            for (Consumer<Player> consumer : CLEAR_LISTENER) {
                consumer.accept(player);
            }
        }
    }

    /**
     * Returns the remaining cooldown in milliseconds, or 0 if the sender has the bypass
     * permission, has no record, or the record has expired (expired records are removed here).
     * Example: cooldown 100 gives a window of 100000 ms, so a record made 40000 ms ago leaves
     * 60000.
     */
    public static long checkCoolDown(CommandSender p) {
        if (p.hasPermission(CommandManager.getP_NCD())) return 0;

        String name = p.getName();
        synchronized (LAST_COOLDOWN) {
            Long time = LAST_COOLDOWN.get(name);
            if (time == null) {
                return 0;
            }
            long now = System.currentTimeMillis();
            long need = time + cooldown * 1000;
            if (need > now) {
                return need - now;
            }
            LAST_COOLDOWN.remove(name);
            return 0;
        }
    }

    /**
     * 检查冷却并发送提示错误
     */
    protected static boolean checkCoolDownAndSend(Player p) {
        // The remaining time is shown in seconds, e.g. 60000 ms is shown as 60.0.
        long time = checkCoolDown(p);
        if (time > 0) {
            msg(p, COOL_DOWN, time / 1000d);
            return true;
        }
        return false;
    }

    /**
     * On join, consumes any teleport parked for this player by JOIN_TP_SET and runs it on the next
     * server tick without setting a cooldown.
     */
    @Deprecated
    @EventHandler(priority = EventPriority.HIGH)
    public static void event(@NonNull PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;

        Player to = TP_SET.remove(p.getName());
        if (to == null) return;

        Bukkit.getScheduler().runTask(Main.getMain(), () -> {
            teleport(p, to, false);
        });
    }

    /**
     * The LOT permission stretches the timeout tenfold, e.g. 120 becomes 1200.
     */
    public static int getPlayerOvertime(Permissible permissible) {
        if (permissible.hasPermission(CommandManager.getP_LOT())) {
            return overtime * 10;
        }
        return overtime;
    }

    public static final void msg(CommandSender sender, Msg msg, Object... args) {
        if (msg == null) return;
        msg.send(sender, args);
    }

    /**
     * Clears the slot as it reads it, so each id is answered at most once; it shares the class
     * lock with record.
     */
    private static final synchronized SearchData read(byte id) {
        // 按无符号下标存取
        SearchData resp = DATAS[id & 0xFF];
        DATAS[id & 0xFF] = null;
        return resp;
    }

    /**
     * An id with no stored search, whether never recorded or already answered, raises an exception
     * rather than calling a handle.
     */
    private static void receiveSearch(byte id, boolean find, boolean allow, String display) {
        SearchData sd = read(id);
        if (sd == null) {
            throw new IllegalArgumentException("Unknown id: " + id);
        }
        sd.handle.accept(find, allow, display);
    }

    /**
     * Adding 128 to the byte maps uid -128..127 onto ids 0..127 and then -128..-1; the masked
     * index covers slots 0..255 in both methods. Example: uid 0 gives id -128, which is stored in
     * slot 128.
     */
    private static final synchronized byte record(SearchData sd) {
        byte id = uid++;
        id += 128;
        // 按无符号下标存取
        DATAS[id & 0xFF] = sd;
        return id;
    }

    static final void registerClearListener(Consumer<Player> c) {
        synchronized (CLEAR_LISTENER) {
            CLEAR_LISTENER.add(c);
        }
    }

    /**
     * Empty or null permission means no check, "*" requires op, and anything else is checked as a
     * permission node. The permission wrapper sits inside the sender wrapper, so the sender check
     * runs first.
     */
    static final void registerCommand(AbstractCommand cmd, Collection<String> cmds, @NonNull String description, @NonNull String usageMessage, String permission) {

        AbstractCommand pcmd;

        if (permission == null || permission.isEmpty()) {
            pcmd = cmd;
        } else if (permission.equals("*")) {
            pcmd = new CheckOpCommand(cmd, NO_PERMISSION.getMsg());
        } else {
            pcmd = new CheckPermissionCommand(cmd, permission, NO_PERMISSION.getMsg());
        }

        CheckSenderCommand scmd = new CheckSenderCommand(pcmd, NOT_PLAYER.getMsg());
        RootCommand.register(cmds, description, usageMessage, scmd);
    }

    /**
     * Packet layout: the header from create, the search id at byte 2, the checkGroup flag at byte
     * 3, then the receiver name. The reply echoes the id at byte 2, which lets receiveSearch find
     * the handle.
     */
    public static void search(Player sender, String receiver, boolean checkGroup, Handle handle) {
        byte[] data = ShareData.create(ByteDataType.FIND, 4);
        data[2] = record(new SearchData(sender, receiver, handle));
        data[3] = (byte) (checkGroup ? 0x01 : 0x00);
        data = ShareData.append(data, receiver);
        Main.sendPluginMessage(sender, data);
    }

    /**
     * 强行设置 CD
     * 
     * @param p 玩家
     */
    public static void setPlayerCoolDown(Player p) {
        // The time is stored locally and also sent as an 8-byte long at offset 2 of a 10-byte
        // packet. It comes back as SET_COOL_DOWN_BROADCAST with the same offset, followed by the
        // name at offset 10.
        long time = System.currentTimeMillis();
        synchronized (LAST_COOLDOWN) {
            LAST_COOLDOWN.put(p.getName(), time);
        }
        byte[] bs = ShareData.create(ByteDataType.SET_COOL_DOWN, 10);
        // 写入时间
        ShareData.write(bs, time, 2);
        Main.sendPluginMessage(p, bs);
    }

    /**
     * 设置安全位置 <br />
     * 对于高版本不支持
     */
    public static void setSafeLocation(boolean safeLocation) {
        // The version is matched by substring on Bukkit.getVersion(); only 1.14 through 1.17
        // enable safe locations, and any other version logs a warning and leaves the flag off.
        if (!safeLocation) {
            Cmd.safeLocation = false;
            return;
        }
        String v = Bukkit.getVersion();
        if (!(v.contains("1.14") || v.contains("1.15") || v.contains("1.16") || v.contains("1.17"))) {
            Main.getMain().getLogger().warning("Unsupported safe loc version: " + v);
            Cmd.safeLocation = false;
        } else {
            Cmd.safeLocation = true;
        }

    }

    public static void teleport(Player mover, Player target) {
        teleport(mover, target, true);
    }

    /**
     * Players who cannot fly get a safe-location adjustment when that mode is on. Players allowed
     * to fly are switched into flight before the move instead. In both branches the destination is
     * centered, and the cooldown is set only when cd is true (the join and JOIN_TP_SET paths pass
     * false).
     */
    public static void teleport(Player mover, Player target, boolean cd) {
        boolean fly = mover.getAllowFlight();
        if (safeLocation && !fly) {
            Location loc = target.getLocation();
            BlockUtil.getSafeLocation(loc);
            BlockUtil.centerLoc(loc);
            if (Main.isDEBUG()) {
                Main.getMain().getLogger().info("[D]" + " " + target.getLocation() + " " + loc);
            }
            mover.teleport(loc, PlayerTeleportEvent.TeleportCause.COMMAND);
        } else {
            if (fly) {
                mover.setFlying(true);
            }
            Location loc = target.getLocation();
            BlockUtil.centerLoc(loc);
            if (Main.isDEBUG()) {
                Main.getMain().getLogger().info("[D]" + " " + target.getLocation() + " " + loc);
            }
            mover.teleport(loc, PlayerTeleportEvent.TeleportCause.COMMAND);
        }
        if (cd) {
            setPlayerCoolDown(mover);
        }
    }

    @Override
    public void onPluginMessageReceived(String channel, Player to, byte[] data) {
        // Packets on other channels, of unknown type, or whose type has toB set are dropped before
        // any counter is incremented.
        if (!ShareData.BC_CHANNEL.equals(channel)) {
            return;
        }
        ByteDataType type = ByteDataType.parseType(data);
        if (type == null) {
            if (Main.isDEBUG()) {
                if (data.length > 2) {
                    Main.getMain().getLogger().warning(String.format("Unknown type: l=%s, t=%s, d=%s", data.length, data[0], data[1]));
                } else {
                    Main.getMain().getLogger().warning("Error data: l=" + data.length);
                }
            }
            return;
        }
        if (type.toB) {
            if (Main.isDEBUG()) {
                Main.getMain().getLogger().warning(String.format("Error type: " + type));
            }
            return;
        }
        if (ShareData.isDEBUG()) {
            ShareData.getLogger().info(Arrays.toString(data));
        }
        Main.addPackCount();
        type.count.addAndGet(1);
        switch (type) {
            case FIND_S:
            // Both types mean the receiver was found; only FIND_S reports it as allowed. The
            // display name starts after the id byte at offset 3.
            case FIND_DIS_ALLOW: {
                if (data.length <= 2) {
                    return;
                }
                byte id = data[2];
                boolean allow = type == ByteDataType.FIND_S;
                String display = ShareData.readString(data, 3);
                receiveSearch(id, true, allow, display);
                break;
            }
            case FIND_F: {
                if (data.length <= 2) {
                    return;
                }
                byte id = data[2];
                receiveSearch(id, false, false, null);
                break;
            }
            case TP_CANCEL_M_FORWARD: {
                String display = ShareData.readString(data, 2);
                msg(to, MESSAGE.C_TPC_MR, display);
                break;
            }
            case TP_CANCEL_FORWARD: {
                String display = ShareData.readString(data, 2);
                CmdTpacancel.bcCancelForward(to, display);
                break;
            }
            // Stores a pending request for the receiving player; the accept or deny decision is
            // later passed to CmdTpahere as the boolean.
            case TPAHERE_FORWARD: {
                String display = ShareData.readString(data, 2);
                CmdTpaccpet.setRequest(to.getName(), b -> CmdTpahere.bcTpAccept(to, display, b));
                break;
            }
            case TPAHERE_ACCEPT_FORWARD:
            case TPAHERE_DENY_FORWARD: {
                // The delay occupies 4 bytes at offset 2, so the display name starts at offset 6.
                Integer delay = ShareData.readInt(data, 2);
                if (Main.isDEBUG()) {
                    Main.getMain().getLogger().info("delay: " + delay);
                }
                String display = ShareData.readString(data, 6);
                if (Main.isDEBUG()) {
                    Main.getMain().getLogger().info(type.name() + " : " + to + " " + display);
                }
                CmdTpahere.bcTpExecute(display, to, type == ByteDataType.TPAHERE_ACCEPT_FORWARD, delay);
                break;
            }
            // Same pattern as TPAHERE_FORWARD, but the decision goes to CmdTpa.
            case TPA_FORWARD: {
                String display = ShareData.readString(data, 2);
                CmdTpaccpet.setRequest(to.getName(), b -> CmdTpa.bcTpAccept(to, display, b));
                break;
            }
            case TPA_ACCEPT_FORWARD:
            case TPA_DENY_FORWARD: {
                String display = ShareData.readString(data, 2);
                if (Main.isDEBUG()) {
                    Main.getMain().getLogger().info(type.name() + " : " + to + " " + display);
                }
                CmdTpa.bcTpExecute(display, to, type == ByteDataType.TPA_ACCEPT_FORWARD);
                break;
            }
            // The named player is moved to the receiving player. If that player is not online here
            // yet, the request is parked in TP_SET for the join handler. Otherwise it is scheduled
            // as a task on the server thread.
            case JOIN_TP_SET: {
                if (data.length <= 2) {
                    return;
                }
                String name = ShareData.readString(data, 2);
                Player p = Bukkit.getPlayerExact(name);
                if (p == null) {
                    TP_SET.put(name, to);
                } else {
                    Bukkit.getScheduler().runTask(Main.getMain(), () -> {
                        teleport(p, to, false);
                    });
                }
                break;
            }
            case SHOW_MSG: {
                if (data.length <= 2) {
                    return;
                }
                // Bit 0x01 selects tp versus tpahere and bit 0x02 selects forced versus request.
                // Example: 0x03 gives C_TP_R, 0x01 gives C_TPA_R with the timeout, 0x02 gives
                // C_TPH_R and 0x00 gives C_TPAH_R.
                byte flags = data[2];
                boolean isForce = (flags & 0x02) > 0;
                boolean isTp = (flags & 0x01) > 0;
                String display = ShareData.readString(data, 3);
                if (isTp) {
                    if (isForce) {
                        msg(to, C_TP_R, display);
                    } else {
                        msg(to, C_TPA_R, display, getPlayerOvertime(to));
                    }
                } else {
                    if (isForce) {
                        msg(to, C_TPH_R, display);
                    } else {
                        msg(to, C_TPAH_R, display, getPlayerOvertime(to));
                    }
                }
                break;
            }
            // Replies with the receiving player's display name, sent through that same player.
            case DISPLAY_NAME_GET: {
                byte[] bs = ShareData.create(ByteDataType.DISPLAY_NAME_GET_RESP, 2);
                bs = ShareData.append(bs, to.getDisplayName());
                Main.sendPluginMessage(to, bs);
                break;
            }
            case OTHER_TP_RESP: {
                CmdTp.handleTpOther(data);
                break;
            }
            // Layout matches setPlayerCoolDown: the long time at offset 2 and the name at offset
            // 10. The entry is then read by checkCoolDown like a local one.
            case SET_COOL_DOWN_BROADCAST: {
                Long time = ShareData.readLong(data, 2);
                String name = ShareData.readString(data, 10);
                synchronized (LAST_COOLDOWN) {
                    LAST_COOLDOWN.put(name, time);
                }
                break;
            }
            default:
                if (Main.isDEBUG()) {
                    Main.getMain().getLogger().warning("Error type: " + type);
                }
                break;
        }
    }

    public static boolean isSafeLocation() {
        return safeLocation;
    }

    public static void setWaitTime(int waitTime) {
        Cmd.waitTime = waitTime;
    }

    public static int getWaitTime() {
        return waitTime;
    }

    public static void setOvertime(int overtime) {
        Cmd.overtime = overtime;
    }

    public static int getOvertime() {
        return overtime;
    }

    /**
     * Value is in seconds; checkCoolDown multiplies it by 1000.
     */
    public static void setCooldown(int cooldown) {
        Cmd.cooldown = cooldown;
    }

    public static int getCooldown() {
        return cooldown;
    }

    /**
     * Only INSTANCE exists; it is the object registered as the message and event listener.
     */
    private Cmd() {
    }
}
