package com.galvilor.core.segment;

import java.net.MalformedURLException;
import java.net.URL;

public class HlsSegment extends SegmentBase {

    /**
     * The default HLS segment type, set by SegmentBase.setDefaultHlsContentType. It hides
     * Segment.getDefaultContentType, the type of the latest SegmentHttpLoader response.
     */
    public static String getDefaultContentType() {
        return defaultHlsContentType;
    }

    /**
     * @param baseUri the media playlist's URI, against which a relative url is resolved
     * @param url     the segment's URL, fetched as it is when absolute
     * @param range   the player's "Range" header value, or null
     */
    public HlsSegment(String baseUri, long sn, String url, String range) {
        super(sn, resolve(baseUri, url), range);
    }

    private static String resolve(String baseUri, String url) {
        // Any URL containing "://" is taken as absolute. Without a base, a relative URL is kept as
        // given.
        if (baseUri == null || url.contains("://")) {
            return url;
        }
        try {
            // Standard URL resolution: base ".../a/list.m3u8" with "seg1.ts" gives
            // ".../a/seg1.ts", and "/x.ts" replaces the whole path.
            return new URL(new URL(baseUri), url).toString();
        } catch (MalformedURLException e) {
            // A malformed base or url leaves url as given.
            return url;
        }
    }
}
