/*
 * Mirrors segment-cache removals into the scheduler's shared bookkeeping. Live mode clears an sn
 * when it is removed; non-live mode clears it when it is evicted and also tells each connected
 * peer it is lost.
 */
package com.galvilor.core.p2p;

import com.galvilor.core.segment.SegmentCache;

class CacheEventListener implements SegmentCache.SegmentRemovalListener {
    @Override
    public void onSegmentRemoved(long sn) {
        if (scheduler.isLive) {
            scheduler.haveSNs.remove(sn);
            scheduler.pendingRequestCounts.remove(sn);
            scheduler.pieceSegIds.remove(sn);
        }
    }

    @Override
    public void onSegmentEvicted(long sn) {
        if (!scheduler.isLive) {
            scheduler.haveSNs.remove(sn);
            scheduler.pendingRequestCounts.remove(sn);
            scheduler.pieceSegIds.remove(sn);
            // A peer running this same code handles the lost message in onDataChannelLostSN and
            // drops the sn from its bitfield.
            for (DataChannel dc : scheduler.peers.values()) {
                if (dc.connected) {
                    dc.sendMsgLost(sn);
                }
            }
        }
    }

    CacheEventListener(Scheduler owner) {
        scheduler = owner;
    }

    final Scheduler scheduler;
}
