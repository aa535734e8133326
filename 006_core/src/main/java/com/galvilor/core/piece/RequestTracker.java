package com.galvilor.core.piece;

import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.KeyedListMap;

/**
 * Two roles around the piece schedulers. Told by the PieceManager that a piece left the cache, it
 * makes the scheduler forget the piece and tells the connected peers it is lost. Statically, it
 * keeps the pieces requested from a peer in wait-for-peer start: a piece asked for before any
 * peer was picked is an initial request, then it holds the peer asked.
 */
class RequestTracker implements PieceManager.Observer {

    /** Per sn, the peers asked for it; an empty key while none was picked yet. */
    static final KeyedListMap<Long> requests = new KeyedListMap<>();

    private final PieceScheduler scheduler;

    RequestTracker(PieceScheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * The map is static and shared by every PieceScheduler in the process. An empty key marks a
     * request made before any peer was picked.
     */
    static void markRequesting(long sn) {
        requests.putEmptyKey(sn);
    }

    static boolean isRequesting(long sn) {
        return requests.containsKey(sn);
    }

    static boolean isInitialRequest(long sn) {
        return requests.hasEmptyKey(sn);
    }

    static void setRequestingPeer(long sn, String peerId) {
        // Peers accumulate per sn, and getRequestingPeer returns the first one added.
        requests.addValue(sn, peerId);
    }

    /**
     * The first peer asked for sn, or null.
     */
    static String getRequestingPeer(long sn) {
        return requests.getFirstValue(sn);
    }

    static void clearRequesting(long sn) {
        requests.removeKey(sn);
    }

    @Override
    public void onDiskPieceRemoved(long sn, String pieceId) {
        // Pieces not held locally are skipped, so peers never hear LOST for a piece this node did
        // not have.
        if (!scheduler.localSns.remove(sn)) {
            return;
        }
        // The piece is forgotten locally before the peers are told.
        scheduler.snPeerIndex.remove(sn);
        scheduler.snToPieceId.remove(sn);
        for (DataChannel dc : scheduler.channelRegistry.getPeers()) {
            // Only connected channels hear LOST.
            if (dc.connected) {
                dc.sendMsgLost(sn, pieceId);
            }
        }
    }
}
