/*
 * Converts between a 15- or 16-character unit ID and an 8-byte serial number, in both directions.
 * unitIDToSerialNumber reads the leading 7 or 8 characters as base-37 digits through ENC_TABLE and
 * packs the trailing 8 decimal digits as four bit fields below them. serialNumberToUnitID reverses
 * this with the same field widths and DEC_TABLE. The static block must fill POWERS37 and both
 * tables before either conversion can work. main only runs test, which round-trips three sample
 * IDs and prints a line for each mismatch.
 */
package com.telnotix.kds;

import com.telnotix.kgs.tools.StrTools;

import java.math.BigInteger;
import java.util.HashMap;

public class SerialNumber {

    /**
     * Holds 37^0 through 37^7, one place value per encoded character, which covers the 8-character
     * maximum.
     */
    static final long[] POWERS37 = new long[8];
    /**
     * Each character maps to a digit from 1 to 36 and back, for example 'A' is 1, 'Z' is 26, '0'
     * is 27 and '9' is 36. Digit 0 is never assigned, so when decoding, a zero quotient can only
     * be an unused leading place.
     */
    static final HashMap<Character,Byte> ENC_TABLE = new HashMap<Character, Byte>();
    static final HashMap<Byte, Character> DEC_TABLE = new HashMap<Byte, Character>();
    static final String ENC_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    static {
        // Fails class initialization unless there are exactly 36 characters, matching digits 1 to
        // 36 of base 37.
        if (ENC_CHARS.length() != 36) {
            throw new NullPointerException("Wrong number of encoding charachers");
        }
        long p = 1;
        for (int i=0; i<POWERS37.length; i++ ) {
            POWERS37[i] = p;

            p *= 37;
        }
        for (byte b=1; b<=ENC_CHARS.length(); b++) {
            char c = ENC_CHARS.charAt(b-1);
            ENC_TABLE.put(c, b);
            DEC_TABLE.put(b, c);
         }
    }

    public static void main(String[] args) {
         test();
    }

    public static byte[] unitIDToSerialNumber(String unitID) {
        int len = unitID.length();
        if (len != 15 && len !=16) {
            throw new RuntimeException("UnitId must be 15-16 character string");
        }
        // Both lengths leave exactly 8 trailing characters for the die part: 16-8 and 15-7.
        int encodedLength = len == 16 ? 8 : 7; // number of encoded chars

        String encodedPart = unitID.substring(0, encodedLength); // first encodedLength characters
        String diePart = unitID.substring(encodedLength);    // remaining characters
        long total = 0;
        int k=0;
        // Walks the encoded part from its last character, so the rightmost character takes 37^0
        // and the first takes the highest power. The largest 8-character value, with every digit
        // 36, is 37^8-1, which needs 42 bits and leaves 22 for the die fields.
        for(int i=encodedLength-1; i>=0; i--) {
            char ca = encodedPart.charAt(i);
            Byte bv = ENC_TABLE.get(ca);
            if (bv == null) {
                throw new NullPointerException("Character '"+ca+"' is not in the encoding table. Unit: "+unitID);
            }
            total += POWERS37[k++] * bv;
        }
        // The die part is four two-digit decimal fields; for "U0ABCD9925050604" it is "25050604",
        // giving wafer 25, x 5, y 6 and fab 4. Non-digit text makes parseLong throw
        // NumberFormatException.
        long wafer = Long.parseLong(diePart.substring(0,2)); // 5 bits
        if (wafer > 31) {
        	throw new NumberFormatException("wafer value cannot be greate that 31, the value is "+wafer);
        }
        
        long x = Long.parseLong(diePart.substring(2,4)); // 6 bits
        if (x > 63) {
        	throw new NumberFormatException("X value cannot be greate that 63, the value is "+x);
        }
        
        long y = Long.parseLong(diePart.substring(4,6)); // 6 bits
        if (y > 63) {
        	throw new NumberFormatException("Y value cannot be greate that 63, the value is "+y);
        }
        
        long fab = Long.parseLong(diePart.substring(6,8)); // 5 bits
        if (fab > 31) {
        	throw new NumberFormatException("Fab ID value cannot be greate that 31, the value is "+fab);
        }
        
        // Packs fab into bits 0-4, y into 5-10, x into 11-16, wafer into 17-21 and the encoded
        // value above bit 21. The upper-bound checks keep each field from spilling into its
        // neighbour.
        total = (total<<22) + (wafer<<17) + (x<<11) + (y<<5)+fab;
        return longToByteArray(total, 8);
    }

    public static String serialNumberToUnitID(byte[] sernum) {

    	if (sernum.length!=8) {
    		throw new RuntimeException("Serial Number should be 8 bytes long");
    	}
    	// Signum 1 reads the bytes as an unsigned magnitude, so a serial whose top bit is set
    	// still shifts down as a positive value.
    	BigInteger tv = new BigInteger(1, sernum);
    	// fab
    	int fab = tv.and(BigInteger.valueOf(0x1F)).intValue();
    	tv = tv.shiftRight(5); // remove fab
    	// y
    	int y = tv.and(BigInteger.valueOf(0x3F)).intValue();
    	tv = tv.shiftRight(6); // remove y
    	// x
    	int x = tv.and(BigInteger.valueOf(0x3F)).intValue();
    	tv = tv.shiftRight(6); // remove x
    	// wafer
    	int wafer = tv.and(BigInteger.valueOf(0x1F)).intValue();
    	tv = tv.shiftRight(5); // remove wafer
    	// encoded
    	long encodedValue = tv.longValue();

    	String encoded = "";

    	// Extracts base-37 digits from the highest place down. A 7-character ID encodes to a value
    	// below 37^7, so its first quotient is 0 and is skipped, giving 7 characters back.
    	for (int i=POWERS37.length-1; i>=0; i--) {
    		long v = encodedValue/POWERS37[i];
    		if (v > 0) {
    			encoded += DEC_TABLE.get((byte) v);
    			encodedValue -= v * POWERS37[i];
    		}
    	}
    	// %S upper-cases the encoded text and each %02d restores a two-digit field, so 5 becomes
    	// "05".
    	return String.format("%S%02d%02d%02d%02d", encoded, wafer,x,y,fab);
    }

    /**
     * Writes value big-endian into the last bytes of a zero-filled array and stops once the
     * remaining bits are zero. The unsigned shift lets a negative value finish after 8 bytes. A
     * value needing more than len bytes throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] longToByteArray(long value, int len) {
        byte[] result = new byte[len];
        int i = 0;
        while (value!=0) {
            result[len-1-i] = (byte)(value & 0xFF);
            value >>>=8;
            i++;
        }
        return result;
    }

    /**
     * Checks both directions for each sample, including one 15-character ID. Failures are only
     * printed to standard output; nothing is thrown.
     */
    public static void test() {
        String unitID = "U0ABCD9925050604";
        if (!StrTools.toHexString(unitIDToSerialNumber(unitID)).toUpperCase().equals("7813DCEC13B228C4")) {
            System.out.println("Test Failed for unit id: "+unitID);
        }

        if (!serialNumberToUnitID(StrTools.hexToRaw("7813DCEC13B228C4")).toUpperCase().equals("U0ABCD9925050604")) {
            System.out.println("Test Failed for serial number: 7813DCEC13B228C4");
        }

        unitID = "U30RU0T19141500";
        if (!StrTools.toHexString(unitIDToSerialNumber(unitID)).toUpperCase().equals("0342A5452C2671E0")) {
            System.out.println("Test Failed for for unit id : "+unitID);
        }
        if (!serialNumberToUnitID(StrTools.hexToRaw("0342A5452C2671E0")).toUpperCase().equals("U30RU0T19141500")) {
            System.out.println("Test Failed for serial number: 0342A5452C2671E0");
        }

        unitID = "17D7504827492002";
        if (!StrTools.toHexString(unitIDToSerialNumber(unitID)).toUpperCase().equals("9FD1ABE505778A82")) {
            System.out.println("Test Failed for unit id: "+unitID);
        }
        if (!serialNumberToUnitID(StrTools.hexToRaw("9FD1ABE505778A82")).toUpperCase().equals("17D7504827492002")) {
            System.out.println("Test Failed for serial number: 9FD1ABE505778A82");
        }

    }
}
