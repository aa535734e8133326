/*
 * Declares the scheduler contract, generic in the key type T used for channels: traffic counters
 * that can be read and reduced, peer management from handshake through add and break-off, and
 * loading a segment or piece with request headers. AbstractScheduler supplies all but the
 * handshake, loading and sequential methods.
 */
package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.piece.Piece;
import com.galvilor.core.segment.SegmentBase;

import java.util.List;
import java.util.Map;

public interface Scheduler<T> {

    long getP2pDownloaded();

    long getP2pUploaded();

    long getHttpDownloaded();

    void destroy();

    void decreP2pDownloadedBy(long bytes);

    void decreP2pUploadedBy(long bytes);

    void decreHttpDownloadedBy(long bytes);

    int getPeersNum();

    List<DataChannel> getPeers();

    void requestPeers();

    void setShareOnly(boolean shareOnly);

    void handshakePeer(final DataChannel<T> channel);

    void breakOffPeer(final DataChannel<T> channel);

    void addPeer(final DataChannel<T> channel, final JSONArray bitField);

    SegmentBase loadSegment(final SegmentBase segment, final Map<String, String> headers);

    Piece loadPiece(Piece piece, Map<String, String> headers);

    void setP2pListener(P2pStatisticsListener p2pListener);

    boolean isSequential();


}
