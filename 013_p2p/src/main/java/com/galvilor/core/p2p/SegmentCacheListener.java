package com.galvilor.core.p2p;

class SegmentCacheListener implements com.galvilor.core.segment.c.a_2 {

    final Scheduler scheduler;

    SegmentCacheListener(Scheduler scheduler) { this.scheduler = scheduler; }

    @Override
    public void a(long sn) {
        if (scheduler.isLive) { // 直播才响应缓存调整事件
            scheduler.haveSNs.remove(sn);
            scheduler.requestCounts.remove(sn);
            scheduler.snToSegId.remove(sn);
        }
    }

}
