/*
 * Round-trip and edge-case tests of ShareData's byte encoding and of ByteDataType.parseType.
 */
package yuan.plugins.ServerTp.share;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ShareDataTest {

	@Test
	void writesAndReadsEachKindOfValue() {
		// 14 bytes hold the two-byte header, a long at index 2 and an int at index 10.
		byte[] bs = ShareData.create(ByteDataType.SET_COOL_DOWN, 14);
		ShareData.write(bs, -2L, 2);
		ShareData.write(bs, -5, 10);
		// Each string gets a 4-byte length before its UTF-8 bytes. "名字" takes 6 bytes, so the list
		// that follows starts at 14 + 4 + 6 = 24.
		bs = ShareData.append(bs, "名字");
		bs = ShareData.append(bs, List.of("a", "bc"));
		assertEquals(ByteDataType.SET_COOL_DOWN, ByteDataType.parseType(bs));
		assertEquals(-2L, ShareData.readLong(bs, 2));
		assertEquals(-5, ShareData.readInt(bs, 10));
		assertEquals("名字", ShareData.readString(bs, 14));
		assertEquals(List.of("a", "bc"), ShareData.readStrings(bs, 14 + 4 + 6));
		assertArrayEquals(new byte[] {0, 0, 0, 2, 'a', 'b'}, ShareData.append(new byte[0], "ab"));
	}

	@Test
	void truncatedInputGivesDefaultsNullOrWhatWasRead() {
		// Cutting the last byte leaves "bc" incomplete, so readStrings returns only the strings it
		// read in full.
		byte[] bs = ShareData.append(new byte[2], List.of("a", "bc"));
		byte[] cut = Arrays.copyOf(bs, bs.length - 1);
		assertEquals(List.of("a"), ShareData.readStrings(cut, 2));
		// Reading from offset 1 takes the length from bytes 0, 0, 3, 'a', i.e. 865, more than
		// remain, so the result is null.
		assertNull(ShareData.readString(ShareData.append(new byte[0], "abc"), 1));
		// Three bytes cannot hold an int, so the result is null. The overloads below return their
		// default instead.
		assertNull(ShareData.readInt(new byte[3], 0));
		// Only 3 bytes follow index 2, too few for an int, so 7 comes back. Likewise 7 bytes after
		// index 2 are too few for a long.
		assertEquals(7, ShareData.readInt(new byte[5], 2, 7));
		assertEquals(9L, ShareData.readLong(new byte[9], 2, 9L));
		// A length of 1 cannot even hold the header, so create throws.
		assertThrows(IllegalArgumentException.class, () -> ShareData.create(ByteDataType.FIND, 1));
	}

	@Test
	void parseTypeGivesNullForUnknownShortOrNegativeHeaders() {
		// Only a known pair of header bytes maps to a type. Unknown, negative or too-short input
		// gives null.
		assertEquals(ByteDataType.DISPLAY_NAME_GET_RESP, ByteDataType.parseType((byte) 5, (byte) 3));
		assertNull(ByteDataType.parseType((byte) 5, (byte) 0));
		assertNull(ByteDataType.parseType((byte) 8, (byte) 0));
		assertNull(ByteDataType.parseType((byte) -1, (byte) 0));
		assertNull(ByteDataType.parseType((byte) 0, (byte) -3));
		assertNull(ByteDataType.parseType(new byte[] {0}));
	}
}
