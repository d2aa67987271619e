/*
 * Lists the packet kinds of the plugin channel, each identified by a two-byte header of group
 * (type) and code (data). The static block builds a table indexed [type][data] from all constants.
 * parseType uses it to turn the first two bytes of a received packet back into a constant, and
 * main prints the table as a reference.
 */
package yuan.plugins.ServerTp.share;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Getter @ToString
public enum ByteDataType {
	
	FIND("寻找目标玩家", true, 0, 0),
	FIND_S("成功找到", false, 0, 1),
	FIND_DIS_ALLOW("找到但不属于同组", false, 0, 2),
	FIND_F("未找到", false, 0, 3),
	
	TP_EXECUTE("执行tp传送", true, 1, 0),
	TPHERE_EXECUTE("执行tphere传送", true, 1, 1),
	TP_CANCEL_M("移动取消", true, 1, 2),
	TP_CANCEL_M_FORWARD("移动取消转发", false, 1, 3),
	TP_CANCEL("主动取消", true, 1, 4),
	TP_CANCEL_FORWARD("主动取消转发", false, 1, 5),
	
	TPAHERE_TELL("tpahere传送通知", true, 2, 0),
	TPAHERE_FORWARD("tpahere传送通知转发", false, 2, 1),
	TPAHERE_ACCEPT("接受tpahere传送", true, 2, 2),
	TPAHERE_DENY("拒绝tpahere传送", true, 2, 3),
	TPAHERE_ACCEPT_FORWARD("接受tpahere传送转发", false, 2, 4),
	TPAHERE_DENY_FORWARD("拒绝tpahere传送转发", false, 2, 5),
	
	TPA_TELL("tpa传送通知", true, 3, 0),
	TPA_FORWARD("tpa传送通知转发", false, 3, 1),
	TPA_ACCEPT("接受tpa传送", true, 3, 2),
	TPA_DENY("拒绝tpa传送", true, 3, 3),
	TPA_ACCEPT_FORWARD("接受tpa传送转发", false, 3, 4),
	TPA_DENY_FORWARD("拒绝tpa传送转发", false, 3, 5),
	
	JOIN_TP_SET("传送设置", false, 4, 0),
	SHOW_MSG("发送消息", false, 4, 1),
	
	DISPLAY_NAME_GET("展示名请求", false, 5, 2),
	DISPLAY_NAME_GET_RESP("展示名响应", true, 5, 3),
	
	OTHER_TP("第三方传送", true, 6, 0),
	OTHER_TP_RESP("第三方传送反馈", false, 6, 1),
	
	SET_COOL_DOWN("设置传送冷却", true, 7, 0),
	SET_COOL_DOWN_BROADCAST("广播传送冷却", false, 7, 1),
	
	;
	
	private static final ByteDataType[][] TYPES;
	
	static {
		ByteDataType[] all = ByteDataType.values();
		int maxT = 0, maxD = 0;
		for (int i = 0; i < all.length; i++) {
			if (all[i].type > maxT) maxT = all[i].type;
			if (all[i].data > maxD) maxD = all[i].data;
		}
		// Sized from the largest values, so types up to 7 and codes up to 5 give an 8 by 6 table;
		// unused slots stay null.
		TYPES = new ByteDataType[maxT + 1][maxD + 1];
		for (int i = 0; i < all.length; i++)
			TYPES[all[i].type][all[i].data] = all[i];
		if (ShareData.isDEBUG()) ShareData.getLogger().info(Arrays.deepToString(TYPES));
	}
	
	/**
	 * Prints every non-null entry grouped by type, with a blank line after each group.
	 */
	public static void main(String[] args) {
		System.out.println("\n\n" +
				"以下是所有通讯数据\n" +
				"格式: \"类型: 注释 [2位头部数据]\"\n" +
				"在debug模式下只要看通讯数据的前2位并对照下列数据查看, 即可确定通讯包类型\n" +
				"\n" +
				"");
		for (ByteDataType[] datas : TYPES) {
			if (datas == null) continue;
			for (ByteDataType b : datas) {
				if (b == null) continue;
				System.out.printf("%s: %s [%s, %s]%n", b.name(), b.info, b.type, b.data);
			}
			System.out.println();
		}
	}
	
	/**
	 * Returns null both for a pair outside the table, including negative bytes, and for an unused
	 * slot.
	 */
	public static ByteDataType parseType(byte type, byte data) {
		try {
			return TYPES[type][data];
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}
	
	/**
	 * Needs at least the two header bytes, otherwise returns null.
	 */
	public static ByteDataType parseType(byte[] bs) {
		if (bs.length > 1) return parseType(bs[0], bs[1]);
		else return null;
	}
	
	/**
	 * 向bungee发送true
	 */
	public final boolean toB;
	
	public final byte type;
	public final byte data;
	
	public final AtomicInteger count = new AtomicInteger();
	
	/**
	 * Human-readable label; the three-argument constructor falls back to the constant name.
	 */
	public final String info;
	
	ByteDataType(boolean toB, int type, int data) {
		this.toB = toB;
		this.type = (byte) type;
		this.data = (byte) data;
		this.info = name();
	}
	
	ByteDataType(@NonNull String info, boolean toB, int type, int data) {
		this.toB = toB;
		this.type = (byte) type;
		this.data = (byte) data;
		this.info = info;
	}
	
}
