/*
 * Checks SerialNumber's conversion of a unit ID string into an 8-byte serial number and back, with
 * the bytes shown as hex through StrTools. It also checks that SerialNumber.main writes nothing to
 * standard out, and which exception and message each malformed input raises.
 */
package com.telnotix.kds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnotix.kgs.tools.StrTools;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class SerialNumberTest {

	@Test
	void convertsBothForms() {
		// Each pair converts a unit ID one way and the resulting bytes back, so both directions
		// are pinned to the same values. The second ID has 15 characters and the first 16, yet
		// both map to 8 bytes.
		assertEquals("7813DCEC13B228C4", StrTools.toHexString(SerialNumber.unitIDToSerialNumber("U0ABCD9925050604")));
		assertEquals("U0ABCD9925050604", SerialNumber.serialNumberToUnitID(StrTools.hexToRaw("7813DCEC13B228C4")));
		assertEquals("0342A5452C2671E0", StrTools.toHexString(SerialNumber.unitIDToSerialNumber("U30RU0T19141500")));
		assertEquals("U30RU0T19141500", SerialNumber.serialNumberToUnitID(StrTools.hexToRaw("0342A5452C2671E0")));
	}

	@Test
	void selfCheckIsSilent() {
		// System.out is swapped for a buffer so anything main prints is captured. Restoring it in
		// finally keeps later output on the real stream even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			SerialNumber.main(new String[0]);
		}
		finally {
			System.setOut(out);
		}
		// An empty buffer means main printed nothing to standard out; anything written to
		// System.err is not captured here.
		assertEquals("", buffer.toString());
	}

	@Test
	void refusesWhatItCannotEncode() {
		// A 14-character ID and a 7-byte array are both refused; any RuntimeException subtype
		// satisfies these two checks.
		assertThrows(RuntimeException.class, () -> SerialNumber.unitIDToSerialNumber("U0ABCD99250506"));
		assertThrows(RuntimeException.class, () -> SerialNumber.serialNumberToUnitID(new byte[7]));
		// The lower-case 'c' is refused with a NullPointerException naming the character, so the
		// table lookup is case sensitive.
		assertTrue(assertThrows(NullPointerException.class, () -> SerialNumber.unitIDToSerialNumber("U0ABcD9925050604"))
				.getMessage().startsWith("Character 'c' is not in the encoding table"));
		// Each following ID changes one digit pair of a valid ID, and the message prefix names the
		// field whose range check failed: 25 to 32 trips the wafer check, 05 to 64 the X value, 15
		// to 64 the Y value and 00 to 32 the Fab ID.
		assertTrue(assertThrows(NumberFormatException.class, () -> SerialNumber.unitIDToSerialNumber("U0ABCD9932050604"))
				.getMessage().startsWith("wafer"));
		assertTrue(assertThrows(NumberFormatException.class, () -> SerialNumber.unitIDToSerialNumber("U0ABCD9925640604"))
				.getMessage().startsWith("X value"));
		assertTrue(assertThrows(NumberFormatException.class, () -> SerialNumber.unitIDToSerialNumber("U30RU0T19146400"))
				.getMessage().startsWith("Y value"));
		assertTrue(assertThrows(NumberFormatException.class, () -> SerialNumber.unitIDToSerialNumber("U30RU0T19141532"))
				.getMessage().startsWith("Fab ID"));
	}
}
