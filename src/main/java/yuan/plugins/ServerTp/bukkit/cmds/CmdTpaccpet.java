/*
 * Stores, for each receiver, the action that answers a pending teleport request and the time the
 * request was made. On tpaccept the entry is removed, checked against the receiver's overtime, and
 * then passed true. The entry is put back, with its original time, only when the action returns
 * true. The two maps are always changed together while ACT is locked.
 */
package yuan.plugins.ServerTp.bukkit.cmds;

import java.util.Collection;
import java.util.HashMap;
import java.util.function.Predicate;

import lombok.NonNull;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import yuan.plugins.ServerTp.bukkit.MESSAGE;
import yuan.plugins.ServerTp.bukkit.util.command.AbstractCommand;

/**
 * 此类基于
 * {@link Cmd#search}
 *  方法实现<br>
 * 因为如此，预防对象转类型时出现转型异常的发生<br>
 * bukkit不应该存在仅只能后台接受的命令！<br>
 * 发送者必须是一个player！如果他不是，一定要知晓发生了什么！<br>
 */
public final class CmdTpaccpet implements MESSAGE {

	/**
	 * ACT maps each receiver name to its answer action, and TIME maps it to the request time in
	 * milliseconds.
	 */
	private static final HashMap<String,Predicate<Boolean>> ACT=new HashMap<>();
	private static final HashMap<String,Long> TIME=new HashMap<>();

	static {
		Cmd.registerClearListener(CmdTpaccpet::removeRequest);
	}

	static final void handle(final Player receiver,final boolean accept) {
		final String n=receiver.getName();
		Predicate<Boolean> action=null;
		Long time=null;
		synchronized(ACT) {
			// Both entries are removed together, so a concurrent tpaccept cannot answer the same
			// request twice.
			action=ACT.remove(n);
			time=TIME.remove(n);
		}
		if((action==null)||(time==null)) {
			Cmd.msg(receiver,C_TPY_NON_REQ);
			return;
		}
		final long now=System.currentTimeMillis();
		// The overtime is in seconds. For example, with a time of 1000, an overtime of 60 and a
		// now of 62500, the deadline is 61000 and the receiver is told they are 1.5 seconds late.
		final long deadline=time+Cmd.getPlayerOvertime(receiver)*1000;
		if(now>deadline) {
			Cmd.msg(receiver,C_TPY_OT,((double) now-deadline)/1000.0);
		} else {
			if(action.test(accept)) {
				synchronized(ACT) {
					// The original timestamp is kept on re-insert, so keeping a request does not
					// extend its deadline.
					ACT.put(n,action);
					TIME.put(n,time);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	public static final void init(final Collection<String> cmds,final @NonNull String description,final @NonNull String usageMessage,final String permission) {
		final AbstractCommand cmd=new AbstractCommand() {
			@Override
			public boolean onCommand(final CommandSender sender,final Command cmd,final String label,final String[] args,final int argsIndex) {
				// This command always accepts. Denying calls handle with false from elsewhere.
				handle((Player) sender,true);
				return true;
			}
		};
		Cmd.registerCommand(cmd,cmds,description,usageMessage,permission);
	}

	protected static void R2S(final Player sender,final Player receiver) {
		Cmd.msg(sender,C_TPYH_S,receiver.getDisplayName());
		Cmd.msg(receiver,C_TPYH_R,sender.getDisplayName());
		// The receiver is moved to the sender, which is the opposite direction to S2R.
		Cmd.teleport(receiver,sender);
	}

	protected static void removeRequest(final Player player) {
		synchronized(ACT) {
			ACT.remove(player.getName());
			TIME.remove(player.getName());

		}
	}

	protected static void S2R(final Player sender,final Player receiver) {
		Cmd.msg(sender,C_TPY_S,receiver.getDisplayName());
		Cmd.msg(receiver,C_TPY_R,sender.getDisplayName());
		Cmd.teleport(sender,receiver);
	}

	protected static final void setRequest(final @NonNull String receiver,final @NonNull Predicate<Boolean> consumer) {
		synchronized(ACT) {
			ACT.put(receiver,consumer);
			// A second request to the same receiver replaces the first and restarts its timer.
			TIME.put(receiver,System.currentTimeMillis());
		}
	}

	private CmdTpaccpet() {
	}
}
