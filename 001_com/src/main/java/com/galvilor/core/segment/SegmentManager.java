/*
 * Caches segments by id in a memory LRU and, when the disk limit is nonzero, in a DiskLruCache
 * that stores each segment serialized whole under a key derived from its id. Reads try memory
 * first and then disk, copying disk hits into memory; writes go to both. Removals arrive from
 * SegmentMemoryCache and, through onEntryRemoved, from the disk cache. diskKeySNs turns disk keys
 * back into SNs so that both kinds of removal can be passed to the Observer and the Listener.
 */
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
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SegmentManager implements DiskLruCacheListener {

    /**
     * Hears every removal from either cache, including memory entries that were replaced by a new
     * value for the same id.
     */
    public interface Observer {
        void onMemorySegmentRemoved(long sn);
        void onDiskSegmentRemoved(long sn);
    }

    /**
     * Told by SN when a segment is cached and when it leaves the cache for good: from disk, or
     * from memory when no disk cache stands behind it.
     */
    public interface Listener {
        void onSegmentCached(long sn);
        void onSegmentEvicted(long sn);
    }

    /**
     * SegmentMemoryCache does not override sizeOf, so the limit counts segments rather than bytes.
     */
    private LruCache<String, Segment> memoryCache;
    private volatile DiskLruCache diskCache;
    /**
     * Even when this is true, diskCache is null if opening failed and closed after
     * removeAllSegments, which is why every disk path also checks both.
     */
    private boolean diskCacheEnabled;
    /**
     * Disk key to the SN of the segment stored under it, so that an eviction can be reported.
     */
    private final Map<String, Long> diskKeySNs = new ConcurrentHashMap<>();

    Observer observer;
    public void setObserver(Observer observer) {
        this.observer = observer;
    }

    volatile Listener listener;
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Both limits at 0 are rejected here. A memory limit of 0 alone passes this check, but
     * Android's LruCache rejects a maxSize of 0 or less.
     */
    public SegmentManager(int memoryCacheLimit, long diskCacheLimit, File diskCacheDir) {
        if (memoryCacheLimit == 0 && diskCacheLimit == 0) {
            throw new IllegalStateException("Disable memoryCache and diskCache at the same time!");
        }
        diskCacheEnabled = diskCacheLimit != 0;
        initMemoryCache(memoryCacheLimit);
        if (diskCacheEnabled) {
            initDiskLruCache(diskCacheLimit, diskCacheDir);
        }
    }

    public Segment getSegment(String segId) {
        String encSegId = Segment.getKeyForDiskCache(segId);
        // With no usable disk cache, the else branch answers from memory alone.
        if (diskCacheEnabled && diskCache != null && !diskCache.isClosed()) {
            Segment segment = memoryCache.get(segId);
            if (segment == null) {
                // read from diskCache
                Logger.d("getSegment " + segId + " from diskCache");
                ObjectInputStream ois = null;
                InputStream inputStream = null;
                try {
                    DiskLruCache.Snapshot snapshot = diskCache.get(encSegId);
                    // No entry on disk counts as a miss, as does a read or deserialization
                    // failure, since segment is still null afterwards.
                    if (snapshot == null) {
                        return null;
                    }
                    // Index 0 is the only value of each entry, because the cache is opened with
                    // one value per key.
                    inputStream = snapshot.getInputStream(0);

                    ois = new ObjectInputStream(inputStream);
                    segment = (Segment)ois.readObject();
                    if (segment == null) {
                        return null;
                    }
                    memoryCache.put(segId, segment);                // load from diskCache
                } catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    UtilFunc.closeQuietly(ois);
                    UtilFunc.closeQuietly(inputStream);
                }

                if (segment == null) {
                    return null;
                }
                // make sure segid is correct
                if (!segment.getSegId().equals(segId)) {
                    Logger.e("diskCache segId " + segment.getSegId() + " not match " + segId);
                    return null;
                }
            }
            return segment;
        } else {
            Logger.d("getSegment " + segId + " from memoryCache");
            return memoryCache.get(segId);
        }
    }

    public boolean containsSegment(String segId) {
        String encSegId = Segment.getKeyForDiskCache(segId);
        boolean inDiskCache = false;
        if (diskCacheEnabled && diskCache != null && !diskCache.isClosed()) {
            try {
                // A disk hit alone answers true, even when memory has already evicted the segment.
                inDiskCache = diskCache.get(encSegId) != null;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // memoryCache.get also moves a present entry to the most recently used position.
            return inDiskCache || memoryCache.get(segId) != null;
        } else {
            return memoryCache.get(segId) != null;
        }
    }

    public void putSegment(String segId, Segment segment) {
        // A segment with an empty buffer is not cached anywhere and not reported to the listener.
        if (segment.getBufLength() == 0) {
            return;
        }
        Logger.d("memoryCache put segId " + segId);
        // Putting an existing id replaces the entry; SegmentMemoryCache then tells only the
        // observer, not the listener.
        memoryCache.put(segId, segment);

        if (diskCacheEnabled && diskCache != null && !diskCache.isClosed()) {
            ObjectOutputStream oos = null;
            OutputStream os = null;
            String encSegId = Segment.getKeyForDiskCache(segId);
            try {
                DiskLruCache.Editor editor = diskCache.edit(encSegId);
                
                // A null editor skips the disk write, yet the segment is still reported as cached
                // below.
                if (editor != null) {
                    // write to diskCache
                    Logger.d("diskCache save segment " + encSegId + " length " + segment.getBufLength());
                    os = editor.newOutputStream(0);
                    oos = new ObjectOutputStream(os);
                    oos.writeObject(segment);
                    // Recorded before the commit so that a later disk eviction of this key can be
                    // reported by SN.
                    diskKeySNs.put(encSegId, segment.getSN());

                    editor.commit();
                    diskCache.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                UtilFunc.closeQuietly(oos);
                UtilFunc.closeQuietly(os);
            }
        }
        if (listener != null) {
            // Reported whether the segment reached disk or only memory.
            listener.onSegmentCached(segment.getSN());
        }
    }

    /**
     * evictAll runs first, while the disk cache is still open, so each memory removal reaches only
     * the observer. After delete the disk cache is closed, and later calls take the memory-only
     * branches.
     */
    public void removeAllSegments() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
        if (diskCacheEnabled && diskCache != null) {
            synchronized (diskCache) {
                if (diskCache != null) {
                    try {
                        Logger.i("removeAllSegments");
                        diskCache.delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reached from onEntryRemoved once a disk key has been resolved to its SN.
     */
    public void notifyDiskSegmentRemoved(long sn) {
        if (observer != null) {
            observer.onDiskSegmentRemoved(sn);
        }
        if (listener != null) {
            listener.onSegmentEvicted(sn);
        }
    }

    /**
     * A segment left the memory cache. Without an open disk cache it is gone.
     */
    void notifyMemorySegmentRemoved(long sn) {
        // Checked at removal time, so a segment evicted from memory counts as still cached while
        // the disk cache is open.
        boolean onDisk = diskCacheEnabled && diskCache != null && !diskCache.isClosed();
        if (listener != null && !onDisk) {
            listener.onSegmentEvicted(sn);
        }
    }

    @Override
    public void onEntryRemoved(String key) {
        // Removing the mapping means each stored key is reported once until it is written again.
        // Keys with no recorded SN are ignored.
        Long sn = diskKeySNs.remove(key);
        if (sn != null) {
            notifyDiskSegmentRemoved(sn);
        }
    }

    private void initMemoryCache(int limit) {
        Logger.i("initMemoryCache, limit is " + limit);
        if (memoryCache == null) {
            // Passing this lets the cache call back into observer and notifyMemorySegmentRemoved.
            memoryCache = new SegmentMemoryCache(this, limit);
        }
    }

    private void initDiskLruCache(long limit, File diskCacheDir) {
        int versionCode = (int) new Date().getTime() / 1000;
        Logger.i("initDiskLruCache, limit is " + limit);
        if (diskCache == null || diskCache.isClosed()) {
            try {
                // If open throws, diskCache stays null and the manager behaves as memory-only.
                diskCache = DiskLruCache.open(diskCacheDir, versionCode, 1, limit);
                // Registers this manager for onEntryRemoved, which feeds disk removals to the
                // observer and the listener.
                diskCache.setListener(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
