/*
 * Coordinates cross-server teleports on the proxy. It answers lookup packets from backend servers
 * and records who is waiting on whom. It forwards request, reply and cancel packets to the other
 * player's server, and finally moves a player by connecting them to the target's server. find
 * stores the pairing in W2T and T2W, which tpa, tpaResp, tp and cancel later read or remove, so a
 * lookup has to come first. Delayed teleports sit in TPING until the timer thread or stopTp
 * removes them, and whichever removes the entry first decides the outcome.
 */
package yuan.plugins.ServerTp.bungee;

import java.util.HashMap;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ServerConnectEvent;

import yuan.plugins.ServerTp.share.ByteDataType;
import yuan.plugins.ServerTp.share.ShareData;

public class Tp {

	/**
	 * Maps a requester to the player they looked up; find fills it, tpa and cancel read it, and tp
	 * removes the entry.
	 */
	private final static HashMap<ProxiedPlayer, ProxiedPlayer> W2T = new HashMap<>();

	/**
	 * Reverse of W2T, mapping target to requester; a later find for the same target overwrites the
	 * earlier requester, so each target keeps at most one pending requester.
	 */
	private final static HashMap<ProxiedPlayer, ProxiedPlayer> T2W = new HashMap<>();

	/**
	 * Holds the first player of a third-party teleport under the key server name + "~~~~" + id
	 * until a second call with the same key arrives.
	 */
	private final static HashMap<String, ProxiedPlayer> TP_OTHER_DATA = new HashMap<>();

	/**
	 * Pending delayed teleports from mover to target, guarded by its own monitor because the timer
	 * thread and stopTp both remove from it.
	 */
	private final static HashMap<ProxiedPlayer, ProxiedPlayer> TPING = new HashMap<>();

	/**
	 * Forwards TP_CANCEL_FORWARD only while T2W still pairs this receiver with this sender, so a
	 * target who has since been looked up by someone else is left alone; the W2T entry is not
	 * cleared here.
	 */
	public static void cancel(ProxiedPlayer sender) {
		ProxiedPlayer receiver = W2T.get(sender);
		if (Main.isDEBUG()) Main.getMain().getLogger().info(sender + "->" + receiver + " 尝试取消");
		if (receiver == null) {
			if (Main.isDEBUG()) Main.getMain().getLogger().info("玩家: " + sender + " 在非等待对方响应期间发送了一个主动取消数据包");
			return;
		}
		if (!T2W.remove(receiver, sender)) {
			if (Main.isDEBUG()) Main.getMain().getLogger().info(String.format("取消失败: 目标已更改 %s->%s 变为 %s->%s", sender, receiver, T2W.get(receiver), receiver));
			return;
		}
		byte[] bs = ShareData.create(ByteDataType.TP_CANCEL_FORWARD, 2);
		bs = ShareData.append(bs, sender.getDisplayName());
		receiver.getServer().sendData(ShareData.BC_CHANNEL, bs);
	}

	/**
	 * Layout read here: bytes 0-1 are the header, byte 2 is a request id echoed back so the server
	 * can match the reply, byte 3 is nonzero to ask for a group check, and a length-prefixed name
	 * starts at offset 4.
	 */
	public static void find(byte[] data, Server server, ProxiedPlayer who) {
		if (data.length <= 2) return;
		byte id = data[2];
		boolean checkGroup = data[3] != 0;
		String name = ShareData.readString(data, 4);
		if (name == null) {
			if (Main.isDEBUG()) Main.getMain().getLogger().warning("can not get name in data: id=" + id);
			return;
		}
		ProxiedPlayer to = Main.getPlayer(name);
		if (to == null) {
			byte[] back = ShareData.create(ByteDataType.FIND_F, 3);
			back[2] = id;
			server.sendData(ShareData.BC_CHANNEL, back);
		} else {
			boolean allow = true;
			// Compares the asking server's name with the target's current server; the pairing
			// below is stored even when the reply is FIND_DIS_ALLOW.
			if (checkGroup) allow = ConfigManager.canTp(server.getInfo().getName(), to.getServer().getInfo().getName());
			T2W.put(to, who);
			W2T.put(who, to);
			byte[] back = ShareData.create(allow ? ByteDataType.FIND_S : ByteDataType.FIND_DIS_ALLOW, 3);
			back[2] = id;
			back = ShareData.append(back, to.getDisplayName());
			server.sendData(ShareData.BC_CHANNEL, back);
		}
	}

	/**
	 * Removing from TPING first means the timer thread later finds nothing and skips the move;
	 * returns false when nothing was pending.
	 */
	public static boolean stopTp(ProxiedPlayer player) {
		ProxiedPlayer p2;
		synchronized (TPING) {
			p2 = TPING.remove(player);
		}
		if (Main.isDEBUG()) Main.getMain().getLogger().info("中断传送: " + player + "->" + p2);
		if (p2 == null) return false;
		byte[] bs = ShareData.create(ByteDataType.TP_CANCEL_M_FORWARD, 2);
		bs = ShareData.append(bs, player.getDisplayName());
		p2.getServer().sendData(ShareData.BC_CHANNEL, bs);
		return true;
	}

	/**
	 * With isMsg set it sends SHOW_MSG to the target's server; otherwise it sends JOIN_TP_SET with
	 * the mover's plain name to the server the mover is about to join.
	 */
	private static void tell(ProxiedPlayer player, ProxiedPlayer target, boolean isForce, boolean isTp, boolean isMsg) {
		if (isMsg) {
			byte[] bs = ShareData.create(ByteDataType.SHOW_MSG, 3);
			// Packs both flags into one byte: force with tp gives 3, force alone 2, tp alone 1,
			// neither 0.
			bs[2] = (byte) (isForce ? isTp ? 3 : 2 : isTp ? 1 : 0);
			bs = ShareData.append(bs, player.getDisplayName());
			target.getServer().sendData(ShareData.BC_CHANNEL, bs);
		} else {
			byte[] bs = ShareData.create(ByteDataType.JOIN_TP_SET, 2);
			bs = ShareData.append(bs, player.getName());
			target.getServer().sendData(ShareData.BC_CHANNEL, bs);
		}
	}

	/**
	 * isTp true moves p1 to the player they looked up, false moves that player to p1. A positive
	 * delay is in seconds, so delay 3 sleeps 3000 ms, and the move then runs only if stopTp has
	 * not removed the entry meanwhile.
	 */
	public static void tp(boolean isTp, ProxiedPlayer p1, int delay) {
		ProxiedPlayer p2 = W2T.remove(p1);
		ProxiedPlayer mover = isTp ? p1 : p2;
		ProxiedPlayer target = isTp ? p2 : p1;
		if (delay > 0) {
			synchronized (TPING) {
				TPING.put(mover, target);
			}
			new Thread("tp: " + mover + "->" + target + ", delay: " + delay + 's') {
				@Override
				public void run() {
					try {
						sleep(1000 * delay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					synchronized (TPING) {
						// Null here means stopTp already cancelled this teleport.
						ProxiedPlayer player = TPING.remove(mover);
						if (player == null) return;
					}
					Tp.tp(mover, target);
				}
			}.start();
		} else {
			if (Main.isDEBUG())
				Main.getMain().getLogger().info("m: " + mover + ", t: " + target);
			tp(mover, target);
		}
	}

	/**
	 * JOIN_TP_SET reaches the destination server before connect is called, and the cooldown is
	 * then broadcast with the current time.
	 */
	@SuppressWarnings("deprecation")
	private static void tp(ProxiedPlayer player, ProxiedPlayer target) {
		tell(player, target, true, false, false);
		player.connect(target.getServer().getInfo(), ServerConnectEvent.Reason.COMMAND);
		Main.broadcastCooldown(System.currentTimeMillis(), player);
	}

	/**
	 * Takes the target from W2T without removing it, so find must have run for p1; the forward
	 * packet and a SHOW_MSG with flag code 0 or 1 both go to the target's server.
	 */
	public static void tpa(boolean isTp, ProxiedPlayer p1) {
		ProxiedPlayer p2 = W2T.get(p1);
		byte[] bs = ShareData.create(isTp ? ByteDataType.TPA_FORWARD : ByteDataType.TPAHERE_FORWARD, 2);
		bs = ShareData.append(bs, p1.getDisplayName());
		p2.getServer().sendData(ShareData.BC_CHANNEL, bs);
		tell(p1, p2, false, isTp, true);
	}

	public static void tpaResp(Boolean isTp, boolean accept, ProxiedPlayer p2, int delay) {
		ProxiedPlayer p1 = T2W.remove(p2);
		if (p1 == null) return;
		ByteDataType t = isTp ? accept ? ByteDataType.TPA_ACCEPT_FORWARD : ByteDataType.TPA_DENY_FORWARD :
				accept ? ByteDataType.TPAHERE_ACCEPT_FORWARD : ByteDataType.TPAHERE_DENY_FORWARD;
		// tpahere replies reserve offsets 2-5 for the delay int ahead of the name; tpa replies
		// carry only the header and the name.
		byte[] bs = ShareData.create(t, isTp ? 2 : 6);
		//noinspection DuplicateExpressions
		if (!isTp)
			ShareData.write(bs, delay, 2);
		bs = ShareData.append(bs, p2.getDisplayName());
		p1.getServer().sendData(ShareData.BC_CHANNEL, bs);
	}

	/**
	 * The first call with a given server and id stores the found player, and the second call
	 * removes it and moves that stored player to the newly found one. An unknown name clears the
	 * key and gets a reply holding only the header and id.
	 */
	public static void tpOther(Server server, byte id, String name) {
		String uid = server.getInfo().getName() + "~~~~" + id;
		ProxiedPlayer p = Main.getPlayer(name);
		byte[] response = ShareData.create(ByteDataType.OTHER_TP_RESP, 3);
		response[2] = id;
		if (p == null) {
			TP_OTHER_DATA.remove(uid);
			if (Main.isDEBUG()) Main.getMain().getLogger().info("p: " + p + ", data: " + response);
			server.sendData(ShareData.BC_CHANNEL, response);
			return;
		}
		String dis = p.getDisplayName();
		response = ShareData.append(response, dis);
		if (Main.isDEBUG()) Main.getMain().getLogger().info("p: " + p + ", data: " + response);
		server.sendData(ShareData.BC_CHANNEL, response);
		ProxiedPlayer p1 = TP_OTHER_DATA.remove(uid);
		if (p1 != null) Tp.tp(p1, p);
		else TP_OTHER_DATA.put(uid, p);
	}

}
