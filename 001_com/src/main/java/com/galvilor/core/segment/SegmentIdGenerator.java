/*
 * Maps a segment's sequence number and URL to its cache id.
 */
package com.galvilor.core.segment;

public interface SegmentIdGenerator {
    String onSegmentId(long sn, String url);
}
