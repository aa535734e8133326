/*
 * Caches Segment objects under string keys in two levels: an in-memory LRU in front of an optional
 * DiskLruCache, which stores each segment Java-serialized in stream 0 of its entry. put writes to
 * disk first and then to memory. getSegment checks memory and, on a miss, falls back to disk and
 * copies any hit into memory. If the disk cache cannot be opened, the instance runs memory-only.
 * Removal callbacks from the disk cache arrive in onEntryRemoved, which parses a sequence number
 * from the key and passes it to an optional SegmentCacheListener.
 */
package com.galvilor.core.segment;

import android.util.LruCache;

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

public class SegmentCache implements DiskLruCacheListener {

    private LruCache<String, Segment> memoryCache;
    private DiskLruCache diskCache;
    /**
     * Cleared when opening the disk cache fails, so every disk access below checks this flag
     * before it touches diskCache.
     */
    boolean diskCacheEnabled;
    /**
     * Callbacks receive the sequence number taken from the key, not the key itself.
     */
    public interface SegmentCacheListener {
        void onEntryAdded(long sn);
        void onEntryRemoved(long sn);
    }
    SegmentCacheListener listener;

    public void setListener(SegmentCacheListener listener) {
        this.listener = listener;
    }

    public SegmentCache(int memoryCacheCount, long diskCacheSize, boolean diskCacheEnabled, File cacheDir) {
        this.diskCacheEnabled = diskCacheEnabled;
        if (memoryCache == null) {
            // The LRU is given this instance along with the entry count that caps how many
            // segments stay in memory.
            memoryCache = new SegmentLruCache(this, memoryCacheCount);
        }

        if (diskCacheEnabled) {
            int nowVersion = (int) new Date().getTime() / 1000;
            if (diskCache == null || diskCache.isClosed()) {
                try {
                    // A value count of 1 means each entry holds a single stream, index 0, which
                    // both getSegment and put use.
                    diskCache = DiskLruCache.open(cacheDir, nowVersion, 1, diskCacheSize);
                    // Registers this instance so that onEntryRemoved is called for disk-side
                    // removals.
                    diskCache.setListener(this);
                } catch (IOException e) {
                    e.printStackTrace();
                    // memory only then
                    this.diskCacheEnabled = false;
                }
            }
        }
    }

    /**
     * With the disk cache enabled and open, a memory miss falls through to disk, and a hit there is
     * copied back into memory. Otherwise only memory is consulted.
     */
    public Segment getSegment(String key) {
        if (diskCacheEnabled && !diskCache.isClosed()) {
            Segment segment = memoryCache.get(key);
            if (segment == null) {
                // Cache Miss
                InputStream in = null;
                ObjectInputStream ois = null;
                try {
                    DiskLruCache.Snapshot snapshot = diskCache.get(key);
                    // A null snapshot means the key is not on disk, and null is returned.
                    if (snapshot == null)
                        return segment;
                    in = snapshot.getInputStream(0);
                    ois = new ObjectInputStream(in);
                    // Entries are expected to have been written by put with ObjectOutputStream, so
                    // the stream holds one serialized Segment.
                    segment = (Segment) ois.readObject();
                    if (segment != null) {
                        memoryCache.put(key, segment);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (ois != null) {
                        try {
                            ois.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // After an IOException or ClassNotFoundException this is still null, so a corrupt
                // entry reads as a miss.
                return segment;
            }
        }
        // Reached on a memory hit when disk is enabled, or in memory-only mode.
        return memoryCache.get(key);
    }

    public boolean contains(String key) {
        boolean contains = false;
        if (diskCacheEnabled) {
            if (!diskCache.isClosed()) {
                try {
                    DiskLruCache.Snapshot snapshot = diskCache.get(key);
                    contains = snapshot != null;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // An IOException on disk counts as absent there, but memory is still consulted.
        return contains || memoryCache.get(key) != null;
    }

    public void put(String key, Segment value) {
        if (diskCacheEnabled) {
            if (!diskCache.isClosed()) {
                OutputStream out = null;
                ObjectOutputStream oos = null;
                try {
                    DiskLruCache.Editor editor = diskCache.edit(key);
                    // When no editor is returned, the disk write is skipped, but the value still
                    // goes into memory below.
                    if (editor != null) {
                        Logger.d("diskCache save segment " + key);
                        out = editor.newOutputStream(0);
                        oos = new ObjectOutputStream(out);
                        oos.writeObject(value);
                        oos.flush();
                        // The entry is committed only after the object is fully written and
                        // flushed.
                        editor.commit();
                        diskCache.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } finally {
                    if (oos != null) {
                        try {
                            oos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Runs whether or not the disk write succeeded, so memory always holds the latest value.
        memoryCache.put(key, value);
    }

    public void clear() {
        memoryCache.evictAll();
        if (diskCacheEnabled) {
            try {
                // Only the disk cache is deleted here; memory was already emptied above.
                diskCache.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onEntryRemoved(String key) {
        // the sequence number is the second dash-separated part of the key
        String[] array = key.split("-");
        // For key "abc-42-x", array[1] is "42" and sn is 42. A key without a second part throws
        // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
        long sn = Long.parseLong(array[1]);
        if (listener != null) {
            listener.onEntryRemoved(sn);
        }
        Logger.i("onEntryRemoved " + sn);
    }
}
