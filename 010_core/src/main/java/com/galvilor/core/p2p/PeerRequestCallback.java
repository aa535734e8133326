package com.galvilor.core.p2p;

import com.galvilor.core.segment.SegmentLoaderCallback;

/**
 * A segment request to one peer: onSuccess gets the data.
 */
public abstract class PeerRequestCallback implements SegmentLoaderCallback {

    public abstract void onStart();

    public abstract void onProgress(long length);

    public abstract void onSuccess(byte[] data);

    /**
     * The content type is dropped here: a peer request hands only the bytes on to onSuccess.
     */
    @Override
    public void onResponse(byte[] data, String contentType) {
        onSuccess(data);
    }
}
