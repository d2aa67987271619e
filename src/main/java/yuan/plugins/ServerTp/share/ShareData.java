/*
 * Holds the wire helpers shared by both sides of BC_CHANNEL. create starts each packet with a
 * two-byte header. Ints and longs follow big-endian, and strings are written as a four-byte length
 * plus UTF-8 bytes. The read methods mirror that layout and return null or a default when the
 * array is too short. The debug flag and logger are process-wide statics set from outside.
 */
package yuan.plugins.ServerTp.share;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class ShareData {
	
	public static final String SHOW_NAME = "元路跨服传送";
	
	public static final String BC_CHANNEL = "bc:ystp-byh";
	
	public static final Charset CHARSET = Charset.forName("UTF-8");
	
	private static boolean DEBUG;
	private static Logger logger;
	
	/**
	 * Writes a four-byte count, then each string with its own length prefix; ["ab"] after a 2-byte
	 * header gives 2+4+4+2 = 12 bytes.
	 */
	public static byte[] append(byte[] old, Collection<String> data) {
		Collection<byte[]> bytes = new ArrayList<>();
		AtomicInteger size = new AtomicInteger(old.length + 4);
		data.forEach(s -> {
			byte[] bs1 = s.getBytes(CHARSET);
			bytes.add(bs1);
			size.addAndGet(4 + bs1.length);
		});
		byte[] bs = new byte[size.get()];
		System.arraycopy(old, 0, bs, 0, old.length);
		int pos = old.length;
		write(bs, bytes.size(), pos);
		pos += 4;
		for (byte[] dataByte : bytes) {
			int v = dataByte.length;
			write(bs, v, pos);
			pos += 4;
			System.arraycopy(dataByte, 0, bs, pos, dataByte.length);
			pos += dataByte.length;
		}
		return bs;
	}
	
	/**
	 * Adds no count: "ab" after a 2-byte header yields 8 bytes, with length 2 at offsets 2-5 and
	 * the text at 6-7. The old bytes are copied after the length is written, but the two ranges do
	 * not overlap.
	 */
	public static byte[] append(byte[] old, String data) {
		byte[] dataByte = data.getBytes(CHARSET);
		byte[] bs = new byte[old.length + 4 + dataByte.length];
		int pos = old.length;
		int v = dataByte.length;
		bs[pos++] = (byte) (v >>> 24 & 0xFF);
		bs[pos++] = (byte) (v >>> 16 & 0xFF);
		bs[pos++] = (byte) (v >>> 8 & 0xFF);
		bs[pos++] = (byte) (v >>> 0 & 0xFF);
		System.arraycopy(old, 0, bs, 0, old.length);
		System.arraycopy(dataByte, 0, bs, pos, dataByte.length);
		return bs;
	}
	
	/**
	 * Bytes past the header stay zero for the caller to fill, as find and tpOther do with the id
	 * at index 2.
	 */
	public static byte[] create(ByteDataType type, int len) {
		if (len < 2) throw new IllegalArgumentException("The specified length is less than 2: " + len);
		byte[] bs = new byte[len];
		bs[0] = type.type;
		bs[1] = type.data;
		return bs;
	}
	
	/**
	 * Big-endian; only the first byte keeps its sign, so FF FF FF FE reads as -2.
	 */
	public static Integer readInt(byte[] bs, int offset) {
		if (bs.length < offset + 4) return null;
		return (bs[offset++] << 24) +
				((bs[offset++] & 0xff) << 16) +
				((bs[offset++] & 0xff) << 8) +
				((bs[offset++] & 0xff) << 0);
	}
	
	public static int readInt(byte[] bs, int offset, int def) {
		Integer read = readInt(bs, offset);
		return read == null ? def : read;
	}
	
	/**
	 * The same big-endian rule over eight bytes, with only the top byte signed.
	 */
	public static Long readLong(byte[] bs, int offset) {
		if (bs.length < offset + 8) return null;
		return ((long) bs[offset++] << 56) +
				(((long) bs[offset++] & 0xff) << 48) +
				(((long) bs[offset++] & 0xff) << 40) +
				(((long) bs[offset++] & 0xff) << 32) +
				(((long) bs[offset++] & 0xff) << 24) +
				((bs[offset++] & 0xff) << 16) +
				((bs[offset++] & 0xff) << 8) +
				((bs[offset++] & 0xff) << 0);
	}
	
	public static long readLong(byte[] bs, int offset, long def) {
		Long read = readLong(bs, offset);
		return read == null ? def : read;
	}
	
	/**
	 * Returns null when either the length prefix or the string body would run past the end of the
	 * array.
	 */
	public static final String readString(byte[] b, int offset) {
		Integer len = readInt(b, offset);
		if (len == null) return null;
		if (b.length < offset + 4 + len) return null;
		return new String(b, offset + 4, len, CHARSET);
	}
	
	/**
	 * Reads a count and then that many strings, returning what it has so far if a string would
	 * overrun the array.
	 */
	public static final ArrayList<String> readStrings(byte[] b, int offset) {
		ArrayList<String> list = new ArrayList<>();
		int size = readInt(b, offset), now = 0;
		offset += 4;
		while (now++ < size) {
			Integer len = readInt(b, offset);
			if (len == null) return list;
			if (b.length < offset + 4 + len) return list;
			String str = new String(b, offset + 4, len, CHARSET);
			list.add(str);
			offset += 4 + len;
		}
		return list;
	}
	
	/**
	 * Stores v big-endian in four bytes from offset; an offset without four bytes of room throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void write(byte[] bs, int v, int offset) {
		bs[offset++] = (byte) (v >>> 24 & 0xFF);
		bs[offset++] = (byte) (v >>> 16 & 0xFF);
		bs[offset++] = (byte) (v >>> 8 & 0xFF);
		bs[offset++] = (byte) (v >>> 0 & 0xFF);
	}
	
	/**
	 * The cast to byte keeps only the low eight bits of each shift, so no mask is needed here.
	 */
	public static void write(byte[] bs, long v, int offset) {
		bs[offset++] = (byte) (v >>> 56);
		bs[offset++] = (byte) (v >>> 48);
		bs[offset++] = (byte) (v >>> 40);
		bs[offset++] = (byte) (v >>> 32);
		bs[offset++] = (byte) (v >>> 24);
		bs[offset++] = (byte) (v >>> 16);
		bs[offset++] = (byte) (v >>> 8);
		bs[offset++] = (byte) (v >>> 0);
	}
	
	public static boolean isDEBUG() {
		return DEBUG;
	}
	
	public static void setDEBUG(boolean DEBUG) {
		ShareData.DEBUG = DEBUG;
	}
	
	public static Logger getLogger() {
		return logger;
	}
	
	public static void setLogger(Logger logger) {
		ShareData.logger = logger;
	}
	
}
