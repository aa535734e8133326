package com.galvilor.core.segment;

import java.io.File;
import java.util.Collections;

/**
 * The segment cache of the schedulers that keep their SN bookkeeping in step with it: a
 * SegmentCache whose listeners hear of each segment it no longer holds.
 */
public class ObservableSegmentCache extends SegmentCache {

    /**
     * Told the SN of each segment the cache dropped.
     */
    public interface SegmentCacheListener {
        void onEntryRemoved(long sn);
    }

    /**
     * Listeners are set on one thread and called on another, hence volatile.
     */
    private volatile SegmentCacheListener snListener;
    private volatile SegmentDeleteListener deleteListener;

    public ObservableSegmentCache(int memoryLimit, long diskLimit, boolean diskEnabled, File dir) {
        super(memoryLimit, diskLimit, diskEnabled, dir);
    }

    public void setSegmentCacheListener(SegmentCacheListener listener) {
        snListener = listener;
    }

    public void setDeleteListener(SegmentDeleteListener listener) {
        deleteListener = listener;
    }

    /**
     * Empties the cache; listeners hear nothing of it.
     */
    public void clearSilently() {
        // The listeners are cleared before clear, so the drops clear causes reach no one.
        snListener = null;
        deleteListener = null;
        clear();
    }

    @Override
    void dropped(String segId) {
        // Read into a local once, so the null check and the call see the same listener.
        SegmentCacheListener sns = snListener;
        if (sns != null) {
            // The SN is what follows the last '-': "0-17" gives 17; a non-numeric tail throws
            // NumberFormatException.
            sns.onEntryRemoved(Long.parseLong(segId.substring(segId.lastIndexOf('-') + 1)));
        }
        SegmentDeleteListener ids = deleteListener;
        if (ids != null) {
            ids.onDelete(Collections.singletonList(segId));
        }
    }
}
