package com.galvilor.core.segment;

import android.util.LruCache;

import com.galvilor.core.utils.UtilFunc;
import com.galvilor.core.utils.libcore.io.DiskLruCache;
import com.galvilor.core.utils.libcore.io.DiskLruCacheListener;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Segments keyed by segId ("level-sn"): a memory LRU in front of an optional disk LRU that starts
 * empty. The listener hears the sn of each segment the memory LRU drops and of each one the disk
 * LRU evicts. The schedulers of 010, 015 and 016 call it under their own names, so the operations
 * and the listener have more than one.
 */
public class SegmentCache implements DiskLruCacheListener {

    /**
     * As the 010 and 016 schedulers name it.
     */
    public interface SegmentRemovalListener {
        /**
         * Dropped from memory; gone unless the disk holds it.
         */
        void onSegmentRemoved(long sn);

        /**
         * Evicted from disk.
         */
        void onSegmentEvicted(long sn);
    }

    /**
     * As the 015 scheduler names it.
     */
    public interface EvictionListener {
        void onMemoryCacheEvicted(long sn);

        void onDiskCacheEvicted(long sn);
    }

    private final LruCache<String, Segment> memoryCache;
    private DiskLruCache diskCache;
    private volatile SegmentRemovalListener listener;

    /**
     * @param memoryLimit  most segments in memory if countLimited, else most bytes
     * @param countLimited whether memoryLimit counts segments rather than bytes
     * @param maxDiskBytes size limit of the disk cache
     * @param diskEnabled  false keeps segments in memory only
     * @param dir          directory of the disk cache
     */
    public SegmentCache(int memoryLimit, final boolean countLimited, long maxDiskBytes, boolean diskEnabled, File dir) {
        memoryCache = new LruCache<String, Segment>(memoryLimit) {
            @Override
            protected int sizeOf(String key, Segment value) {
                // In byte mode an entry weighs at least 1, so an empty buffer still takes room and
                // the limit also bounds the count.
                return countLimited ? 1 : Math.max(1, value.getBufLength());
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Segment oldValue, Segment newValue) {
                // The volatile field is read once, because a setter on another thread may swap it
                // between the check and the call.
                SegmentRemovalListener l = listener;
                // Only evictions reach the listener, not replacing a key. evictAll in release
                // counts as eviction, so release reports every segment in memory.
                if (evicted && l != null) {
                    l.onSegmentRemoved(oldValue.getSN());
                }
            }
        };
        // If there is no directory, no positive limit, or the open fails, diskCache stays null and
        // the cache works from memory alone.
        if (diskEnabled && dir != null && maxDiskBytes > 0) {
            try {
                // One value per key: index 0 holds the serialized Segment.
                diskCache = DiskLruCache.open(dir, 1, 1, maxDiskBytes);
                diskCache.setListener(this);
            } catch (IOException e) {
                Logger.e("open disk cache failed: " + e.getMessage());
            }
        }
    }

    public void setRemovalListener(SegmentRemovalListener listener) {
        this.listener = listener;
    }

    /**
     * The same as setRemovalListener, under another caller's name.
     */
    public void setListener(SegmentRemovalListener listener) {
        this.listener = listener;
    }

    /**
     * Only one listener is held, so this replaces whatever either other setter installed.
     */
    public void setEvictionListener(final EvictionListener listener) {
        this.listener = new SegmentRemovalListener() {
            @Override
            public void onSegmentRemoved(long sn) {
                listener.onMemoryCacheEvicted(sn);
            }

            @Override
            public void onSegmentEvicted(long sn) {
                listener.onDiskCacheEvicted(sn);
            }
        };
    }

    public boolean containsSegment(String segId) {
        // A memory hit also moves the entry to the front of the LRU.
        if (memoryCache.get(segId) != null) {
            return true;
        }
        DiskLruCache disk = diskCache;
        // A closed disk cache, as release leaves it, counts as holding nothing.
        if (disk == null || disk.isClosed()) {
            return false;
        }
        try {
            return disk.get(segId) != null;
        } catch (IOException | IllegalStateException e) {
            return false;
        }
    }

    public boolean contains(String segId) {
        return containsSegment(segId);
    }

    /**
     * From memory, else from disk (then kept in memory again); null if neither has it.
     */
    public Segment getSegment(String segId) {
        Segment segment = memoryCache.get(segId);
        DiskLruCache disk = diskCache;
        if (segment != null || disk == null || disk.isClosed()) {
            return segment;
        }
        InputStream in = null;
        try {
            DiskLruCache.Snapshot snapshot = disk.get(segId);
            if (snapshot == null) {
                return null;
            }
            in = snapshot.getInputStream(0);
            segment = (Segment) new ObjectInputStream(in).readObject();
            // The entry is put back in memory so the next read skips deserializing. This can evict
            // other entries and notify the listener.
            memoryCache.put(segId, segment);
        } catch (IOException | ClassNotFoundException | IllegalStateException e) {
            Logger.e("read disk cache failed: " + e.getMessage());
        } finally {
            UtilFunc.closeQuietly(in);
        }
        return segment;
    }

    public Segment get(String segId) {
        return getSegment(segId);
    }

    public void putSegment(String segId, Segment segment) {
        // Memory always takes the segment, even when the disk write below is skipped or fails.
        memoryCache.put(segId, segment);
        DiskLruCache disk = diskCache;
        if (disk == null || disk.isClosed()) {
            return;
        }
        try {
            DiskLruCache.Editor editor = disk.edit(segId);
            // edit returns null while another edit of this key is open; the disk write is then
            // skipped.
            if (editor != null) {
                ObjectOutputStream out = new ObjectOutputStream(editor.newOutputStream(0));
                try {
                    out.writeObject(segment);
                } finally {
                    // The stream is closed before commit so the serialized bytes are flushed to
                    // the entry's file.
                    out.close();
                }
                editor.commit();
            }
        } catch (IOException | IllegalStateException e) {
            Logger.e("write disk cache failed: " + e.getMessage());
        }
    }

    public void put(String segId, Segment segment) {
        putSegment(segId, segment);
    }

    /**
     * Empties memory and deletes the disk cache; the cache holds nothing afterwards.
     */
    public void release() {
        memoryCache.evictAll();
        DiskLruCache disk = diskCache;
        if (disk != null) {
            try {
                // delete closes the cache and removes its files. diskCache stays set but closed,
                // so later puts and gets use memory only.
                disk.delete();
            } catch (IOException e) {
                Logger.e("delete disk cache failed: " + e.getMessage());
            }
        }
    }

    public void clear() {
        release();
    }

    /**
     * The disk LRU evicted this key.
     */
    @Override
    public void onEntryRemoved(String key) {
        SegmentRemovalListener l = listener;
        if (l != null) {
            l.onSegmentEvicted(new Segment(key).getSN());
        }
    }
}
