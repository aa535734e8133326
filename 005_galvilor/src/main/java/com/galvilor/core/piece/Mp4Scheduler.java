package com.galvilor.core.piece;

import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;

import java.util.ArrayList;

/**
 * The piece scheduler of a progressive MP4 stream, handed out by TrackerClient for media type
 * "mp4", and of a file download (media type "file"). It loads the pieces the player or the
 * download reads, from peers that have them or over HTTP.
 */
public class Mp4Scheduler extends PieceScheduler {

    public Mp4Scheduler(P2pConfig config, P2pStatisticsListener listener) {
        super(config, listener);
    }

    /**
     * Tells the listener of the current peers on the main thread. PieceScheduler calls it once
     * from its constructor; AbstractScheduler tells of later changes itself.
     */
    @Override
    protected void notifyPeersChanged() {
        final ArrayList<String> peerIds = peers.getPeerIds();
        final P2pStatisticsListener listener = p2pListener;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPeers(peerIds);
                }
            });
        }
    }

    /**
     * Forgets which pieces this peer and its peers hold; the piece cache itself is cleared by
     * destroy.
     */
    @Override
    protected void clearCache() {
        pieceIdBySN.clear();
        peerIdBySN.clear();
        refCounts.clear();
        blacklist.clear();
    }
}
