/*
 * Pins ArrayTools' big-endian number conversions, left padding and truncation, bit and byte
 * reversal, concatenation, file round trip and UUID encoding, using StrTools hex for the expected
 * UUID bytes.
 */
package com.telnotix.kgs.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArrayToolsTest {

	@Test
	void convertsNumbers() {
		// {1, 2} reads big-endian as 1*256+2 = 258. The -2 round trip covers the sign, and 5 bytes
		// for an int or 9 for a long are refused.
		assertEquals(258, ArrayTools.byteArrayToInt(new byte[] { 1, 2 }));
		assertEquals(-2, ArrayTools.byteArrayToInt(ArrayTools.intToByteArray(-2)));
		assertEquals(0x0102030405060708L, ArrayTools.byteArrayToLong(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }));
		// A single 0xFF byte gives 255, not -1, so bytes widen unsigned.
		assertEquals(0xFFL, ArrayTools.byteArrayToLong((byte) 0xFF));
		assertThrows(RuntimeException.class, () -> ArrayTools.byteArrayToInt(new byte[5]));
		assertThrows(RuntimeException.class, () -> ArrayTools.byteArrayToLong(new byte[9]));
	}

	@Test
	void padsAndCutsFromTheLeft() {
		// Shorter input gets leading zeros, longer input keeps its rightmost bytes, and length 0
		// gives null, not an empty array.
		assertArrayEquals(new byte[] { 0, 0, 1, 2 }, ArrayTools.byteLeftPad(new byte[] { 1, 2 }, 4));
		assertArrayEquals(new byte[] { 2, 3 }, ArrayTools.byteLeftPad(new byte[] { 1, 2, 3 }, 2));
		assertNull(ArrayTools.byteLeftPad(new byte[] { 1 }, 0));
	}

	@Test
	void reversesBitsAndBytes() {
		// The whole array is reversed as one bit string: in {1,0,0,0,3}, 3 (00000011) becomes 0xC0
		// at the front and 1 becomes 0x80 at the end.
		assertArrayEquals(new byte[] { (byte) 0x80, 0, 0, 0 }, new ArrayTools().reverseBits(new byte[] { 0, 0, 0, 1 }));
		assertArrayEquals(new byte[] { (byte) 0xC0, 0, 0, 0, (byte) 0x80 }, new ArrayTools().reverseBits(new byte[] { 1, 0, 0, 0, 3 }));
		assertArrayEquals(new byte[] { 3, 2, 1 }, ArrayTools.reverse(new byte[] { 1, 2, 3 }));
	}

	@Test
	void joinsAndStoresArrays(@TempDir Path dir) {
		byte[] all = ArrayTools.concatenate(new byte[] { 1 }, new byte[0], new byte[] { 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, all);
		// Twice BUFFER_SIZE plus 5 spans several buffers and a partial last one; the final 9
		// detects a lost tail.
		byte[] big = new byte[ArrayTools.BUFFER_SIZE * 2 + 5];
		big[big.length - 1] = 9;
		String file = dir.resolve("a.bin").toString();
		ArrayTools.arrayToFile(big, file);
		assertArrayEquals(big, ArrayTools.fileToArray(file));
		// A missing file raises a RuntimeException rather than returning null.
		assertThrows(RuntimeException.class, () -> ArrayTools.fileToArray(new File(dir.toFile(), "missing")));
	}

	@Test
	void turnsUuidIntoBytes() {
		// The UUID's bytes follow its hex digits in order, most significant first.
		byte[] b = ArrayTools.toByteArray(UUID.fromString("00112233-4455-6677-8899-aabbccddeeff"));
		assertArrayEquals(StrTools.hexToRaw("00112233445566778899AABBCCDDEEFF"), b);
	}
}
