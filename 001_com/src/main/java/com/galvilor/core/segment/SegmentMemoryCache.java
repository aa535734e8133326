/*
 * Memory LRU of segments that reports removals to its SegmentManager. The observer hears every
 * removal, while notifyMemorySegmentRemoved hears only removals with no replacing value, that is,
 * evictions and explicit removes.
 */
package com.galvilor.core.segment;

import android.util.LruCache;

import com.orhanobut.logger.Logger;

class SegmentMemoryCache extends LruCache<String, Segment> {

    final SegmentManager manager;

    SegmentMemoryCache(SegmentManager manager,int maxSize) {
        super(maxSize);
        this.manager = manager;
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Segment oldValue, Segment newValue) {
        Logger.d("memoryCache removed segId " + key);
        if (manager.observer != null) {
            manager.observer.onMemorySegmentRemoved(oldValue.getSN());
        }
        // A replaced entry has not left the cache.
        if (newValue == null) {
            manager.notifyMemorySegmentRemoved(oldValue.getSN());
        }
    }
}
