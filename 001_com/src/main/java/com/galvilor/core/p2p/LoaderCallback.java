package com.galvilor.core.p2p;

import java.io.IOException;

/**
 * Result of loading a segment or piece, from a peer or over HTTP.
 */
public interface LoaderCallback {

    /**
     * @param segId id of the segment or piece that failed
     * @param resumable true after a timeout or a failure inside onResponse, when the caller may
     *                  go on from the partly loaded buffer; false when nothing usable arrived
     */
    void onFailure(String segId, boolean resumable);

    /**
     * An IOException thrown here is one of the failures that onFailure reports as resumable.
     */
    void onResponse(byte[] data, String contentType) throws IOException;
}
