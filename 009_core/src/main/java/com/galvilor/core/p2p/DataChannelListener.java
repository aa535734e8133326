package com.galvilor.core.p2p;

import java.nio.ByteBuffer;

/**
 * The message listener of a DataChannel, with the arrived segment handed on as bytes.
 */
public interface DataChannelListener extends DataChannelMsgListener {

    /**
     * A whole segment arrived from the peer.
     */
    void onDataChannelResponse(String peerId, String segId, byte[] data);

    /**
     * Reads from a duplicate, so the caller's buffer position is left unchanged. The bytes taken
     * are those from the current position to the limit.
     */
    @Override
    default void onDataChannelResponse(String peerId, String segId, ByteBuffer data) {
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        onDataChannelResponse(peerId, segId, bytes);
    }
}
