package com.galvilor.core.m3u8;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsers of the tags that either playlist type may hold, and the base of all tag parsers.
 */
class CommonTagParsers {

    static final IExtTagParser EXTM3U = new TagParser("EXTM3U", false);
    static final IExtTagParser EXT_X_VERSION = new TagParser("EXT-X-VERSION", true);
    static final IExtTagParser EXT_X_INDEPENDENT_SEGMENTS = new TagParser("EXT-X-INDEPENDENT-SEGMENTS", false);

    /**
     * Takes any tag that no other parser knows and records nothing.
     */
    static final IExtTagParser UNKNOWN_TAG = new TagParser(null, false) {
        // Overrides parse itself, so the colon check never runs and any line is accepted.
        @Override
        public void parse(String line, ParseState parseState) {
        }
    };

    /**
     * Checks that the line is "#TAG" or "#TAG:data" as hasData says, then hands the data to
     * apply. Without an override of apply the tag is accepted and skipped.
     */
    static class TagParser implements IExtTagParser {
        private final String tag;
        private final boolean hasData;

        TagParser(String tag, boolean hasData) {
            this.tag = tag;
            this.hasData = hasData;
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public boolean hasData() {
            return hasData;
        }

        @Override
        public void parse(String line, ParseState parseState) throws ParseException {
            int colon = line.indexOf(':');
            // A colon must appear exactly when the tag carries data: "#EXTM3U:x" and a bare
            // "#EXT-X-VERSION" both fail.
            if (hasData != (colon >= 0)) {
                throw ParseException.create(ParseExceptionType.BAD_EXT_TAG_FORMAT, tag, line);
            }
            try {
                // Data is everything after the first colon, so later colons, as in a time of day,
                // stay in it.
                apply(hasData ? line.substring(colon + 1) : null, parseState);
            } catch (NumberFormatException e) {
                throw ParseException.create(ParseExceptionType.BAD_EXT_TAG_FORMAT, tag, line);
            }
        }

        void apply(String data, ParseState parseState) throws ParseException {
        }

        /**
         * The value of the attribute name in "A=1,B="x,y"", unquoted, or null.
         */
        static String attribute(String data, String name) {
            // The name must follow the start or a comma, so URI does not match inside a longer
            // name ending in URI. Example: in METHOD=AES-128,URI="k,1", URI gives k,1 and METHOD
            // gives AES-128.
            Matcher m = Pattern.compile("(?:^|,)\\s*" + name + "=(\"([^\"]*)\"|[^,]*)").matcher(data);
            if (!m.find()) {
                return null;
            }
            return m.group(2) != null ? m.group(2) : m.group(1);
        }
    }
}
