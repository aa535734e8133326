// Stand-in for FileCache of AndroidVideoCache (com.danikula.videocache.file), renamed; no registry serves it.
package com.galvilor.core.download.file;

import com.galvilor.core.download.Cache;
import com.galvilor.core.download.ProxyCacheException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A cache in a file. Until it is complete the bytes go to the file's name plus ".download";
 * complete renames it to the file itself. A cache whose file exists is complete from the start.
 */
public class FileCache implements Cache {

    private static final String TEMP_POSTFIX = ".download";

    private final DiskUsage diskUsage;
    private File file;
    private RandomAccessFile dataFile;

    public FileCache(File file, DiskUsage diskUsage) {
        if (diskUsage == null) {
            throw new NullPointerException();
        }
        this.diskUsage = diskUsage;
        try {
            // The result of mkdirs is not checked here, unlike the library, which throws when the
            // cache directory cannot be created. In this stub, a missing directory only shows up
            // when the RandomAccessFile below fails to open.
            file.getParentFile().mkdirs();
            boolean completed = file.exists();
            this.file = completed ? file : new File(file.getParentFile(), file.getName() + TEMP_POSTFIX);
            this.dataFile = new RandomAccessFile(this.file, completed ? "r" : "rw");
        } catch (IOException e) {
            throw new ProxyCacheException("Error using file " + file + " as disc cache: " + e);
        }
    }

    @Override
    public synchronized long available() {
        try {
            return dataFile.length();
        } catch (IOException e) {
            throw new ProxyCacheException("Error reading length of file " + file + ": " + e);
        }
    }

    @Override
    public synchronized int read(byte[] buffer, long offset, int length) {
        try {
            dataFile.seek(offset);
            return dataFile.read(buffer, 0, length);
        } catch (IOException e) {
            throw new ProxyCacheException("Error reading " + length + " bytes at " + offset + " from " + file + ": " + e);
        }
    }

    @Override
    public synchronized void append(byte[] data, int length) {
        if (isCompleted()) {
            throw new ProxyCacheException("Error append cache: cache file " + file + " is completed!");
        }
        try {
            dataFile.seek(available());
            dataFile.write(data, 0, length);
        } catch (IOException e) {
            throw new ProxyCacheException("Error writing " + length + " bytes to " + file + ": " + e);
        }
    }

    @Override
    public synchronized void close() {
        try {
            dataFile.close();
        } catch (IOException e) {
            throw new ProxyCacheException("Error closing file " + file + ": " + e);
        }
        diskUsage.touch(file);
    }

    @Override
    public synchronized void complete() {
        if (isCompleted()) {
            return;
        }
        close();
        String name = file.getName().substring(0, file.getName().length() - TEMP_POSTFIX.length());
        File completedFile = new File(file.getParentFile(), name);
        if (!file.renameTo(completedFile)) {
            throw new ProxyCacheException("Error renaming file " + file + " to " + completedFile);
        }
        file = completedFile;
        try {
            dataFile = new RandomAccessFile(file, "r");
        } catch (IOException e) {
            throw new ProxyCacheException("Error opening " + file + " as disc cache: " + e);
        }
        diskUsage.touch(file);
    }

    @Override
    public synchronized boolean isCompleted() {
        return !file.getName().endsWith(TEMP_POSTFIX);
    }
}
