package com.galvilor.core.piece;

import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;

import java.util.ArrayList;

/**
 * The piece scheduler of a progressive MP4 stream, handed out by TrackerClient for media type
 * "mp4", and of a file download (media type "file"). It loads the pieces the player or the
 * download reads, from peers that have them or over HTTP. It compiles against both
 * PieceSchedulers (on AbstractScheduler and on P2pScheduler), so it reads only names both have.
 */
public class Mp4Scheduler extends PieceScheduler {

    /**
     * The scheduler is built by TrackerClient for media types "mp4" and "file" alike.
     */
    public Mp4Scheduler(P2pConfig config, P2pStatisticsListener listener) {
        super(config, listener);
    }

    /**
     * Tells the listener of the current peers on the main thread. PieceScheduler calls it once
     * from its constructor; AbstractScheduler tells of later changes itself.
     */
    @Override
    protected void notifyPeersChanged() {
        // The ids are gathered now, on the calling thread, so the posted task reports this
        // snapshot and not peers that change before it runs.
        final ArrayList<String> peerIds = new ArrayList<>();
        for (DataChannel channel : getPeers()) {
            peerIds.add(channel.remotePeerId);
        }
        // Read once into a local so that the posted task calls the listener set now, even if the
        // field changes or becomes null before it runs.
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
     * Called by the destroy of the PieceScheduler on AbstractScheduler. Nothing to forget: the
     * scheduler is dropped after destroy.
     */
    protected void clearCache() {
    }

    /**
     * Called by the constructor of the PieceScheduler on P2pScheduler, as the other calls
     * notifyPeersChanged.
     */
    protected void init() {
        notifyPeersChanged();
    }

    /**
     * Called by the destroy of the PieceScheduler on P2pScheduler, as the other calls clearCache.
     */
    protected void release() {
        clearCache();
    }
}
