/*
 * Signs bytes with a keyed HmacMD5 and gives the result as hex text.
 */
package com.galvilor.core.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignUtils {

    /**
     * HmacMD5 of data under key, as 32 lower-case hex digits.
     */
    public static String sign(byte[] data, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key, "HmacMD5"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data)) {
                // For a byte, %02x formats the 8-bit value, so negatives stay two digits: -1
                // becomes ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // A missing algorithm or a rejected key surfaces as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
