/*
 * Keeps the Scheduler's per-SN maps (haveSNs, requestCounts, snToSegId) in step with what the
 * segment cache still holds. A live Scheduler reacts to memory-cache evictions, and a VOD one to
 * disk-cache evictions, which it also announces as lost to every connected peer.
 */
package com.galvilor.core.p2p;

import com.galvilor.core.segment.SegmentCache;

class CacheEvictionListener implements SegmentCache.EvictionListener {
    final Scheduler scheduler;

    CacheEvictionListener(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onMemoryCacheEvicted(long sn) {
        // Live mode runs with the disk cache disabled, so a memory eviction means the segment is
        // gone from this node.
        if (scheduler.live) {
            scheduler.haveSNs.remove(sn);
            scheduler.requestCounts.remove(sn);
            scheduler.snToSegId.remove(sn);
        }
    }

    @Override
    public void onDiskCacheEvicted(long sn) {
        if (!scheduler.live) {
            scheduler.haveSNs.remove(sn);
            scheduler.requestCounts.remove(sn);
            scheduler.snToSegId.remove(sn);

            // 通知peers过期的sn
            for (DataChannel peer : scheduler.peers.values()) {
                if (peer.connected) {
                    peer.sendMsgLost(sn);
                }
            }
        }
    }
}
