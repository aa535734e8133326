/*
 * Keeps the IdScheduler in step when the SegmentManager drops a segment: the id leaves the
 * bitfield and the peer counts, and each connected peer hears LOST.
 */
package com.galvilor.core.abs;

import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.segment.SegmentManager;

/**
 * When a segment leaves the cache, the scheduler forgets it and tells the peers.
 */
class SegmentEventHandler implements SegmentManager.EventListener {

    private final IdScheduler scheduler;

    SegmentEventHandler(IdScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onSegmentRemoved(long sn, String segId) {
        // Set.remove is false for an id not in the bitfield, such as a repeated removal, so peers
        // hear LOST at most once per held id.
        if (!scheduler.bitField.remove(segId)) {
            return;
        }
        scheduler.segmentPeerCounts.remove(segId);
        for (DataChannel dc : scheduler.peerManager.getPeers()) {
            if (dc.connected) {
                dc.sendMsgLost(sn, segId);
            }
        }
    }
}
