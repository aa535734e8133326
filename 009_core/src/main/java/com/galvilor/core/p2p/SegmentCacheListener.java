package com.galvilor.core.p2p;

import com.galvilor.core.segment.SegmentCache;

/**
 * Keeps the scheduler's sn bookkeeping in step with its cache: a segment the cache no longer
 * holds is no longer announced, and for VOD the peers are told it is lost.
 */
class SegmentCacheListener implements SegmentCache.SegmentCacheListener {

    final Scheduler scheduler;

    SegmentCacheListener(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onEntryAdded(long sn) {
    }

    @Override
    public void onEntryRemoved(long sn) {
        // Every map keyed by sn is cleared, so a gone segment is neither announced nor counted as
        // requested.
        scheduler.haveSNs.remove(sn);
        scheduler.pendingRequestCounts.remove(sn);
        scheduler.snToSegId.remove(sn);
        // Only VOD sends LOST, and only to connected peers.
        if (!scheduler.isLive) {
            for (DataChannel peer : scheduler.peers.values()) {
                if (peer.connected) {
                    peer.sendMsgLost(sn);
                }
            }
        }
    }
}
