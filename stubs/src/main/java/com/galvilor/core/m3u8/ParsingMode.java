// Stand-in for open-m3u8's ParsingMode (com.iheartradio.m3u8), renamed and given a DEFAULT mode.
package com.galvilor.core.m3u8;

public class ParsingMode {

    /**
     * Accepts tags that no parser knows and skips them.
     */
    public static final ParsingMode DEFAULT = new ParsingMode(true);

    public final boolean allowUnknownTags;

    private ParsingMode(boolean allowUnknownTags) {
        this.allowUnknownTags = allowUnknownTags;
    }
}
