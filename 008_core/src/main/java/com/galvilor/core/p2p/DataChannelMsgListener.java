package com.galvilor.core.p2p;

/**
 * Peer-protocol messages a DataChannel hands to its scheduler. 001 has another listener under
 * this name; in the worlds that borrow 008 this one wins.
 */
public interface DataChannelMsgListener {

    /**
     * @param segId null when the peer asked by sn only
     */
    void onDataChannelRequest(String peerId, String segId, long sn, boolean urgent);

    /**
     * The peer now holds sn and may be asked for it.
     */
    void onDataChannelHaveSN(String peerId, long sn);

    /**
     * The peer no longer holds sn.
     */
    void onDataChannelLostSN(String peerId, long sn);

    /**
     * The peer received a segment this side sent, of size bytes.
     */
    void onDataChannelPieceAck(String peerId, String segId, long sn, long size);

    /**
     * The peer does not hold the segment this side asked it for.
     */
    void onDataChannelPieceNotFound(String peerId, String segId, long sn);

    /**
     * A PIECE header arrived; its data follows.
     */
    void onDataChannelPiece(String peerId, String segId, long sn);

    /**
     * A whole segment arrived.
     */
    void onDataChannelResponse(String peerId, String segId, byte[] data);
}
