/*
 * String helpers: blank checks, space padding through String.format, uppercase hex encoding of
 * bytes and non-negative BigIntegers, hex decoding, and delimited joining.
 */
package com.telnotix.kgs.tools;

import java.math.BigInteger;

public class StrTools {

	public static boolean isNOE(String str) {
		// True for null and for whitespace-only text.
		return str == null || "".equals(str.trim());
	}

	public static String rpad(String str, int size) {
		// Pads with spaces to at least size characters; longer strings are not cut.
		return String.format("%1$-" + size + "s", str);
	}

	public static String lpad(String str, int size) {
		return String.format("%1$" + size + "s", str);
	}

	public static String toHexString(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		int v;
		for ( int j = 0, i = 0; j < bytes.length; j++ ) {
			v = bytes[j] & 0xFF;
			int high = v >> 4;
			// Adding 0x37 maps 10..15 to 'A'..'F' and 0x30 maps 0..9 to digits, so 0xAF becomes
			// "AF".
			hexChars[i] = (char) (high > 9 ? (high + 0x37) : (high + 0x30));
			i++;
			int low = v & 0x0F;
			hexChars[i] = (char) (low > 9 ? (low + 0x37) : (low + 0x30));
			i++;
		}
		return new String(hexChars);
	}

	public static String toHexString(BigInteger bigInt) {
		if (bigInt.signum() == -1)
			throw new RuntimeException("function should be used for positive numbers only");

		String hNumber = bigInt.toString(16).toUpperCase();
		// Keeps whole bytes: 256 gives "100", padded to "0100"; zero gives "00".
		if (hNumber.length() % 2 != 0) {
			hNumber = "0" + hNumber;
		}
		return hNumber;
	}

	/**
	 * Returns array of raw data represented by the string of HEX digits.
	 */
	public static byte[] hexToRaw(String value) {
		if (value.length() % 2 == 1) {
			throw new NumberFormatException("The length of string '" + value + "' must be even");
		}

		int length = value.length() / 2;
		byte[] raw = new byte[length];

		for (int i = 0; i < length; i++) {
			// Each digit pair is parsed in either case, so "0AFF" gives {0x0A,(byte)0xFF}; a
			// non-hex pair throws NumberFormatException.
			raw[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
		}
		return raw;
	}

	public static String join(String delim, String... strings) {
		StringBuilder sb = new StringBuilder();
		for (String string : strings) {
			// The delimiter depends on builder length, so leading empty strings add none:
			// join(",", "", "a") gives "a".
			if (sb.length() > 0) {
				sb.append(delim);
			}
			sb.append(string);
		}
		return sb.toString();
	}

}
