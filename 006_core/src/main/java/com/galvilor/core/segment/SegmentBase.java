package com.galvilor.core.segment;

/**
 * A segment of the SDK's HLS and DASH proxies. Being a 001 Segment, it goes to
 * SegmentHttpLoader as it is, which fetches getUrlString() with the caller's headers (a ranged
 * request brings its own "Range" header), and SegmentManager serializes it whole, buffer included,
 * into the disk cache. Schedulers also use it as the monitor to wait on until its data arrives.
 */
public abstract class SegmentBase extends Segment {

    /**
     * Content types of the latest direct fetches, for segments that have none of their own.
     */
    static String defaultHlsContentType = "video/mp2t";
    /**
     * Static, so there is one default per process, shared by all segments and changed by the
     * latest set call.
     */
    static String defaultDashContentType = "video/mp4";

    /**
     * A null or empty type is ignored and the current default stays.
     */
    public static void setDefaultHlsContentType(String contentType) {
        // Ignoring empty values keeps a response without a type from wiping the default.
        if (contentType != null && !contentType.isEmpty()) {
            defaultHlsContentType = contentType;
        }
    }

    /**
     * A null or empty type is ignored and the current default stays.
     */
    public static void setDefaultDashContentType(String contentType) {
        if (contentType != null && !contentType.isEmpty()) {
            defaultDashContentType = contentType;
        }
    }

    /**
     * Makes a segment for data received from a peer: it has the peer's segId as it is, no URL and
     * no range.
     */
    public static SegmentBase newSegment(long sn, String segId) {
        return new PeerSegment(sn, segId);
    }

    private final String range;
    /**
     * The id of a ranged segment: the URL's id plus the range, so that parts of one file do not
     * share an id. Null without a range.
     */
    private final String rangedSegId;

    /**
     * The id comes from the URL (by default without its query, see Segment) and, if range is not
     * null, the range, e.g. "a/b.ts|bytes=0-999".
     */
    protected SegmentBase(long sn, String url, String range) {
        super(0, sn, url, 0);
        this.range = range;
        // super.getSegId() reads Segment's URL id rather than this class's override, so the range
        // is appended once.
        this.rangedSegId = range != null ? super.getSegId() + "|" + range : null;
        // No type until a response sets one; the getters fall back to the defaults.
        setContentType(null);
    }

    private SegmentBase(long sn, String segId) {
        // Segment's three-argument constructor takes the peer's segId as it is, since there is no
        // URL to derive it from.
        super(0, sn, segId);
        this.range = null;
        this.rangedSegId = null;
        setContentType(null);
    }

    @Override
    public String getSegId() {
        // Falls back to Segment's id whenever there is no range, which includes every peer
        // segment.
        return rangedSegId != null ? rangedSegId : super.getSegId();
    }

    /**
     * The value of the "Range" header the player asked with, e.g. "bytes=0-999", or null.
     */
    public String getRange() {
        return range;
    }

    public String getHlsContentType() {
        String contentType = getContentType();
        // An empty type counts as none.
        return contentType != null && !contentType.isEmpty() ? contentType : defaultHlsContentType;
    }

    public String getDashContentType() {
        String contentType = getContentType();
        return contentType != null && !contentType.isEmpty() ? contentType : defaultDashContentType;
    }

    /**
     * SegmentBase is abstract, so this private subclass is the only way to reach the private id
     * constructor.
     */
    private static final class PeerSegment extends SegmentBase {
        PeerSegment(long sn, String segId) {
            super(sn, segId);
        }
    }
}
