/*
 * Checks that md5Hex and hmacMd5Hex return lowercase hex for fixed inputs, and that md5Hex of
 * empty input yields an empty string rather than a digest.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CryptoUtilsTest {

    @Test
    public void md5AndHmacMd5AreLowercaseHex() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoUtils.md5Hex("abc"));
        assertEquals("", CryptoUtils.md5Hex(""));
        // RFC 2104 test vector
        assertEquals("750c783e6ab0b503eaa86e310a5db738", CryptoUtils.hmacMd5Hex(
                "what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII),
                "Jefe".getBytes(StandardCharsets.US_ASCII)));
    }
}
