/*
 * Accepts only the EXT_M3U format and leaves all parsing to a TagPlaylistParser built from the
 * same bytes, encoding, mode and base URL; parse and isAvailable just forward to it.
 */
package com.galvilor.core.m3u8;

import com.galvilor.core.m3u8.data.Playlist;
import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;

import java.net.URL;

/**
 * Parses extended M3U; relative URIs resolve against baseUrl.
 */
class PlaylistParser implements IPlaylistParser {

    private final IPlaylistParser parser;

    PlaylistParser(byte[] source, Format format, Encoding encoding, ParsingMode mode, URL baseUrl) {
        // Any other format, null included, fails here at construction, before any bytes are read.
        if (format != Format.EXT_M3U) {
            throw new IllegalArgumentException("unsupported format " + format);
        }
        parser = new TagPlaylistParser(source, encoding, mode, baseUrl);
    }

    @Override
    public Playlist parse() {
        return parser.parse();
    }

    @Override
    public boolean isAvailable() {
        return parser.isAvailable();
    }
}
