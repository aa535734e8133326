package com.galvilor.core.m3u8;

import com.iheartradio.m3u8.data.StreamInfo;

/**
 * Parsers of master playlist tags. Each makes the playlist a master playlist.
 */
class MasterTagParsers {

    static final IExtTagParser EXT_X_MEDIA = new MasterTag("EXT-X-MEDIA");
    static final IExtTagParser EXT_X_I_FRAME_STREAM_INF = new MasterTag("EXT-X-I-FRAME-STREAM-INF");

    /**
     * Leaves the variant's stream info, BANDWIDTH required, for the URI line that follows.
     */
    static final IExtTagParser EXT_X_STREAM_INF = new MasterTag("EXT-X-STREAM-INF") {
        @Override
        void apply(String data, ParseState parseState) throws ParseException {
            // Marks the playlist master first, so it stays set even when BANDWIDTH is missing or
            // not a number and parse throws.
            super.apply(data, parseState);
            parseState.getMasterState().pendingInfo = new StreamInfo.Builder()
                    .withBandwidth(Integer.parseInt(attribute(data, "BANDWIDTH")))
                    .build();
        }
    };

    static class MasterTag extends CommonTagParsers.TagParser {
        MasterTag(String tag) {
            // Every master tag must carry data after a colon.
            super(tag, true);
        }

        @Override
        void apply(String data, ParseState parseState) throws ParseException {
            parseState.setMaster();
        }
    }
}
