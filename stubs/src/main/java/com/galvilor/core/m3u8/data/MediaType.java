// Stand-in for open-m3u8's MediaType (com.iheartradio.m3u8.data), renamed.
package com.galvilor.core.m3u8.data;

/**
 * TYPE of an EXT-X-MEDIA rendition.
 */
public enum MediaType {
    AUDIO,
    VIDEO,
    SUBTITLES,
    CLOSED_CAPTIONS;

    /**
     * The constant for an attribute value such as "CLOSED-CAPTIONS", or null.
     */
    public static MediaType fromValue(String value) {
        if (value == null) {
            return null;
        }
        for (MediaType type : values()) {
            if (type.name().replace('_', '-').equals(value)) {
                return type;
            }
        }
        return null;
    }
}
