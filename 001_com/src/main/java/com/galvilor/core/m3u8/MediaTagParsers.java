/*
 * Parsers that turn media playlist tag lines into values on the parse state. Each one is a
 * MediaTag: the inherited parse checks the colon against hasData and passes the text after the
 * first colon to apply. apply always marks the playlist as media before record stores anything, so
 * a tag without its own record is checked and marks media, and nothing more.
 */
package com.galvilor.core.m3u8;

import com.iheartradio.m3u8.data.EncryptionData;
import com.iheartradio.m3u8.data.EncryptionMethod;
import com.iheartradio.m3u8.data.TrackInfo;

/**
 * Parsers of media playlist tags. Each makes the playlist a media playlist; those whose data the
 * parser reads record it in the media state.
 */
class MediaTagParsers {

    /**
     * These eight tags keep the empty record, so their data is checked for shape and then dropped.
     */
    static final IExtTagParser EXT_X_PLAYLIST_TYPE = new MediaTag("EXT-X-PLAYLIST-TYPE", true);
    static final IExtTagParser EXT_X_PROGRAM_DATE_TIME = new MediaTag("EXT-X-PROGRAM-DATE-TIME", true);
    static final IExtTagParser EXT_X_START = new MediaTag("EXT-X-START", true);
    static final IExtTagParser EXT_X_TARGETDURATION = new MediaTag("EXT-X-TARGETDURATION", true);
    static final IExtTagParser EXT_X_I_FRAMES_ONLY = new MediaTag("EXT-X-I-FRAMES-ONLY", false);
    static final IExtTagParser EXT_X_ALLOW_CACHE = new MediaTag("EXT-X-ALLOW-CACHE", true);
    static final IExtTagParser EXT_X_MAP = new MediaTag("EXT-X-MAP", true);
    static final IExtTagParser EXT_X_BYTERANGE = new MediaTag("EXT-X-BYTERANGE", true);

    static final IExtTagParser EXT_X_MEDIA_SEQUENCE = new MediaTag("EXT-X-MEDIA-SEQUENCE", true) {
        @Override
        void record(String data, MediaParseState state) {
            // Surrounding spaces are trimmed; a non-integer, or a value outside int range, throws
            // NumberFormatException, which parse turns into BAD_EXT_TAG_FORMAT.
            state.mediaSequence = Integer.parseInt(data.trim());
        }
    };

    /**
     * "#EXTINF:9.009,title": the duration in seconds, then an optional title.
     */
    static final IExtTagParser EXTINF = new MediaTag("EXTINF", true) {
        @Override
        void record(String data, MediaParseState state) {
            // Example: "9.009,title" has its comma at 5, giving duration "9.009" and title
            // "title"; "10" has no comma, so the duration is "10" and the title null. Each EXTINF
            // replaces the previous trackInfo.
            int comma = data.indexOf(',');
            String duration = comma < 0 ? data : data.substring(0, comma);
            state.trackInfo = new TrackInfo(Float.parseFloat(duration.trim()), comma < 0 ? null : data.substring(comma + 1));
        }
    };

    static final IExtTagParser EXT_X_ENDLIST = new MediaTag("EXT-X-ENDLIST", false) {
        @Override
        void record(String data, MediaParseState state) {
            state.endOfList = true;
        }
    };

    static final IExtTagParser EXT_X_KEY = new MediaTag("EXT-X-KEY", true) {
        @Override
        void record(String data, MediaParseState state) {
            // attribute gives null for a missing METHOD or URI, and a quoted URI is stored without
            // its quotes; a later EXT-X-KEY replaces this data.
            state.encryptionData = new EncryptionData.Builder()
                    .withMethod(EncryptionMethod.fromValue(attribute(data, "METHOD")))
                    .withUri(attribute(data, "URI"))
                    .build();
        }
    };

    static class MediaTag extends CommonTagParsers.TagParser {
        MediaTag(String tag, boolean hasData) {
            super(tag, hasData);
        }

        /**
         * Final, so subclasses change only record, and setMedia runs before any value is stored.
         */
        @Override
        final void apply(String data, ParseState parseState) throws ParseException {
            parseState.setMedia();
            record(data, parseState.getMediaState());
        }

        void record(String data, MediaParseState state) {
        }
    }
}
