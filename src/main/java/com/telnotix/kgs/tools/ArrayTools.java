/*
 * Byte-array helpers: in-place reversal, whole-file read and write, UUID to 16 raw bytes through
 * StrTools.hexToRaw, left padding or truncation, big-endian conversion between bytes and int or
 * long, whole-array bit reversal, and concatenation. File errors are rethrown as RuntimeException
 * carrying only the original message.
 */
package com.telnotix.kgs.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class ArrayTools {

	public static final int BUFFER_SIZE = 1024 * 32;

	/**
	 * Swaps ends toward the middle and returns the same array it was given, so the caller's array
	 * is changed; an odd-length array keeps its middle byte in place.
	 */
	public static byte[] reverse(byte[] a) {
		byte tmp;
		int L = a.length;
		for (int i = 0; i < L / 2; i++) {
			tmp = a[i];
			a[i] = a[L - i - 1];
			a[L - i - 1] = tmp;
		}
		return a;
	}

	public static byte[] fileToArray(String filename) {
		return fileToArray(new File(filename));
	}

	public static byte[] fileToArray(File file) {
		// The file length only sizes the initial buffer; the loop reads until end of stream.
		ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead;
			while ((bytesRead = in.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex.getMessage());
		}
		return out.toByteArray();
	}

	public static void arrayToFile(byte[] bin, String filename) {
		try (FileOutputStream out = new FileOutputStream(filename)) {
			out.write(bin);
		} catch (IOException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	public static byte[] toByteArray(UUID uuid) {
		// The 36-character UUID text minus its four hyphens leaves 32 hex digits, which decode to
		// 16 bytes.
		String value = uuid.toString().replaceAll("-", "");
		if (value.length() != 32)
			throw new RuntimeException("String value of UUID is not 32 char long. " + value);
		return StrTools.hexToRaw(value);
	}

	/**
	 * Pads with zeros from the left to the given size If the array length of
	 * the array is bigger - left most bytes are removed.
	 */
	public static byte[] byteLeftPad(byte[] v, int toSize) {
		// A size of zero or less returns null, and an equal size returns the same array rather
		// than a copy.
		if (toSize <= 0)
			return null;
		if (toSize == v.length)
			return v;

		int srcPos = 0;
		// Example: {1,2,3} to size 2 copies from index 1, giving {2,3}; to size 5 it copies to
		// index 2, giving {0,0,1,2,3}.
		if (toSize < v.length) {
			srcPos = v.length - toSize;
		}
		int destPos = toSize - v.length;
		if (destPos < 0)
			destPos = 0;

		byte[] result = new byte[toSize];
		System.arraycopy(v, srcPos, result, destPos, v.length - srcPos);

		return result;
	}

	public static int byteArrayToInt(byte[] b) {
		if (b.length > 4) {
			throw new RuntimeException("Integer overflow. Array length is " + b.length);
		}

		int result = 0;
		int shift = 0;

		// Big-endian: the last byte lands in the low 8 bits, so {0x01,0x02} gives 258; an empty
		// array gives 0, and four bytes with the top bit set give a negative int.
		for (int i = b.length - 1; i >= 0; i--) {
			result |= (b[i] & 0xFF) << shift;
			shift += 8;
		}
		return result;
	}

	public static long byteArrayToLong(byte... b) {
		if (b.length > 8) {
			throw new RuntimeException("Long overflow. Array length is " + b.length);
		}

		long result = 0;
		int shift = 0;

		for (int i = b.length - 1; i >= 0; i--) {
			// Casting to long before masking keeps shifts up to 56 bits from being done in int
			// arithmetic.
			result |= ((long) b[i] & 0xFF) << shift;
			shift += 8;
		}
		return result;
	}

	public static byte[] intToByteArray(int value) {

		return new byte[] { (byte) ((value >> 24) & 0xFF), (byte) ((value >> 16) & 0xFF), (byte) ((value >> 8) & 0xFF),
				(byte) (value & 0xFF) };
	}

	public byte[] reverseBits(byte[] data) {
		byte[] result = new byte[data.length];
		byte[] blockOf4 = new byte[4];
		int dataIdx = data.length - 1;
		int retIdx = 0;

		// Walks 4-byte blocks from the end, zero-filling past the start, and bit-reverses each
		// block so the whole array's bit order is reversed: {0x01,0x02} becomes {0x40,0x80}.
		while (dataIdx >= 0) {
			for (int i = 0; i < 4; i++) {
				int idx = dataIdx - i;
				if (idx < 0) {
					blockOf4[3 - i] = 0;
				} else {
					blockOf4[3 - i] = data[idx];
				}
			}
			byte[] tempArray = intToByteArray(Integer.reverse(byteArrayToInt(blockOf4)));
			// The index check drops the zero padding bytes of a short final block.
			for (int i = 0; i < 4 && retIdx < data.length; i++) {
				result[retIdx++] = tempArray[i];
			}

			dataIdx -= 4;
		}

		return result;
	}

	public static byte[] concatenate(byte[]... arrays) {
		int totalLength = 0;
		for (byte[] arr : arrays) {
			totalLength += arr.length;
		}

		byte[] result = new byte[totalLength];
		int offset = 0;

		for (byte[] data : arrays) {
			System.arraycopy(data, 0, result, offset, data.length);
			offset += data.length;
		}

		return result;
	}
}
