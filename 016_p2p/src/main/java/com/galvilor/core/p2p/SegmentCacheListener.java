package com.galvilor.core.p2p;

import com.galvilor.core.segment.SegmentCache;

/**
 * Keeps the scheduler's sn bookkeeping in step with its cache: a live stream forgets the segments
 * dropped from memory, a VOD stream the ones evicted from disk, and tells its peers they are lost.
 */
class SegmentCacheListener implements SegmentCache.SegmentRemovalListener {

    final Scheduler scheduler;

    SegmentCacheListener(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onSegmentRemoved(long sn) {
        if (scheduler.isLive) {
            forget(sn);
        }
    }

    @Override
    public void onSegmentEvicted(long sn) {
        if (!scheduler.isLive) {
            forget(sn);
            for (DataChannel dc : scheduler.peerManager.getAllDataChannels()) {
                if (dc.connected) {
                    dc.sendMsgLost(sn);
                }
            }
        }
    }

    private void forget(long sn) {
        scheduler.cachedSNs.remove(sn);
        scheduler.requestCounts.remove(sn);
        scheduler.snToSegId.remove(sn);
    }
}
