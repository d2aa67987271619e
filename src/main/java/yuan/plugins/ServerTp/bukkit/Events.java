/*
 * Bukkit listeners for command rewriting, movement-cancelled waits and player quits. serbanMove
 * registers a move action for the player in BAN_MOVE and schedules the no-move action. Whichever
 * fires first, the move handler or the scheduled task, flips a shared flag, so that wait runs only
 * one of its actions. Quitting drops the player's entry and calls Cmd.callClear.
 */
package yuan.plugins.ServerTp.bukkit;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.NonNull;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import yuan.plugins.ServerTp.bukkit.cmds.Cmd;
import yuan.plugins.ServerTp.bukkit.cmds.CmdTp;

// 该类存放监听器
public class Events implements Listener {
    public static final Events INSTANCE = new Events();
    /**
     * Maps a player to the combined move actions of their pending waits; the entry is removed once
     * a move fires it or the player quits.
     */
    private static final HashMap<Player, Runnable> BAN_MOVE = new HashMap<>();


    @Deprecated
    @EventHandler(ignoreCancelled = true, priority = EventPriority.LOWEST)
    public static void event(PlayerCommandPreprocessEvent e) {
        String change = CmdTp.change(e.getMessage());
        if (change != null) e.setMessage(change);
    }

    @Deprecated
    @EventHandler(priority = EventPriority.HIGH)
    public static void event(@NonNull PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (!BAN_MOVE.containsKey(p)) return;

        double dis = e.getFrom().distanceSquared(e.getTo());
        // The distance is squared, so the threshold is about 0.32 blocks: a move of 0.3 gives 0.09
        // and is ignored, while a move of 0.4 gives 0.16 and fires the move actions.
        if (dis < 0.1) return; // 在误差范围内

        // Removing the entry runs the move action of every wait still pending; each wait then
        // runs only one of its two actions.
        Runnable r = BAN_MOVE.remove(p);
        if (r != null) {
            r.run();
        }
    }

    @Deprecated
    @EventHandler(priority = EventPriority.HIGH)
    public static void event(@NonNull PlayerQuitEvent e) {
        BAN_MOVE.remove(e.getPlayer());
        Cmd.callClear(e.getPlayer());
    }

    /**
     * 在规定时间后, 如果玩家未移动, 将会调用该Runnable
     */
    public static void serbanMove(Player player, Runnable moveAction, Runnable noMoveAction, int waitTick) {
        // Zero or negative ticks register and schedule nothing, so neither action ever runs.
        if (waitTick <= 0) return;
        final AtomicBoolean waiting = new AtomicBoolean(true);
        // A wait still pending keeps its own move action, so a move runs both.
        BAN_MOVE.merge(player, () -> { if (waiting.getAndSet(false)) moveAction.run(); }, (a, b) -> () -> { a.run(); b.run(); });
        // The flag is shared with the move action, and getAndSet(false) lets whichever of the two
        // runs first claim the wait.
        Bukkit.getScheduler().runTaskLater(Main.getMain(), () -> {
            // 仍为true 代表未移动, 未在PlayerMoveEvent中运行
            if (waiting.getAndSet(false)) noMoveAction.run();
        }, waitTick);
    }


    private Events() {}
}
