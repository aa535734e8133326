// Stand-in for open-m3u8's ParseExceptionType (com.iheartradio.m3u8), renamed.
package com.galvilor.core.m3u8;

/**
 * Only six error kinds exist in this stub, while open-m3u8's enum defines many more.
 */
public enum ParseExceptionType {
    BAD_EXT_TAG_FORMAT("bad format found for an EXT tag"),
    MASTER_IN_MEDIA("master playlist tags found in media playlist"),
    MEDIA_IN_MASTER("media playlist tags found in master playlist"),
    MISSING_TRACK_INFO("EXTINF required before each URI of an extended playlist"),
    UNKNOWN_PLAYLIST_TYPE("unable to determine playlist type"),
    UNSUPPORTED_EXT_TAG_DETECTED("unsupported ext tag detected");

    final String message;

    ParseExceptionType(String message) {
        this.message = message;
    }
}
