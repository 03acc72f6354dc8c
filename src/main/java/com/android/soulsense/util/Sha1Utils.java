/*
 * Computes the SHA-1 digest of a byte array with the platform MessageDigest and renders the
 * 20-byte result as a 40-character lowercase hex string.
 */
package com.android.soulsense.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Utils {
    public static String sha1Hex(byte[] data) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(data);
        byte[] hash = digest.digest();
        // An empty array still yields the 40-character digest of zero bytes.
        return toHexString(hash);
    }

    // Lowercase hex, high nibble first
    private static String toHexString(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();

        for(int index = 0; index < bytes.length; ++index) {
            // The unsigned shift and mask keep just the high four bits, so negative bytes also
            // give 0–15; the inner loop's second pass uses the low nibble loaded at its end.
            int nibble = bytes[index] >>> 4 & 15;
            for(int half = 0; half <= 1; ++half) {
                if(nibble >= 0 && nibble <= 9) {
                    // Byte 0x3c becomes "3c".
                    buffer.append((char)('0' + nibble));
                } else {
                    // Nibbles 10 to 15 become 'a' to 'f'.
                    buffer.append((char)('a' + nibble - 10));
                }

                nibble = bytes[index] & 15;
            }
        }

        return buffer.toString();
    }
}
