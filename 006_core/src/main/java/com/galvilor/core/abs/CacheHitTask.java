package com.galvilor.core.abs;

import com.galvilor.core.download.GuardedObject;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.segment.SegmentManager;

/**
 * Serves a load from the cache: copies the cached data into the requested segment and wakes
 * the loader. If the segment left the cache meanwhile, the loader gets it without data.
 */
class CacheHitTask implements Runnable {

    private final IdScheduler scheduler;
    private final SegmentBase segment;

    CacheHitTask(IdScheduler scheduler, SegmentBase segment) {
        this.scheduler = scheduler;
        this.segment = segment;
    }

    @Override
    public void run() {
        SegmentManager manager = scheduler.segmentManager;
        // With no segment manager there is no lookup, and the loader gets the segment without
        // data.
        SegmentBase cached = manager != null ? manager.getSegment(segment.getSegId()) : null;
        if (cached != null && cached.getBuffer() != null) {
            segment.setBuffer(cached.getBuffer());
            segment.setContentType(cached.getContentType());
        }
        // Fired on a hit and a miss alike, so the loader waiting on this id is always woken.
        GuardedObject.fireEvent(segment.getSegId(), segment);
    }
}
