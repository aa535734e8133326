package com.galvilor.core.p2p;

import java.nio.ByteBuffer;

/**
 * 009's message listener of a DataChannel: 007's d, with the arrived segment handed on as bytes.
 * 001 and 010 have other listeners under this name; in 009's world this one wins.
 */
public interface DataChannelListener extends d {

    /**
     * A whole segment arrived from the peer.
     */
    void onDataChannelResponse(String peerId, String segId, byte[] data);

    @Override
    default void onDataChannelResponse(String peerId, String segId, ByteBuffer data) {
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        onDataChannelResponse(peerId, segId, bytes);
    }
}
