package com.galvilor.core.p2p;

import java.nio.ByteBuffer;

/**
 * Messages a DataChannel has received from its peer.
 *
 * <p>It carries two naming sets. DataChannel calls the channel-first methods; schedulers that
 * work with the channel (IdScheduler, PieceScheduler of core) override those. Schedulers that
 * work with the peer id (AbstractScheduler and its subclasses) override the peer-id methods,
 * which the channel-first defaults forward to with {@code dc.remotePeerId}. Every method has an
 * empty or forwarding default, so an implementer overrides only what it handles.
 */
public interface DataChannelMsgListener {

    // ---- peer-id methods ----

    default void onDataChannelRequest(String peerId, String segId, long sn, boolean urgent) {
    }

    /**
     * onDataChannelHave forwards here. Overriding onDataChannelHave itself stops this method from
     * being called.
     */
    default void onDataChannelHaveSN(String peerId, long sn, String segId) {
    }

    default void onDataChannelLostSN(String peerId, long sn, String segId) {
    }

    /**
     * @param size bytes the peer acknowledged
     */
    default void onDataChannelPieceAck(String peerId, String segId, long sn, long size) {
    }

    default void onDataChannelPieceNotFound(String peerId, String segId, long sn) {
    }

    /**
     * @param speed the channel's download speed estimate in kB/s
     */
    default void onDataChannelResponse(String peerId, long sn, String segId, byte[] data, int speed) {
    }

    default void onDataChannelPiece(String peerId, String segId, long sn) {
    }

    default void onDataChannelDownloadError(String peerId, String segId, long sn) {
    }

    // ---- channel-first methods, called by DataChannel ----

    default void onDataChannelRequest(DataChannel dc, String segId, long sn, boolean urgent) {
        // Overriding a channel-first method replaces this forwarding, so the peer-id variant no
        // longer runs unless the override calls DataChannelMsgListener.super.
        onDataChannelRequest(dc.remotePeerId, segId, sn, urgent);
    }

    /**
     * @param speed the channel's download speed estimate in kB/s
     */
    default void onDataChannelResponse(DataChannel dc, long sn, String segId, byte[] data, int speed) {
        onDataChannelResponse(dc.remotePeerId, sn, segId, data, speed);
    }

    default void onDataChannelDownloadError(DataChannel dc, String segId, long sn) {
        onDataChannelDownloadError(dc.remotePeerId, segId, sn);
    }

    /**
     * This has no peer-id counterpart. Disconnect, piece data, abort and subscribe events reach
     * only implementers of the channel-first methods.
     */
    default void onDataChannelDisconnect(DataChannel dc) {
    }

    /**
     * One binary packet of the piece in flight arrived.
     *
     * @param packetsReceived packets of this piece received so far
     * @param last            whether this packet completes the piece
     */
    default void onDataChannelPieceData(DataChannel dc, long sn, String segId, ByteBuffer data, int packetsReceived, boolean last) {
    }

    default void onDataChannelPieceNotFound(DataChannel dc, String segId, long sn) {
        onDataChannelPieceNotFound(dc.remotePeerId, segId, sn);
    }

    /**
     * The header of a piece arrived; its packets follow.
     */
    default void onDataChannelPiece(DataChannel dc, PieceMessage msg) {
        // Only segId and sn of the message are passed on. Peer-id implementers see no other
        // PieceMessage field.
        onDataChannelPiece(dc.remotePeerId, msg.segId, msg.sn);
    }

    /**
     * @param size        bytes the peer acknowledged
     * @param uploadSpeed the upload speed estimate towards this peer in kB/s
     */
    default void onDataChannelPieceAck(DataChannel dc, String segId, long sn, long size, int uploadSpeed) {
        // uploadSpeed is dropped here, so a peer-id implementer never sees it.
        onDataChannelPieceAck(dc.remotePeerId, segId, sn, size);
    }

    default void onDataChannelHave(DataChannel dc, long sn, String segId) {
        onDataChannelHaveSN(dc.remotePeerId, sn, segId);
    }

    /**
     * Maps to onDataChannelLostSN, keeping the (sn, segId) argument order.
     */
    default void onDataChannelLost(DataChannel dc, long sn, String segId) {
        onDataChannelLostSN(dc.remotePeerId, sn, segId);
    }

    default void onDataChannelPieceAbort(DataChannel dc, long sn, String segId, String reason) {
    }

    default void onDataChannelSubscribeRequest(DataChannel dc) {
    }

    default void onDataChannelUnsubscribe(DataChannel dc, String reason) {
    }

    default void onDataChannelSubscribeAccept(DataChannel dc, int level) {
    }

    default void onDataChannelSubscribeReject(DataChannel dc, String reason) {
    }

    default void onDataChannelSubscribeLevel(DataChannel dc, int level) {
    }
}
