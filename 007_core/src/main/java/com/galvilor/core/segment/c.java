package com.galvilor.core.segment;

import java.io.File;
import java.util.Collections;

/**
 * The segment cache of the 013 and 017 schedulers under the short names they call: a
 * SegmentCache whose listeners hear of each segment it no longer holds.
 */
public class c extends SegmentCache {

    /**
     * Told the SN of each segment the cache dropped.
     */
    public interface a_2 {
        void a(long sn);
    }

    private volatile a_2 snListener;
    private volatile b deleteListener;

    public c(int memoryLimit, long diskLimit, boolean diskEnabled, File dir) {
        super(memoryLimit, diskLimit, diskEnabled, dir);
    }

    public void a(a_2 listener) {
        snListener = listener;
    }

    public void a(b listener) {
        deleteListener = listener;
    }

    public boolean a(String segId) {
        return contains(segId);
    }

    public Segment b(String segId) {
        return get(segId);
    }

    public void a(String segId, Segment segment) {
        put(segId, segment);
    }

    /**
     * Empties the cache; listeners hear nothing of it.
     */
    public void a() {
        snListener = null;
        deleteListener = null;
        clear();
    }

    @Override
    void dropped(String segId) {
        a_2 sns = snListener;
        if (sns != null) {
            sns.a(Long.parseLong(segId.substring(segId.lastIndexOf('-') + 1)));
        }
        b ids = deleteListener;
        if (ids != null) {
            ids.onDelete(Collections.singletonList(segId));
        }
    }
}
