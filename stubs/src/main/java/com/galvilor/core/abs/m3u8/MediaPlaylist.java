// Stand-in for ExoPlayer's HLS playlist model (HlsMediaPlaylist), which the SDK carries renamed and no registry serves.
package com.galvilor.core.abs.m3u8;

import java.util.Collections;
import java.util.Map;

/**
 * A parsed HLS media playlist: the segments of one rendition.
 */
public final class MediaPlaylist extends HlsPlaylist {

    /**
     * Whether the playlist has the #EXT-X-ENDLIST tag (false for a live stream).
     */
    public final boolean hasEndTag;
    /**
     * The #EXT-X-TARGETDURATION value in microseconds.
     */
    public final long targetDurationUs;
    /**
     * The segments by their absolute URL without its query, in playlist order.
     */
    public final Map<String, Segment> uriToSegmentMap;
    /**
     * The media sequence number of the last segment (one less than the first when there are none).
     */
    public final long endSN;

    public MediaPlaylist(String baseUri, boolean hasIndependentSegments, boolean hasEndTag, long targetDurationUs,
                         Map<String, Segment> uriToSegmentMap, long endSN) {
        super(baseUri, hasIndependentSegments);
        this.hasEndTag = hasEndTag;
        this.targetDurationUs = targetDurationUs;
        this.uriToSegmentMap = Collections.unmodifiableMap(uriToSegmentMap);
        this.endSN = endSN;
    }

    /**
     * One media segment of the playlist.
     */
    public static final class Segment {
        /**
         * The media sequence number of the segment.
         */
        public final long segmentMediaSequence;
        /**
         * The URL of the playlist the segment came from.
         */
        public final String baseUri;
        /**
         * The #EXTINF duration in microseconds.
         */
        public final long durationUs;

        public Segment(long segmentMediaSequence, String baseUri, long durationUs) {
            this.segmentMediaSequence = segmentMediaSequence;
            this.baseUri = baseUri;
            this.durationUs = durationUs;
        }
    }
}
