package com.galvilor.core.segment;

import android.util.LruCache;

import com.galvilor.core.utils.libcore.io.DiskLruCache;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * The schedulers' segment cache, keyed by segId ("level-sn"), under the short names they call:
 * a memory LRU weighted by buffer bytes, backed when enabled by a disk LRU that keeps each
 * Segment serialized. Its listeners hear of each segment it no longer holds at all: one the
 * memory evicts when there is no disk level, or one the disk evicts.
 */
public class c {

    /**
     * Told the SN of each segment the cache dropped.
     */
    public interface a_2 {
        void a(long sn);
    }

    private final LruCache<String, Segment> memoryCache;
    private DiskLruCache diskCache;
    private volatile a_2 snListener;
    private volatile b deleteListener;

    /**
     * @param memoryLimit bytes the memory level holds
     * @param diskLimit   bytes the disk level holds
     * @param diskEnabled whether there is a disk level, in dir
     */
    public c(int memoryLimit, long diskLimit, boolean diskEnabled, File dir) {
        memoryCache = new LruCache<String, Segment>(memoryLimit) {
            @Override
            protected int sizeOf(String key, Segment value) {
                return value.getBuffer() == null ? 0 : value.getBuffer().length;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Segment oldValue, Segment newValue) {
                if (evicted && diskCache == null) {
                    dropped(key);
                }
            }
        };
        if (diskEnabled && dir != null && diskLimit > 0) {
            try {
                diskCache = DiskLruCache.open(dir, 1, 1, diskLimit);
                diskCache.setListener(key -> {
                    memoryCache.remove(key);
                    dropped(key);
                });
            } catch (IOException e) {
                Logger.e("disk cache not opened: %s", e.getMessage());
            }
        }
    }

    /**
     * Sets the listener that hears dropped SNs.
     */
    public void a(a_2 listener) {
        snListener = listener;
    }

    /**
     * Sets the listener that hears dropped segIds.
     */
    public void a(b listener) {
        deleteListener = listener;
    }

    /**
     * Whether the segment is cached in memory or on disk.
     */
    public boolean a(String segId) {
        if (memoryCache.get(segId) != null) {
            return true;
        }
        DiskLruCache disk = diskCache;
        if (disk == null || disk.isClosed()) {
            return false;
        }
        try {
            return disk.get(segId) != null;
        } catch (IOException | IllegalStateException e) {
            return false;
        }
    }

    /**
     * The cached segment, or null. A disk hit is read back into memory.
     */
    public Segment b(String segId) {
        Segment segment = memoryCache.get(segId);
        DiskLruCache disk = diskCache;
        if (segment != null || disk == null || disk.isClosed()) {
            return segment;
        }
        try {
            DiskLruCache.Snapshot snapshot = disk.get(segId);
            if (snapshot == null) {
                return null;
            }
            try (InputStream in = snapshot.getInputStream(0); ObjectInputStream ois = new ObjectInputStream(in)) {
                segment = (Segment) ois.readObject();
            }
            memoryCache.put(segId, segment);
            return segment;
        } catch (IOException | ClassNotFoundException | IllegalStateException e) {
            Logger.e("disk cache read %s failed: %s", segId, e.getMessage());
            return null;
        }
    }

    /**
     * Caches the segment in memory and, with a disk level, on disk.
     */
    public void a(String segId, Segment segment) {
        DiskLruCache disk = diskCache;
        if (disk != null && !disk.isClosed()) {
            try {
                DiskLruCache.Editor editor = disk.edit(segId);
                if (editor != null) {
                    try (OutputStream out = editor.newOutputStream(0);
                         ObjectOutputStream oos = new ObjectOutputStream(out)) {
                        oos.writeObject(segment);
                    }
                    editor.commit();
                }
            } catch (IOException | IllegalStateException e) {
                Logger.e("disk cache write %s failed: %s", segId, e.getMessage());
            }
        }
        memoryCache.put(segId, segment);
    }

    /**
     * Empties the cache and deletes the disk level; listeners hear nothing of it.
     */
    public void a() {
        DiskLruCache disk = diskCache;
        diskCache = null;
        snListener = null;
        deleteListener = null;
        memoryCache.evictAll();
        if (disk != null) {
            try {
                disk.delete();
            } catch (IOException e) {
                Logger.e("disk cache delete failed: %s", e.getMessage());
            }
        }
    }

    private void dropped(String segId) {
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
