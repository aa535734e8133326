// Stand-in for open-m3u8's LineParser (com.iheartradio.m3u8), renamed.
package com.galvilor.core.m3u8;

/**
 * One step of a parse: takes one line and records what it finds in the context's state.
 */
public interface LineHandler {
    void handle(String line, ParseContext context) throws ParseException;
}
