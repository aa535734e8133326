/*
 * Handles segment eviction by clearing the sequence number from the scheduler's blacklist,
 * refCounts and snToSegId maps, then notifying peers.
 */
package com.galvilor.core.hls;

import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.segment.SegmentManager;

/**
 * When a segment leaves the cache, the scheduler forgets it and tells the peers.
 */
class SegmentEventListener implements SegmentManager.EventListener {

    private final HlsScheduler scheduler;

    SegmentEventListener(HlsScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onSegmentRemoved(long sn, String segId) {
        // Sequence numbers missing from the blacklist are ignored completely: no map is touched
        // and no peer is told.
        if (!scheduler.blacklist.contains(sn)) {
            return;
        }
        scheduler.blacklist.remove(sn);
        scheduler.refCounts.remove(sn);
        scheduler.snToSegId.remove(sn);
        for (DataChannel dc : scheduler.peers.getChannels()) {
            // Only channels that are currently connected receive the lost message; the others are
            // skipped.
            if (dc.connected) {
                dc.sendMsgLost(sn, segId);
            }
        }
    }
}
