/*
 * Handles tphere, which brings a named player to the sender without asking. A player online on
 * this server is teleported at once by localTp. Other names go through Cmd.search, and a match
 * leads bcTpExecute to send a TPHERE_EXECUTE plugin message that carries the wait time only when a
 * wait applies.
 */
package yuan.plugins.ServerTp.bukkit.cmds;

import java.util.Collection;

import lombok.NonNull;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import yuan.plugins.ServerTp.bukkit.MESSAGE;
import yuan.plugins.ServerTp.bukkit.Main;
import yuan.plugins.ServerTp.bukkit.util.command.AbstractCommand;
import yuan.plugins.ServerTp.share.ByteDataType;
import yuan.plugins.ServerTp.share.ShareData;

/**
 * tphere 命令执行器
 */
public class CmdTphere implements MESSAGE {
	protected static void bcTp(Player player, String receiver) {
		Cmd.search(player, receiver, false, (b, ignore, d) -> {
			if (b) {
				Cmd.msg(player, C_TPH_S, d);
				// The configured wait time is always passed here, and bcTpExecute drops it when it
				// is not positive.
				bcTpExecute(player, true, Cmd.getWaitTime());
			} else {
				Cmd.msg(player, C_PNF, receiver);
			}
		});
	}
	protected static void bcTpExecute(Player player, boolean isDelay, int delay) {
		// A delay counts only if requested and positive: (true, 0) sends a plain 2-byte message,
		// while (true, 5) sends a 6-byte one with 5 written at offset 2.
		isDelay = isDelay && delay > 0;
		byte[] bs = ShareData.create(ByteDataType.TPHERE_EXECUTE, isDelay?6:2);
		if (isDelay) {
			ShareData.write(bs, delay, 2);
		}
		Main.sendPluginMessage(player, bs);
	}
	public static final void init(Collection<String> cmds, @NonNull String description,
			@NonNull String usageMessage, String permission) {
		AbstractCommand cmd = new AbstractCommand() {
			@Override
			public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args, int argsIndex) {
				if (args.length > argsIndex) {
					String target = args[argsIndex];
					Player localPlayer = Bukkit.getPlayer(target);
					if (localPlayer != null) {
						localTp((Player) sender, localPlayer);
						return true;
					} else {
						bcTp((Player) sender, target);
					}
				} else {
					Cmd.msg(sender, H_TPH);
				}
				return true;
			}
		};
		Cmd.registerCommand(cmd, cmds, description, usageMessage, permission);
	}
	protected static void localTp(Player sender, Player receiver) {
		Cmd.msg(sender, C_TPH_S, receiver.getDisplayName());
		Cmd.msg(receiver, C_TPH_R, sender.getDisplayName());
		// The receiver is moved straight to the sender, with no request or confirmation.
		Cmd.teleport(receiver, sender);
	}

	private CmdTphere() {
	}

}
