/*
 * Checks hex conversion of byte arrays and BigIntegers both ways, including bytes above 0x7F and
 * lower-case input, and refusal of odd-length hex and negative numbers.
 */
package com.telnotix.kgs.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class StrToolsTest {

	@Test
	void convertsHexBothWays() {
		byte[] raw = { 0x00, 0x7F, (byte) 0x80, (byte) 0xAF, (byte) 0xFF };
		assertEquals("007F80AFFF", StrTools.toHexString(raw));
		assertArrayEquals(raw, StrTools.hexToRaw("007F80AFFF"));
		assertArrayEquals(raw, StrTools.hexToRaw("007f80afff"));
		// BigInteger output is padded to whole bytes: 256 gives 0100, not 100, and 255 gives FF
		// with no leading sign byte.
		assertEquals("0100", StrTools.toHexString(BigInteger.valueOf(256)));
		assertEquals("FF", StrTools.toHexString(BigInteger.valueOf(255)));
	}

	@Test
	void refusesOddHexAndNegativeNumbers() {
		assertThrows(NumberFormatException.class, () -> StrTools.hexToRaw("ABC"));
		assertThrows(RuntimeException.class, () -> StrTools.toHexString(BigInteger.valueOf(-1)));
	}
}
