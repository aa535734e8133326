// Stand-in for open-m3u8's ParsingMode (com.iheartradio.m3u8) as the validation reads it, renamed.
package com.galvilor.core.m3u8;

public class ValidationConfig {

    /**
     * Negative numbers, such as a negative EXTINF duration, are errors.
     */
    public static final ValidationConfig DEFAULT = new ValidationConfig(false);

    public final boolean allowNegativeNumbers;

    private ValidationConfig(boolean allowNegativeNumbers) {
        this.allowNegativeNumbers = allowNegativeNumbers;
    }
}
