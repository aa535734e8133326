/*
 * Piece-traffic callbacks keyed by remote peer id. DataChannel raises all but
 * onDataChannelRequest; onDataChannelResponse receives a payload only when its assembled length
 * matches the announced size.
 */
package com.galvilor.core.p2p;

/**
 * 数据通道收发通知
 *
 */
public interface DataChannelMsgListener {

    void onDataChannelRequest(String peerId, String segId, long sn, boolean isImmediate);

    void onDataChannelHaveSN(String peerId, long sn);

    void onDataChannelLostSN(String peerId, long sn);

    void onDataChannelPieceAck(String peerId, String segId, long sn, long size);

    void onDataChannelPieceNotFound(String peerId, String segId, long sn);

    void onDataChannelResponse(String peerId, int level, long sn, String segId, byte[] payload);

    void onDataChannelPiece(String peerId, String segId, long sn);

    void onDataChannelDownloadError(String peerId, String segId, long sn);

}
