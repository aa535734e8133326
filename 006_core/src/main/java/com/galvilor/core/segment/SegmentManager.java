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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Segment cache of the schedulers: a memory LruCache counted in segments, backed by a
 * DiskLruCache bounded in bytes unless the disk limit is 0 (live streams keep memory only).
 * With a disk cache, memory holds the recently used segments and the disk holds them all.
 * Memory entries are keyed by segId, disk entries by its MD5.
 */
public class SegmentManager implements DiskLruCacheListener {

    /**
     * Told when a segment leaves the cache for good, so peers can be told it is gone: on
     * removeSegment, on eviction from the disk, and on eviction from memory of a segment that is
     * not on the disk. destroy tells nothing.
     */
    public interface EventListener {
        void onSegmentRemoved(long sn, String segId);
    }

    /**
     * What a disk key stands for, kept because an evicted entry can no longer be read.
     */
    private static final class DiskEntry {
        final long sn;
        final String segId;

        DiskEntry(long sn, String segId) {
            this.sn = sn;
            this.segId = segId;
        }
    }

    private final LruCache<String, SegmentBase> memoryCache;
    /**
     * Volatile because destroy nulls it while other threads may be using it. Each method reads it
     * once into a local.
     */
    private volatile DiskLruCache diskCache;
    /**
     * Holds only segments written to the disk. onDisk answers from this map without touching the
     * disk.
     */
    private final Map<String, DiskEntry> diskEntries = new ConcurrentHashMap<>();
    private volatile EventListener eventListener;

    /**
     * @param memoryCountLimit segments held in memory, at least 1 is used
     * @param diskByteLimit    bytes held on disk, 0 for memory only
     * @param dir              directory of the disk cache
     */
    public SegmentManager(int memoryCountLimit, long diskByteLimit, File dir) {
        Logger.i("SegmentManager memory limit " + memoryCountLimit + " disk limit " + diskByteLimit);
        // LruCache rejects a size of 0 or less, so the limit is raised to at least 1.
        memoryCache = new LruCache<String, SegmentBase>(Math.max(1, memoryCountLimit)) {
            @Override
            protected void entryRemoved(boolean evicted, String segId, SegmentBase oldValue, SegmentBase newValue) {
                // Only evictions report. remove and replacement by put pass evicted false. A
                // segment still on the disk is not gone, so nothing is reported for it.
                if (evicted && !onDisk(segId)) {
                    Logger.d("memoryCache evicted segId " + segId);
                    notifyRemoved(oldValue.getSN(), segId);
                }
            }
        };
        if (diskByteLimit > 0) {
            try {
                // A new version each run: the cache keeps nothing from earlier runs.
                diskCache = DiskLruCache.open(dir, (int) (System.currentTimeMillis() / 1000), 1, diskByteLimit);
                diskCache.setListener(this);
            } catch (IOException e) {
                // Memory only then.
                Logger.e("open diskCache failed: " + e.getMessage());
            }
        }
    }

    public void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    /**
     * LruCache.get also marks the entry as recently used.
     */
    public boolean hasSegment(String segId) {
        return memoryCache.get(segId) != null || onDisk(segId);
    }

    /**
     * Returns the segment from memory or, read back into memory, from the disk; null if it is in
     * neither or cannot be read.
     */
    public SegmentBase getSegment(String segId) {
        SegmentBase segment = memoryCache.get(segId);
        DiskLruCache disk = diskCache;
        // Memory is checked first. Without an open disk, a memory miss is final.
        if (segment != null || disk == null || disk.isClosed()) {
            return segment;
        }
        ObjectInputStream ois = null;
        InputStream is = null;
        try {
            DiskLruCache.Snapshot snapshot = disk.get(Segment.getKeyForDiskCache(segId));
            if (snapshot == null) {
                return null;
            }
            is = snapshot.getInputStream(0);
            ois = new ObjectInputStream(is);
            Object object = ois.readObject();
            // Disk keys are hashes, so the stored segId is compared. An entry of another segment
            // or type is treated as a miss.
            if (!(object instanceof SegmentBase) || !segId.equals(((SegmentBase) object).getSegId())) {
                Logger.e("diskCache entry of segId " + segId + " does not match");
                return null;
            }
            segment = (SegmentBase) object;
            // Reading back may evict another memory entry, which is reported only if that entry is
            // not on the disk.
            memoryCache.put(segId, segment);
            return segment;
        } catch (IOException | ClassNotFoundException | IllegalStateException e) {
            e.printStackTrace();
            return null;
        } finally {
            UtilFunc.closeQuietly(ois);
            UtilFunc.closeQuietly(is);
        }
    }

    /**
     * Puts the segment in memory and writes it to the disk. A segment without data is not cached.
     */
    public void addSegment(String segId, SegmentBase segment) {
        // Segments without data are never cached, in memory or on disk.
        if (segment.getBufLength() == 0) {
            return;
        }
        memoryCache.put(segId, segment);
        DiskLruCache disk = diskCache;
        if (disk == null || disk.isClosed()) {
            return;
        }
        String key = Segment.getKeyForDiskCache(segId);
        ObjectOutputStream oos = null;
        OutputStream os = null;
        try {
            // null while another write of the same segment is open; that one stores it.
            DiskLruCache.Editor editor = disk.edit(key);
            if (editor != null) {
                os = editor.newOutputStream(0);
                oos = new ObjectOutputStream(os);
                oos.writeObject(segment);
                oos.flush();
                // Known before commit, which may evict this very entry if it exceeds the limit.
                diskEntries.put(key, new DiskEntry(segment.getSN(), segId));
                editor.commit();
            }
        } catch (IOException | IllegalStateException e) {
            // A failed write leaves no mapping, so onDisk stays false for this segment.
            diskEntries.remove(key);
            e.printStackTrace();
        } finally {
            UtilFunc.closeQuietly(oos);
            UtilFunc.closeQuietly(os);
        }
    }

    /**
     * Drops the segment from memory and disk and tells the listener.
     */
    public void removeSegment(long sn, String segId) {
        String key = Segment.getKeyForDiskCache(segId);
        // The mapping is dropped before the caches, so an onEntryRemoved triggered by the removal
        // finds nothing. The single report comes at the end.
        diskEntries.remove(key);
        memoryCache.remove(segId);
        DiskLruCache disk = diskCache;
        if (disk != null && !disk.isClosed()) {
            try {
                disk.remove(key);
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
        // Reported even when the segment was in neither cache.
        notifyRemoved(sn, segId);
    }

    /**
     * Empties both caches and deletes the disk files, telling the listener nothing.
     */
    public void destroy() {
        Logger.i("SegmentManager destroy");
        // The listener is dropped first because evictAll reports every memory entry as evicted,
        // and those must not reach the peers.
        eventListener = null;
        memoryCache.evictAll();
        DiskLruCache disk = diskCache;
        // Nulled before delete so that concurrent calls see no disk.
        diskCache = null;
        diskEntries.clear();
        if (disk != null) {
            try {
                disk.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A disk entry was evicted over the byte limit: the segment is gone from memory too.
     */
    @Override
    public void onEntryRemoved(String key) {
        // Keys missing here, after removeSegment or a failed write, are ignored.
        DiskEntry entry = diskEntries.remove(key);
        if (entry == null) {
            return;
        }
        Logger.d("diskCache evicted segId " + entry.segId);
        // LruCache.remove passes evicted false, so this does not report. The call below reports
        // once.
        memoryCache.remove(entry.segId);
        notifyRemoved(entry.sn, entry.segId);
    }

    private boolean onDisk(String segId) {
        // Checks the map only. An entry evicted after this check shows up as a miss in getSegment.
        return diskCache != null && diskEntries.containsKey(Segment.getKeyForDiskCache(segId));
    }

    private void notifyRemoved(long sn, String segId) {
        EventListener listener = eventListener;
        if (listener != null) {
            listener.onSegmentRemoved(sn, segId);
        }
    }
}
