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

/**
 * Two-level segment cache: an in-memory LRU always, plus a DiskLruCache when useDisk is set and it
 * opens. Each disk entry holds one serialized Segment in value index 0.
 */
public class SegmentCache {

    private LruCache<String, Segment> memoryCache;
    private DiskLruCache diskCache;
    private boolean useDisk;
    public SegmentCache(int maxMemoryCache, long maxDiskCache, boolean useDisk, File diskCacheDir) {
        this.useDisk = useDisk;

        if (memoryCache == null) {
            memoryCache = new SegmentMemoryCache(this, maxMemoryCache);
        }
        // DiskLruCache drops existing entries when opened with a different app version. This
        // time-based version changes between opens, so disk entries from an earlier open are not
        // reused. Without useDisk no disk cache is opened.
        int version = (int) new Date().getTime() / 1000;
        if (useDisk && (diskCache == null || diskCache.isClosed())) {
            try {
                diskCache = DiskLruCache.open(diskCacheDir, version, 1, maxDiskCache);
            } catch (IOException e) {
                e.printStackTrace();
                this.useDisk = false;
            }
        }
    }

    /**
     * Checks memory first. A disk hit is deserialized and promoted into memory. Read or class
     * errors are logged and yield null.
     */
    public Segment getSegment(final String segId) {
        if (useDisk && !diskCache.isClosed()) {
            Segment segment = memoryCache.get(segId);
            if (segment == null) {
                try {
                    DiskLruCache.Snapshot snapShot = diskCache.get(segId);
                    if (snapShot != null) {
                        InputStream is = snapShot.getInputStream(0);
                        ObjectInputStream ois = new ObjectInputStream(is);
                        Object obj = ois.readObject();
                        segment = (Segment) obj;
                        ois.close();
                        is.close();
                        if (segment != null) {
                            memoryCache.put(segId, segment);
                        }
                        return segment;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return segment;
        } else {
            return memoryCache.get(segId);
        }
    }

    /**
     * A hit in either level counts. A disk read error counts as not cached on disk.
     * memoryCache.get also refreshes the entry's LRU position.
     */
    public boolean hasSegment(String segId) {
        if (useDisk && !diskCache.isClosed()) {
            boolean isCached = false;
            try {
                isCached = diskCache.get(segId) != null;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return isCached || memoryCache.get(segId) != null;
        } else {
            return memoryCache.get(segId) != null;
        }
    }

    // 将Segment存入缓存中
    public void putSegment(final String segId, final Segment segment) {
        // The disk write is committed and flushed at once. edit() returns null while another edit
        // of the same key is open, and that write is skipped. Memory always gets the segment, even
        // if the disk write fails.
        if (useDisk && !diskCache.isClosed()) {
            try {
                DiskLruCache.Editor edit = diskCache.edit(segId);
                if (edit != null) {
                    Logger.d("diskCache save segment " + segId);
                    // 获取一个该键对应的输出流
                    OutputStream os = edit.newOutputStream(0);
                    ObjectOutputStream oops = new ObjectOutputStream(os);
                    oops.writeObject(segment);
                    oops.close();
                    os.close();
                    edit.commit();
                    diskCache.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        memoryCache.put(segId, segment);
    }

    public void clear() {
        memoryCache.evictAll();
        if (useDisk) {
            try {
                // delete() also closes the disk cache. Afterwards getSegment, hasSegment and
                // putSegment skip disk because isClosed() is true.
                diskCache.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
