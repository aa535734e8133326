package com.galvilor.core.segment;

import java.io.File;

/**
 * The segment cache of 011's Scheduler under the short names it calls.
 */
public class c extends SegmentCache {

    public c(int maxMemoryCache, long maxDiskCache, boolean useDisk, File diskCacheDir) {
        super(maxMemoryCache, maxDiskCache, useDisk, diskCacheDir);
    }

    public boolean a(String segId) {
        return hasSegment(segId);
    }

    public Segment b(String segId) {
        return getSegment(segId);
    }

    public void a(String segId, Segment segment) {
        putSegment(segId, segment);
    }

    public void a() {
        clear();
    }
}
