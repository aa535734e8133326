/*
 * Static helpers for hex-encoded MD5 and HMAC-MD5 digests, lowercase hex encoding of bytes, and
 * closing a Closeable without checked exceptions. SignalerClient uses closeQuietly on its
 * decompression buffer.
 */
package app.crypto;

import java.io.Closeable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    public static StringBuilder newStringBuilder(String str) {
        return new StringBuilder().append(str);
    }

    /**
     * Hashes the string's bytes in the platform default charset and writes each digest byte as two
     * hex digits, giving 32 characters. An empty input returns an empty string without hashing. If
     * MD5 is unavailable, the stack trace is printed and an empty string is returned.
     */
    public static String md5Hex(String input) {
        if (input.equals("")) {
            return "";
        }
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(input.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte such as -1 into 255 ("ff"), not a
                // sign-extended "ffffffff". Values below 16 give one digit, so a zero is prefixed,
                // e.g. 10 becomes "0a".
                String hex = Integer.toHexString(b & 0xff);
                if(hex.length() == 1) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Closes 'closeable', ignoring any checked exceptions. Does nothing
     * if 'closeable' is null.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                // Unchecked failures still reach the caller.
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Keys an HmacMD5 Mac with the raw key bytes and signs data in one doFinal call. The 16-byte
     * result is hex-encoded by toHex. Any failure is rethrown wrapped in a RuntimeException.
     */
    public static String hmacMd5Hex(byte[] data, byte[] key) {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key, "HmacMD5");
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(signingKey);
            byte [] rawHmac = mac.doFinal(data);
            return toHex(rawHmac);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String toHex(byte[] bytes) {
        char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] buf = new char[bytes.length * 2];
        int index = 0;
        for (byte b : bytes) {
            // High nibble first: byte 0xA5 (-91) gives 'a' then '5'. Masking before >>> keeps both
            // indexes in 0..15, and the output is always twice the input length.
            buf[index++] = digits[(b & 0xf0) >>> 4];
            buf[index++] = digits[b & 0x0f];
        }
        return new String(buf);
    }

}
