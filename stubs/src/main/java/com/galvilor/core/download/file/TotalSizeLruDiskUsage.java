// Stand-in for TotalSizeLruDiskUsage of AndroidVideoCache (com.danikula.videocache.file), renamed; no registry serves it.
package com.galvilor.core.download.file;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Keeps the files of a cache directory within a total size, deleting the least recently used
 * first. Unlike the library, it trims on the calling thread.
 */
public class TotalSizeLruDiskUsage implements DiskUsage {

    private final long maxSize;

    public TotalSizeLruDiskUsage(long maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("Max size must be positive number!");
        }
        this.maxSize = maxSize;
    }

    @Override
    public synchronized void touch(File file) {
        file.setLastModified(System.currentTimeMillis());
        File[] files = file.getParentFile().listFiles(File::isFile);
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long totalSize = 0;
        for (File f : files) {
            totalSize += f.length();
        }
        for (File f : files) {
            if (totalSize <= maxSize) {
                return;
            }
            long size = f.length();
            if (f.delete()) {
                totalSize -= size;
            }
        }
    }
}
