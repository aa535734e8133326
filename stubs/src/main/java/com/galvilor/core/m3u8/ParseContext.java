// Stand-in for open-m3u8's ParseState (com.iheartradio.m3u8) as a media parse uses it, renamed.
package com.galvilor.core.m3u8;

/**
 * One parse run: whether the playlist is extended M3U, and the media state collected so far.
 */
public class ParseContext {

    private final boolean extended;
    private final ParserState state = new ParserState();

    public ParseContext(boolean extended) {
        this.extended = extended;
    }

    public ParserState getState() {
        return state;
    }

    /**
     * True when the playlist starts with "#EXTM3U".
     */
    public boolean isExtended() {
        return extended;
    }
}
