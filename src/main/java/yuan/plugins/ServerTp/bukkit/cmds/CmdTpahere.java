/*
 * Handles tpahere, which asks another player to come to the sender. A name that matches a player
 * online on this server takes the local path. On that path, localTp stores a cancel action for the
 * sender and an answer handler for the receiver, and teleports the receiver to the sender once
 * accepted, possibly after a wait. Other names go through Cmd.search, and the request and its
 * answer then travel as plugin messages built with ShareData. bcTpAccept sends an answer, and
 * bcTpExecute, given an answer, drops the pending cancel and requests the teleport through
 * CmdTphere.bcTpExecute.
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
 * tpahere 命令执行器
 */
public final class CmdTpahere implements MESSAGE {
	
	/**
	 * If the search finds the target but it is not allowed, the sender only gets C_NSP and nothing
	 * is stored or sent; otherwise a cancel action is stored and TPAHERE_TELL is sent.
	 */
	protected static void bcTp(Player sender, String receiver){
		Cmd.search(sender, receiver, true, (b, allow, d)->{
			if (b) {
				if(!allow){
					Cmd.msg(sender, C_NSP, d);
					return;
				}
				Cmd.msg(sender, C_TPAH_S, d);
				CmdTpacancel.setRequest(sender.getName(), () -> CmdTpacancel.bcCancel(sender, d));
				byte[] bs = ShareData.create(ByteDataType.TPAHERE_TELL, 2);
				Main.sendPluginMessage(sender, bs);
			} else {
				Cmd.msg(sender, C_PNF, receiver);
			}
		});
	}
	/**
	 * Returns true only when Cmd.checkCoolDownAndSend reports a cooldown, and then nothing is
	 * sent; otherwise it messages the player, always sends TPAHERE_ACCEPT or TPAHERE_DENY, and
	 * returns false.
	 */
	protected static boolean bcTpAccept(Player player, String display, boolean accept) {
		if(Cmd.checkCoolDownAndSend(player)){
			return true; 
		}
		// A wait applies only with a positive wait time and when the player lacks the permission
		// from CommandManager.getP_NW().
		boolean delay = Cmd.getWaitTime() > 0 && !player.hasPermission(CommandManager.getP_NW());
		if(accept){
			if(delay){
				Events.serbanMove(player, ()->{
					Cmd.msg(player, C_TPC_MS, display);
					byte[] bs1 = ShareData.create(ByteDataType.TP_CANCEL_M, 2);
					Main.sendPluginMessage(player, bs1);
				}, ()->{
					Cmd.msg(player, C_TPYH_R, display);
				}, Cmd.getWaitTime()*20);
				Cmd.msg(player, C_TPYH_R_W, Cmd.getWaitTime());
			}else{
				Cmd.msg(player, C_TPYH_R, display);
			}
		}else{
			Cmd.msg(player, C_TPYH_R_F, display);
		}
		// The 6-byte buffer leaves room for the wait time written at offset 2; without a delay
		// that part is not written.
		byte[] bs = ShareData.create(accept?ByteDataType.TPAHERE_ACCEPT:ByteDataType.TPAHERE_DENY, 6);
		if(delay){
			ShareData.write(bs, Cmd.getWaitTime(), 2);
		}
		Main.sendPluginMessage(player, bs);
		return false;
	}
	/**
	 * On accept, the delay is passed on only when it is positive and the player lacks the no-wait
	 * permission; otherwise the teleport is requested with none.
	 */
	protected static void bcTpExecute(String display, Player player, boolean accept, int delay){
		CmdTpacancel.removeRequest(player);
		if(accept){
			Cmd.msg(player, C_TPYH_S, display);
			if(delay > 0 && !player.hasPermission(CommandManager.getP_NW())){
				CmdTphere.bcTpExecute(player, true, delay);
			} else {
				CmdTphere.bcTpExecute(player, false, 0);
			}
		} else {
			Cmd.msg(player, C_TPYH_S_F, display);
		}
	}
	public static final void init(Collection<String> cmds, @NonNull String description,
			@NonNull String usageMessage, String permission) {
		AbstractCommand cmd = new AbstractCommand(){
			@Override
			public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args, int argsIndex) {
				if (args.length > argsIndex) {
					String target = args[argsIndex];
					Player localPlayer = Bukkit.getPlayer(target);
					if (localPlayer != null) {
						// A player cannot send the request to themselves.
						if(localPlayer.equals(sender)){
							Cmd.msg(sender, TP_SELF);
							return true;
						}
						localTp((Player) sender, localPlayer);
						return true;
					} else {
						// Names not online on this server are looked up remotely.
						bcTp((Player) sender, target);
					}
				} else {
					Cmd.msg(sender, H_TPAH);
				}
				return true;
			}
		};
		Cmd.registerCommand(cmd, cmds, description, usageMessage, permission);
	}
	protected static void localTp(Player sender, Player receiver){
		CmdTpacancel.setRequest(sender.getName(), ()->CmdTpacancel.localCancel(sender, receiver));
		// The handler gets true for accept; returning true when the cooldown blocks skips the
		// cleanup below.
		CmdTpaccpet.setRequest(receiver.getName(), b->{
			if(b){
				if(Cmd.checkCoolDownAndSend(receiver)){
					return true; 
				}
				boolean delay = Cmd.getWaitTime() > 0 && !receiver.hasPermission(CommandManager.getP_NW());
				if(Main.isDEBUG())
					ShareData.getLogger().info("延时: "+delay+", time: "+Cmd.getWaitTime()+", p: "+receiver.hasPermission(CommandManager.getP_NW()));
				if(delay){
					Events.serbanMove(receiver, ()->{
						Cmd.msg(receiver, C_TPC_MS, sender.getDisplayName());
						Cmd.msg(sender, C_TPC_MR, receiver.getDisplayName());
					}, ()->{
						Cmd.msg(receiver, C_TPYH_R, sender.getDisplayName());
						Cmd.teleport(receiver, sender);
					}, Cmd.getWaitTime()*20);
					Cmd.msg(receiver, C_TPYH_R_W, Cmd.getWaitTime());
					Cmd.msg(sender, C_TPYH_S, receiver.getDisplayName());
				}else{
					Cmd.msg(receiver, C_TPYH_R, sender.getDisplayName());
					Cmd.msg(sender, C_TPYH_S, receiver.getDisplayName());
					Cmd.teleport(receiver, sender);
				}
			}else{
				Cmd.msg(sender, C_TPYH_S_F, receiver.getDisplayName());
				Cmd.msg(receiver, C_TPYH_R_F, sender.getDisplayName());
			}
			// The request is answered, so the sender's cancel is dropped too.
			CmdTpacancel.removeRequest(sender);
			return false;
		});		
		Cmd.msg(sender, C_TPAH_S, receiver.getDisplayName());
		// The receiver's message also carries the value from Cmd.getPlayerOvertime.
		Cmd.msg(receiver, C_TPAH_R, sender.getDisplayName(), Cmd.getPlayerOvertime(receiver));
	}
	private CmdTpahere() {
	}
	
}
