package com.galvilor.core.utils;

/**
 * Hex encoding.
 */
public class a_2 {

    /**
     * Lower-case hex of the bytes, two digits each.
     */
    public static String a(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // High nibble first; the mask drops sign extension, so (byte) 0xAB gives "ab".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
