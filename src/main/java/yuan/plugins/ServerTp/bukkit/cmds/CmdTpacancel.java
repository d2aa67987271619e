/*
 * Keeps one pending cancel action per requesting player, keyed by name. Running tpacancel removes
 * that action and runs it, and it either undoes a local request or sends TP_CANCEL for a remote
 * one. Both the local and remote cancel paths also drop the receiver's pending accept in
 * CmdTpaccpet, so the request cannot be accepted later.
 */
package yuan.plugins.ServerTp.bukkit.cmds;

import java.util.Collection;
import java.util.HashMap;

import lombok.NonNull;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import yuan.plugins.ServerTp.bukkit.MESSAGE;
import yuan.plugins.ServerTp.bukkit.Main;
import yuan.plugins.ServerTp.bukkit.util.command.AbstractCommand;
import yuan.plugins.ServerTp.share.ByteDataType;
import yuan.plugins.ServerTp.share.ShareData;

/**
 * 此类基于
 * {@link Cmd#search}
 *  方法实现<br>
 * 因为如此，预防对象转类型时出现转型异常的发生<br>
 * bukkit不应该存在仅只能后台接受的命令！<br>
 * 发送者必须是一个player！如果他不是，一定要知晓发生了什么！<br>
 */
public final class CmdTpacancel implements MESSAGE {

	/**
	 * Maps a sender name to the cancel action for their newest request. A new request replaces the
	 * earlier one, and every access is locked on this map.
	 */
	static final HashMap<String,Runnable> REQUEST=new HashMap<>();

	static {
		// The clear listener registered here drops a player's pending cancel through
		// removeRequest.
		Cmd.registerClearListener(CmdTpacancel::removeRequest);
	}

	protected static void bcCancel(final Player sender,final String receiver) {
		byte[] bs=ShareData.create(ByteDataType.TP_CANCEL,2);
		Main.sendPluginMessage(sender,bs);
		Cmd.msg(sender,C_TPC_S,receiver);
	}

	/**
	 * The remote sender cancelled, so the local receiver is told and can no longer accept.
	 */
	public static void bcCancelForward(final Player receiver,final String display) {
		Cmd.msg(receiver,C_TPC_R,display);
		CmdTpaccpet.removeRequest(receiver);
	}

	protected static void handle(final Player player) {
		synchronized(REQUEST) {
			// The action is removed before it runs, so a second tpacancel reports that there is no
			// request. The action runs while REQUEST is still locked.
			final Runnable r=REQUEST.remove(player.getName());
			if(r!=null) {
				r.run();
			} else {
				Cmd.msg(player,C_TPY_NON_REQ);
			}
		}
	}

	@SuppressWarnings("deprecation")
	public static final void init(final Collection<String> cmds,final @NonNull String description,final @NonNull String usageMessage,final String permission) {
		final AbstractCommand cmd=new AbstractCommand() {
			@Override
			public boolean onCommand(final CommandSender sender,final Command cmd,final String label,final String[] args,final int argsIndex) {
				handle((Player) sender);
				return true;
			}
		};
		Cmd.registerCommand(cmd,cmds,description,usageMessage,permission);
	}

	protected static void localCancel(final Player sender,final Player receiver) {
		Cmd.msg(receiver,C_TPC_R,sender.getDisplayName());
		Cmd.msg(sender,C_TPC_S,receiver.getDisplayName());
		CmdTpaccpet.removeRequest(receiver);
	}

	protected static void removeRequest(final Player p) {
		synchronized(REQUEST) {
			REQUEST.remove(p.getName());
		}
	}

	protected static void setRequest(final @NonNull String sender,final @NonNull Runnable cancel) {
		synchronized(REQUEST) {
			REQUEST.put(sender,cancel);
		}
	}
}
