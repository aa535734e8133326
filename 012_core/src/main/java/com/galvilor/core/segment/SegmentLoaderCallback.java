package com.galvilor.core.segment;

import java.io.IOException;

/**
 * Result of loading one segment, from a peer or over HTTP.
 */
public interface SegmentLoaderCallback {

    /**
     * @param segId id of the segment that could not be loaded
     */
    void onFailure(String segId);

    /**
     * Receives the segment's bytes and content type. Implementations may throw IOException while
     * passing them on.
     */
    void onResponse(byte[] data, String contentType) throws IOException;
}
