/*
 * When the segment cache evicts an entry during live playback, drops that sequence number from the
 * scheduler's held set, request counts and id map.
 */
package com.galvilor.core.p2p;

import com.galvilor.core.segment.ObservableSegmentCache;

class SegmentCacheListener implements ObservableSegmentCache.SegmentCacheListener {

    final Scheduler scheduler;

    SegmentCacheListener(Scheduler scheduler) { this.scheduler = scheduler; }

    @Override
    public void onEntryRemoved(long sn) {
        if (scheduler.isLive) { // 直播才响应缓存调整事件
            scheduler.haveSNs.remove(sn);
            scheduler.requestCounts.remove(sn);
            scheduler.snToSegId.remove(sn);
        }
    }

}
