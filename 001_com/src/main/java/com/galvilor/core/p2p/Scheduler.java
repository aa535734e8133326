package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.piece.Piece;
import com.galvilor.core.segment.Segment;

import java.util.Map;

public interface Scheduler {

    long getP2pDownloaded();

    long getP2pUploaded();

    long getHttpDownloaded();

    void destroy();

    /**
     * Counters are in kilobytes. In BaseScheduler a decrement larger than the counter clamps it to
     * zero instead of going negative.
     */
    void decreP2pDownloadedBy(long kiloBytes);

    void decreP2pUploadedBy(long kiloBytes);

    void decreHttpDownloadedBy(long kiloBytes);

    int getPeersNum();

    void setShareOnly(boolean enabled);

    void handshakePeer(DataChannel channel);

    /**
     * Drops the channel's peer. By default this is notifyPeersChange of its id.
     */
    default void breakOffPeer(DataChannel channel) {
        notifyPeersChange(channel.remotePeerId);
    }

    /**
     * Drops the peer with this id, if known, and tells the listener that the peers changed.
     */
    void notifyPeersChange(String remotePeerId);

    void addPeer(DataChannel channel, JSONArray initialPieces);

    void loadSegment(Segment seg, Map<String, String> headers);

    Piece loadPiece(Piece seg, Map<String, String> headers);

    void setP2pListener(P2pStatisticsListener listener);
}
