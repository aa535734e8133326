package com.galvilor.core.segment;

import android.util.LruCache;

/**
 * The memory part of a SegmentCache, bounded by the bytes of its segments. Without a disk cache a
 * segment it drops is gone, and the cache's listener hears of it; with one, the disk's evictions
 * are what the listener hears.
 */
class SegmentLruCache extends LruCache<String, Segment> {

    private final SegmentCache owner;

    SegmentLruCache(SegmentCache owner, int maxBytes) {
        super(maxBytes);
        this.owner = owner;
    }

    @Override
    protected int sizeOf(String key, Segment value) {
        byte[] buffer = value.getBuffer();
        // Every entry counts at least 1, so a segment without data still takes room. A 60 KB
        // buffer counts 61440.
        return buffer == null ? 1 : Math.max(1, buffer.length);
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Segment oldValue, Segment newValue) {
        // Only evictions reach the listener. Explicit removal and replacement by put do not. With
        // a disk cache the disk reports instead.
        if (evicted && !owner.diskCacheEnabled && owner.listener != null) {
            owner.listener.onEntryRemoved(oldValue.getSN());
        }
    }
}
