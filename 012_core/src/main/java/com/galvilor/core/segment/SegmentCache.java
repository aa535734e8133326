/*
 * Caches Segment objects by string key at two levels: an in-memory LruCache and an optional
 * DiskLruCache that stores each segment as a Java-serialized object in a single-stream entry.
 * Reads check memory first, then disk, and copy a disk hit into memory. Writes go to disk and then
 * to memory. When the disk cache is disabled or closed, every lookup, check and write uses memory
 * alone.
 */
package com.galvilor.core.segment;

import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Date;

public class SegmentCache {

    public interface SizeListener {
        /**
         * Notify client that cache size is changed.
         *
         * @param size cache size
         */
        void onSizeChanged(long size);
    }

    private boolean diskEnabled;

    SizeListener listener;

    private LruCache<String, Segment> memoryCache;

    private DiskLruCache diskCache;

    public SegmentCache(int memoryCacheLimit, long diskCacheLimit, boolean diskEnable, File directory) {
        diskEnabled = diskEnable;
        if (memoryCache == null) {
            // Because sizeOf returns the buffer length, memoryCacheLimit caps the sum of buffer
            // lengths rather than the entry count; with a limit of 1000 and segments of 400 each,
            // a third put evicts the least recently used one.
            memoryCache = new LruCache<String, Segment>(memoryCacheLimit) {
                @Override
                protected int sizeOf(String key, Segment segment) {
                    return segment.getBufLength();
                }
            };
        }

        // a new version on every start, so DiskLruCache discards entries from earlier runs
        final int appVersion = (int) new Date().getTime()/1000;
        try {
            if (diskEnabled && (diskCache == null || diskCache.isClosed())) {
                // Passing a value count of 1 gives each entry one stream, index 0, which put
                // writes and getSegment reads.
                diskCache = DiskLruCache.open(directory, appVersion, 1, diskCacheLimit);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // without a disk cache, get, put and contains use memory alone
            diskEnabled = false;
        }
    }

    public void setListener(SizeListener listener) {
        this.listener = listener;
    }

    public Segment getSegment(String url) {
        Segment segment;
        // The disk is read only when the flag is set and the cache is still open; otherwise the
        // else branch answers from memory alone.
        if (diskEnabled && !diskCache.isClosed()) {
            if ((segment = memoryCache.get(url)) != null) {
                return segment;
            } else {
                InputStream inputStream = null;
                ObjectInputStream objectInputStream = null;
                DiskLruCache.Snapshot snapshot;
                try {
                    snapshot = diskCache.get(url);
                    if (snapshot == null) {
                        // Here segment is still null, so a miss on both levels returns null.
                        return segment;
                    }
                    inputStream = snapshot.getInputStream(0);
                    objectInputStream = new ObjectInputStream(inputStream);
                    // If reading or casting fails, segment keeps the null from the memory lookup,
                    // so a corrupt entry is reported as a miss.
                    segment = (Segment) objectInputStream.readObject();
                    if (segment != null) {
                        memoryCache.put(url, segment);
                    }
                } catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (objectInputStream != null) {
                        try {
                            objectInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return segment;
        } else {
            segment = memoryCache.get(url);
            return segment;
        }
    }

    /**
     * The disk is asked first; if that lookup throws, the answer falls back to memory alone, and
     * otherwise a hit on either level counts.
     */
    public boolean contains(String key) {
        if (!diskEnabled || diskCache.isClosed()) {
            return memoryCache.get(key) != null;
        }
        DiskLruCache.Snapshot snapshot;
        try {
            snapshot = diskCache.get(key);
        } catch (IOException e) {
            e.printStackTrace();
            return memoryCache.get(key) != null;
        }
        return snapshot != null || memoryCache.get(key) != null;
    }


    public void put(String key, Segment segment) {
        if (!diskEnabled || diskCache.isClosed()) {
            memoryCache.put(key, segment);
            return;
        }
        DiskLruCache.Editor editor;
        ObjectOutputStream objectOutputStream = null;
        OutputStream outputStream = null;
        try {
            // The editor can be null, for example while another edit on the same key is open; then
            // nothing is written to disk, but the segment still goes into memory below.
            editor = diskCache.edit(key);
            if (editor != null) {
                Logger.d("diskCache save segment "+key);
                outputStream = editor.newOutputStream(0);
                objectOutputStream = new ObjectOutputStream(outputStream);
                objectOutputStream.writeObject(segment);
                // The object stream buffers; its bytes must reach the file before the commit.
                objectOutputStream.flush();
                // Committing publishes the entry, and the flush afterwards writes the cache
                // journal so the new entry is recorded on disk.
                editor.commit();
                diskCache.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // This runs after any disk outcome, including a failed write, so a fresh segment is always
        // available from memory until it is evicted.
        memoryCache.put(key, segment);
    }

    public void clear() {
        // Memory is emptied even when the disk cache is disabled.
        memoryCache.evictAll();
        if (diskEnabled) {
            try {
                // This closes the disk cache, so getSegment, contains and put then use memory alone.
                diskCache.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
