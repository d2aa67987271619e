/*
 * Implements teleport requests (tpa). For a target on this server, a cancel action is stored for
 * the sender and an accept predicate for the receiver, and accepting teleports the sender after an
 * optional wait that moving cancels. For a remote target, the server is asked through Cmd.search
 * and then informed with a TPA_TELL plugin message. Remote replies arrive through bcTpAccept and
 * bcTpExecute, which answer or finish the request and clear the sender's pending cancel.
 */
package yuan.plugins.ServerTp.bukkit.cmds;

import java.util.Collection;

import lombok.NonNull;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import yuan.plugins.ServerTp.bukkit.CommandManager;
import yuan.plugins.ServerTp.bukkit.Events;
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
public final class CmdTpa implements MESSAGE {

	protected static void bcTp(final Player sender,final String receiver) {
		// The boolean argument true lets the search callback report in allow whether the target
		// accepts requests. A refused target only produces C_NSP, and no cancel entry is stored.
		Cmd.search(sender,receiver,true,(b,allow,d)->{
			if(b) {
				if(!allow) {
					Cmd.msg(sender,C_NSP,d);
					return;
				}
				Cmd.msg(sender,C_TPA_S,d);

				// The stored cancel sends TP_CANCEL to the remote side when the sender uses
				// tpacancel.
				CmdTpacancel.setRequest(sender.getName(),()->{
					CmdTpacancel.bcCancel(sender,d);
				});
				final byte[] bs=ShareData.create(ByteDataType.TPA_TELL,2);
				Main.sendPluginMessage(sender,bs);
			} else {
				Cmd.msg(sender,C_PNF,receiver);
			}
		});
	}

	protected static boolean bcTpAccept(final Player player,final String display,final boolean accept) {
		Cmd.msg(player,accept?C_TPY_R:C_TPY_R_F,display);
		final byte[] bs=ShareData.create(accept?ByteDataType.TPA_ACCEPT:ByteDataType.TPA_DENY,2);
		Main.sendPluginMessage(player,bs);
		// The method always returns false. CmdTpaccpet.handle puts a request back only when its
		// predicate returns true.
		return false;
	}

	protected static void bcTpExecute(final String display,final Player player,final boolean accept) {
		// The sender's cancel entry is removed first, because the request is answered either way.
		CmdTpacancel.removeRequest(player);//关闭
		if(accept) {
			// Players with the P_NW permission skip the wait.
			final boolean delay=Cmd.getWaitTime()>0&&!player.hasPermission(CommandManager.getP_NW());
			if(delay) {
				Cmd.msg(player,C_TPY_S_W,Cmd.getWaitTime());
				// The wait time is in seconds and serbanMove takes ticks, so a wait of 5 becomes
				// 100. Moving runs the first callback, which also tells the remote side with
				// TP_CANCEL_M.
				Events.serbanMove(player,()->{
					Cmd.msg(player,C_TPC_MS,display);
					Main.sendPluginMessage(player,ByteDataType.TP_CANCEL_M);
				},()->{
					Cmd.msg(player,C_TPY_S,display);
				},Cmd.getWaitTime()*20);
			} else {
				Cmd.msg(player,C_TPY_S,display);
			}
			// The delay flag is passed on, so the execute message also carries the wait time.
			CmdTp.bcTpExecute(player,delay);
		} else {
			Cmd.msg(player,C_TPY_S_F,display);
		}
	}

	@SuppressWarnings("deprecation")
	public static final void init(final Collection<String> cmds,final @NonNull String description,final @NonNull String usageMessage,final String permission) {
		final AbstractCommand cmd=new AbstractCommand() {
			@Override
			public boolean onCommand(final CommandSender sender,final Command cmd,final String label,final String[] args,final int argsIndex) {
				if(args.length>argsIndex) {
					// The cooldown check runs before any lookup, so a player who is cooling down
					// sends no request at all.
					if(Cmd.checkCoolDownAndSend((Player) sender)) return true;
					final String target=args[argsIndex];
					final Player localPlayer=Bukkit.getPlayer(target);
					if(localPlayer==null) { // 远程传送
						bcTp((Player) sender,target);
					} else // 存在即传送
					 if(localPlayer.equals(sender)) {
						Cmd.msg(sender,TP_SELF);
					} else {
						localTp((Player) sender,localPlayer);
					}
				} else {
					Cmd.msg(sender,H_TPA);
				}
				return true;
			}
		};
		Cmd.registerCommand(cmd,cmds,description,usageMessage,permission);
	}

	protected static void localTp(final Player sender,final Player receiver) {
		CmdTpacancel.setRequest(sender.getName(),()->{
			CmdTpacancel.localCancel(sender,receiver);
		});
		// The receiver's predicate always returns false, so one accept or deny uses up the
		// request.
		CmdTpaccpet.setRequest(receiver.getName(),(b)->{
			if(b) {
				final boolean delay=Cmd.getWaitTime()>0&&!sender.hasPermission(CommandManager.getP_NW());
				if(Main.isDEBUG()) {
					ShareData.getLogger().info("延时: "+delay+", time: "+Cmd.getWaitTime()+", p: "+sender.hasPermission(CommandManager.getP_NW()));
				}
				if(delay) {
					Events.serbanMove(sender,()->{
						Cmd.msg(receiver,C_TPC_MR,sender.getDisplayName());
						Cmd.msg(sender,C_TPC_MS,receiver.getDisplayName());
					},()->{
						Cmd.msg(sender,C_TPY_S,receiver.getDisplayName());
						Cmd.teleport(sender,receiver);
					},Cmd.getWaitTime()*20);// seconds to ticks
					Cmd.msg(sender,C_TPY_S_W,Cmd.getWaitTime());
					Cmd.msg(receiver,C_TPY_R,sender.getDisplayName());
				} else {
					Cmd.msg(sender,C_TPY_S,receiver.getDisplayName());
					Cmd.msg(receiver,C_TPY_R,sender.getDisplayName());
					Cmd.teleport(sender,receiver);
				}
			} else {
				Cmd.msg(sender,C_TPY_S_F,receiver.getDisplayName());
				Cmd.msg(receiver,C_TPY_R_F,sender.getDisplayName());
			}
			// The request is answered, so the sender's cancel is dropped too.
			CmdTpacancel.removeRequest(sender);
			return false;
		});
		Cmd.msg(sender,C_TPA_S,receiver.getDisplayName());
		// The receiver is told how many seconds are left to answer, using the same overtime that
		// CmdTpaccpet.handle checks.
		Cmd.msg(receiver,C_TPA_R,sender.getDisplayName(),Cmd.getPlayerOvertime(receiver));
	}

	private CmdTpa() {
	}
}
