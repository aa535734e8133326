/*
 * Holds one media segment: its level, sequence number, id, source URL, duration and, once loaded,
 * its bytes, along with a count of timed-out loads. The id comes from a static generator that can
 * be replaced, or is parsed from a "level-sn" string. The content type starts from a static
 * default, which the HTTP loader overwrites with each response's header. Instances are
 * serializable, so SegmentManager can write them whole, buffer included, to its disk cache.
 */
package com.galvilor.core.segment;

import com.galvilor.core.download.ProxyCacheUtils;

import java.io.Serializable;

public class Segment implements Serializable {

    private static SegmentIdGenerator segmentIdGenerator = new SegmentIdGenerator() {
        @Override
        public String onSegmentId(long sn, String url) {
            String segId;
            if (url.contains("?")) {
                // remove query params
                segId = url.substring(0, url.indexOf('?'));
            } else {
                segId = url;
            }
            return segId;
        }
    };

    /**
     * A null generator is ignored and the current one stays. The change reaches only segments
     * built afterwards with the URL constructor.
     */
    public static void setSegmentIdGenerator(SegmentIdGenerator generator) {
        if (generator != null) {
            segmentIdGenerator = generator;
        }
    }

    /**
     * Shared by every segment and rewritten by SegmentHttpLoader from each response's content-type
     * header.
     */
    private static String defaultContentType = "video/mp2t";

    public static String getDefaultContentType() {
        return defaultContentType;
    }

    public static void setDefaultContentType(String defaultContentType) {
        Segment.defaultContentType = defaultContentType;
    }

    private long SN;
    private float duration;
    private String segId;
    private byte[] buffer;
    private int bufLength;
    private String urlString;
    private int level;
    /**
     * Read once, at construction. A later change of the default does not reach existing segments,
     * and a segment read back from disk keeps its serialized value.
     */
    private String contentType = defaultContentType;
    private boolean completed;
    /**
     * With 3, the third recorded timeout is the one that makes isExceededTimeoutRetry true.
     */
    private static final int MAX_TIMEOUT_RETRY = 3;
    private int timeoutCount;

    /**
     * SegmentManager keys its disk entries by this value of the segment id, and keys its memory
     * entries by the raw id.
     */
    public static String getKeyForDiskCache(String input) {
        return ProxyCacheUtils.computeMD5(input);
    }

    public int getBufLength() {
        return bufLength;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Segment(int level, long SN, String segId) {
        this.level = level;
        this.SN = SN;
        this.segId = segId;
    }

    public Segment(int level, long SN, String urlString, float duration) {
        this.level = level;
        this.SN = SN;
        this.segId = segmentIdGenerator.onSegmentId(SN, urlString);
        this.urlString = urlString;
        this.duration = duration;
    }

    /**
     * A segment named "level-sn": "0-12" is sn 12 of level 0.
     */
    public Segment(String segId) {
        this(segId, null, 0);
    }

    public Segment(String segId, String urlString, float duration) {
        // "0-12" splits into ["0", "12"], giving level 0 and SN 12. An id without '-' throws
        // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
        String[] parts = segId.split("-");
        this.level = Integer.parseInt(parts[0]);
        this.SN = Long.parseLong(parts[1]);
        this.segId = segId;
        this.urlString = urlString;
        this.duration = duration;
    }

    /**
     * Counts an HTTP load of this segment that timed out.
     */
    public void increaseTimeoutCount() {
        timeoutCount++;
    }

    /**
     * True once MAX_TIMEOUT_RETRY loads have timed out, when it is not worth loading again.
     */
    public boolean isExceededTimeoutRetry() {
        return timeoutCount >= MAX_TIMEOUT_RETRY;
    }

    public int getLevel() {
        return level;
    }

    public long getSN() {
        return SN;
    }

    public String getSegId() {
        return segId;
    }

    public String getUrlString() {
        return urlString;
    }

    public float getDuration() {
        return duration;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        // bufLength mirrors the array length. SegmentManager.putSegment skips segments whose
        // bufLength is 0, whether they never got a buffer or got an empty one. A null argument
        // throws NullPointerException.
        this.bufLength = buffer.length;
        this.buffer = buffer;
    }

    @Override
    public String toString() {
        // The buffer, URL and content type are left out of the text.
        return "Segment{" +
                "level=" + level +
                ", SN=" + SN +
                ", segId='" + segId + '\'' +
                ", duration=" + duration +
                '}';
    }
}
