/*
 * Handles the plain tp command and its lookups across servers. Players found on this server are
 * teleported directly, and names that are not found here are resolved with Cmd.search or with
 * plugin messages. For a tp between two remote players, TpOther keeps a callback under a one-byte
 * id until handleTpOther receives the reply carrying that id. The change method rewrites
 * registered tp commands that take several arguments so that they carry the SENIOR namespace
 * prefix.
 */
package yuan.plugins.ServerTp.bukkit.cmds;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.function.Consumer;

import lombok.NonNull;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

import yuan.plugins.ServerTp.bukkit.MESSAGE;
import yuan.plugins.ServerTp.bukkit.Main;
import yuan.plugins.ServerTp.bukkit.Tool;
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
public final class CmdTp implements MESSAGE, Listener {

	/**
	 * Lower-cased names of every command passed to init; change only rewrites commands whose first
	 * word is in this set.
	 */
	static final HashSet<String> CMDS = new HashSet<>();

	/**
	 * Prefixes a registered tp command with more than two spaces
	 * with the senior namespace, else returns null<br>
	 * import /tp a b c<br>
	 * export /minecraft:tp a b c
	 */
	public static String change(final String cmd) {
		// The search starts at index 1 because index 0 is the leading slash. A command with no
		// space after its name returns null here.
		final int index=cmd.indexOf(' ',1);
		if(index<0) return null;
		final String fst=cmd.substring(1,index);
		if(!CMDS.contains(fst.toLowerCase())) return null;
		// A command passes only when Tool.count gives more than two spaces, so "/tp a b" is left
		// unchanged.
		if(Tool.count(cmd,' ')<=2) return null;
		// The slash is dropped and the prefix is put in its place. With the default prefix, "/tp a
		// b c" (9 chars) becomes 8 + 11 = 19 chars: "/minecraft:tp a b c".
		final char[] cs=new char[cmd.length()-1+SENIOR.length];
		System.arraycopy(SENIOR,0,cs,0,SENIOR.length);
		System.arraycopy(cmd.toCharArray(),1,cs,SENIOR.length,cmd.length()-1);
		return new String(cs);
	}

	/**
	 * The target is not on this server, so it is searched remotely. When found, the sender gets
	 * the display name d, and the execute message is sent at once with no delay.
	 */
	protected static void bcTp(final Player sender,final String receiver) {
		Cmd.search(sender,receiver,false,(b,ignore,d)->{
			if(b) {
				Cmd.msg(sender,C_TP_S,d);
				bcTpExecute(sender,false);
			} else {
				Cmd.msg(sender,C_PNF,receiver);
			}
		});
	}

	protected static void bcTpExecute(final Player player,boolean delay) {
		// A delay is used only when the caller asks for one and the wait time is positive. The
		// message is then sized 2+4 so that the wait time can be written at offset 2, and
		// otherwise it is 2+0.
		delay=delay&&Cmd.getWaitTime()>0;
		byte[] bs=ShareData.create(ByteDataType.TP_EXECUTE,delay?(2+4):(2+0));
		if(delay) {
			ShareData.write(bs,Cmd.getWaitTime(),2);
		}
		Main.sendPluginMessage(player,bs);
	}

	public static void handleTpOther(final byte[] bs) {
		//2->id
		//3+->data
		if(Main.isDEBUG()) Main.getMain().getLogger().info(Arrays.toString(bs));
		// Byte 2 holds the TpOther id and any bytes from 3 on hold the resolved name. A message of
		// length 3 passes null to the consumer, which it reads as "not found".
		if(bs.length<=2) return;
		final byte id=bs[2];
		final TpOther sd=TpOther.read(id);
		if(sd==null) throw new IllegalArgumentException("Unknown id: "+id);
		sd.consumer.accept(bs.length<=3?null:ShareData.readString(bs,3));
	}

	@SuppressWarnings("deprecation")
	public static final void init(final Collection<String> cmds,final @NonNull String description,final @NonNull String usageMessage,final String permission) {
		// Names are stored lower-cased so that change can match them without regard to case.
		cmds.forEach((s)->{
			CMDS.add(s.toLowerCase());
		});
		final AbstractCommand cmd=new AbstractCommand() {
			@Override
			public boolean onCommand(final CommandSender sender,final Command cmd,final String label,final String[] args,final int argsIndex) {
				// 发起命令
				if(args.length>argsIndex+1) {
					final String str_p1=args[argsIndex];
					final String str_p2=args[argsIndex+1];
					final Player p1=Bukkit.getPlayer(str_p1);
					final Player p2=Bukkit.getPlayer(str_p2);
					// There are three cases: both players local means a direct teleport, one local
					// means a remote search for the other, and none local means the TpOther lookup
					// chain.
					if((p1==null)||(p2==null)) {
						if((p1!=null)||(p2!=null)) {
							final Player local=p1==null?p2:p1;
							final String target=p1==null?str_p1:str_p2;
							Cmd.search(local,target,false,(b,ignore,d)->{
								if(b) {
									// The message arguments are ordered as (who moves, to whom).
									// The player found on this server is p1 or p2, and the other
									// slot gets the remote name d.
									Cmd.msg(sender,C_TPO,local==p1?local.getDisplayName():d,local==p1?d:local.getDisplayName());
									// When the local player is p1, it is sent to the remote
									// target. When the local player is p2, CmdTphere.bcTpExecute
									// is used instead.
									if(local==p1) CmdTp.bcTpExecute(local,false);
									else CmdTphere.bcTpExecute(local,false,0);
								} else {
									Cmd.msg(sender,C_PNF,target);
								}
							});
						} else {
							TpOther.tpOther((Player) sender,str_p1,str_p2);
						}
					} else {
						Cmd.msg(sender,C_TPO,p1.getDisplayName(),p2.getDisplayName());
						Cmd.teleport(p1,p2);
					}
				} else if(args.length>argsIndex) {
					final String target=args[argsIndex];
					final Player localPlayer=Bukkit.getPlayer(target);
					// With a single argument, the sender goes to the target: locally when the
					// target is online here, otherwise through bcTp.
					if(localPlayer==null) { // 远程传送
						bcTp((Player) sender,target);
					} else {
						localTp((Player) sender,localPlayer);
					}
				} else {
					Cmd.msg(sender,H_TP);
				}
				return true;
			}
		};
		Cmd.registerCommand(cmd,cmds,description,usageMessage,permission);
	}

	public static void initSeniorNamespace(String namespace) {
		// The value is normalised to "/name:" form, so both "minecraft" and "/minecraft:" become
		// "/minecraft:".
		if(!namespace.startsWith("/")) namespace=('/')+namespace;
		if(!namespace.endsWith(":")) namespace=namespace+(':');
		SENIOR=namespace.toCharArray();
	}

	protected static void localTp(final Player sender,final Player receiver) {
		Cmd.msg(sender,C_TP_S,receiver.getDisplayName());
		Cmd.msg(receiver,C_TP_R,sender.getDisplayName());
		Cmd.teleport(sender,receiver);
	}

	/** Namespace prefix put in front of changed commands */
	@NonNull
	private static char[] SENIOR="/minecraft:".toCharArray();

	private CmdTp() {
	}

	/**
	 * A pending two-step lookup, stored in a 256-slot table indexed by a wrapping byte id, so each
	 * slot serves two replies.
	 */
	private static final class TpOther {

		private static byte uid=0;
		private static final TpOther[] DATAS=new TpOther[256];

		private static final synchronized TpOther read(final byte id) {
			// The mask & 0xFF maps a signed byte to a slot from 0 to 255; for example, id -1 maps
			// to slot 255.
			final TpOther resp=DATAS[id&0xFF];
			if(resp==null) return null;
			// The first read only marks the entry, so the second reply (the one for p2) still
			// finds it. The second read clears the slot.
			if(resp.readed) {
				DATAS[id&0xFF]=null;// GC
			} else {
				resp.readed=true;
			}
			return resp;
		}

		private static final synchronized byte record(final TpOther sd) {
			// The uid counter wraps from 127 to -128. After 256 records, a slot is overwritten
			// even if its lookup is still pending.
			final byte id=uid++;
			DATAS[id&0xFF]=sd;
			return id;
		}

		protected static void tpOther(final Player sender,final String p1,final String p2) {
			byte[] checkP1=ShareData.create(ByteDataType.OTHER_TP,2+1);
			final TpOther handle=new TpOther();
			final byte id=checkP1[2]=record(handle);
			checkP1=ShareData.append(checkP1,p1);
			// the first reply resolves p1, the second one p2
			handle.consumer=(P1)->{
				if(P1!=null) {
					byte[] checkP2=ShareData.create(ByteDataType.OTHER_TP,2+1);
					checkP2[2]=id;
					checkP2=ShareData.append(checkP2,p2);
					handle.consumer=(P2)->{
						if(P2!=null) {
							Cmd.msg(sender,C_TPO,P1,P2);
						} else {
							Cmd.msg(sender,C_PNF,p2);
						}
					};
					Main.sendPluginMessage(sender,checkP2);
				} else {
					// No second reply will come, so this read consumes the entry's second use and
					// frees its slot.
					read(id);
					Cmd.msg(sender,C_PNF,p1);
				}
			};
			Main.sendPluginMessage(sender,checkP1);
		}
		private Consumer<String> consumer;

		private boolean readed;
	}

}
