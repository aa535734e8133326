package com.galvilor.core.p2p;

import java.nio.ByteBuffer;

/**
 * Protocol messages of one peer's DataChannel, for the scheduler that serves and stores
 * segments.
 */
public interface DataChannelMsgListener {

    /**
     * The peer asks for a segment; segId is null when it asked by SN only.
     */
    void onDataChannelRequest(String remotePeerId, String segId, long sn, boolean urgent);

    /**
     * The peer now holds the segment with this SN.
     */
    void onDataChannelHaveSN(String remotePeerId, long sn);

    /**
     * The peer no longer holds the segment with this SN.
     */
    void onDataChannelLostSN(String remotePeerId, long sn);

    /**
     * The peer got size bytes of a segment this side sent.
     */
    void onDataChannelPieceAck(String remotePeerId, String segId, long sn, long size);

    /**
     * The peer does not have the segment this side asked for.
     */
    void onDataChannelPieceNotFound(String remotePeerId, String segId, long sn);

    /**
     * A whole segment arrived from the peer.
     */
    void onDataChannelResponse(String remotePeerId, String segId, ByteBuffer data);
}
