/*
 * LRU whose limit is total buffer bytes, not an entry count, because sizeOf weighs each segment by
 * its buffer length; a segment's buffer must be set before it is put.
 */
package com.galvilor.core.segment;

import android.util.LruCache;

class SegmentMemoryCache extends LruCache<String, Segment> {

    SegmentMemoryCache(SegmentCache segmentCache, int maxMemoryCacheCount) {
        super(maxMemoryCacheCount);
    }

    @Override
    protected int sizeOf(String key, Segment segment) {
        return segment.getBuffer().length;
    }
}
