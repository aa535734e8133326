/*
 * Caches segments by key in a byte-sized in-memory LRU and, when enabled, a disk LRU that stores
 * each segment as one serialized Java object. Reads check memory first and copy disk hits back
 * into memory; writes go to disk and then to memory. Keys that leave the cache for good are
 * reported to dropped: disk removals come through the disk cache listener, and memory evictions
 * are reported only when there is no disk. If the disk cache cannot be opened, the instance works
 * from memory alone.
 */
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
import java.util.Date;

public class SegmentCache {
    private boolean diskEnabled;
    private DiskLruCache diskCache;
    private LruCache<String, Segment> memoryCache;

    Listener listener;

    public interface Listener {
        void onChange(long bytes);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public SegmentCache(int memorySize, long maxDiskSize, boolean diskEnabled, File cacheDir) {
        this.diskEnabled = diskEnabled;

        if (this.memoryCache == null) {
            // memorySize is a byte budget, because sizeOf returns buffer lengths. A segment with
            // no buffer counts as 0 bytes and never pushes others out.
            this.memoryCache = new LruCache<String, Segment>(memorySize) {
                @Override
                protected int sizeOf(String key, Segment value) {
                    // The cache size will be measured in bytes rather than number of items.
                    if (value.getBuffer() != null)
                        return value.getBuffer().length;
                    else
                        return 0;
                }

                @Override
                protected void entryRemoved(boolean evicted, String key, Segment oldValue, Segment newValue) {
                    // With disk enabled, a memory eviction loses nothing because the disk copy
                    // remains, so only memory-only caches report it.
                    if (evicted && !SegmentCache.this.diskEnabled) dropped(key);
                }
            };
        }

        if (diskEnabled) {
            long tm = new Date().getTime();
            // A new cache version on every start makes the disk cache begin empty
            int time = (int) tm / 1000;
            if (diskCache == null || diskCache.isClosed()) {
                try {
                    // The second argument is the cache version and the third the number of values
                    // per entry; with one value, stream 0 of each entry holds the serialized
                    // segment.
                    diskCache = DiskLruCache.open(cacheDir, time, 1, maxDiskSize);
                    diskCache.setListener(this::dropped);
                } catch (IOException e) {
                    e.printStackTrace();
                    // memory only then
                    this.diskEnabled = false;
                }
            }
        }
    }

    /**
     * Told each key no longer held at all: one the disk evicts, or one the memory evicts when
     * there is no disk.
     */
    void dropped(String key) {
    }

    public Segment get(String key) {
        Segment value = null;
        // After clear deletes the disk cache, the cache stays closed while diskEnabled stays true,
        // so this method and the others take the memory-only branch from then on.
        if (diskEnabled && !diskCache.isClosed()) {
            value = memoryCache.get(key);
            if (value == null) {
                InputStream in = null;
                try {
                    DiskLruCache.Snapshot snapshot = diskCache.get(key);
                    if (snapshot == null) {
                        return value;
                    }
                    in = snapshot.getInputStream(0);
                    ObjectInputStream ois = new ObjectInputStream(in);
                    // Deserializing restores the buffer as well. If reading or deserializing
                    // throws, the exception is printed and null is returned as a miss.
                    value = (Segment) ois.readObject();
                    ois.close();
                    in.close();
                    if (value != null)  {
                        memoryCache.put(key, value);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            value = memoryCache.get(key);
        }
        return value;
    }

    public boolean contains(String key) {
        if (diskEnabled && !diskCache.isClosed()) {
            boolean diskHave = false;
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(key);
                diskHave = snapshot != null;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Checks disk before memory, and a disk read error counts as absent there. The memory
            // get also marks the key as recently used.
            return diskHave || memoryCache.get(key) != null;
        } else {
            return memoryCache.get(key) != null;
        }
    }

    public void put(String key, Segment value) {
        if (diskEnabled && !diskCache.isClosed()) {
            try {
                // edit may return null, for instance while another edit of the same key is open;
                // the disk write is then skipped and only the memory copy is stored.
                DiskLruCache.Editor editor = diskCache.edit(key);
                if (editor != null) {
                    Logger.d("diskCache save segment " + key);
                    OutputStream out = editor.newOutputStream(0);
                    ObjectOutputStream oos = new ObjectOutputStream(out);
                    oos.writeObject(value);
                    oos.close();
                    out.close();
                    editor.commit();
                    // Flushing after each commit forces the buffered journal writes out to the
                    // file system.
                    diskCache.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Always stored in memory as well, even when the disk write failed or was skipped.
        memoryCache.put(key, value);
    }

    public void clear() {
        // evictAll removes entries as evictions, so with no disk each key is reported to dropped.
        memoryCache.evictAll();
        if (diskEnabled) {
            try {
                diskCache.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

}
