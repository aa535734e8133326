// Stand-in for libcore's DiskLruCache as repackaged with a removal listener, which no registry serves.
package com.galvilor.core.utils.libcore.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A cache of files in one directory, bounded by their total size in bytes. Value i of an entry is
 * the file "key.i"; an edit writes "key.i.tmp" and commit renames it into place.
 *
 * This copy keeps no journal, so the LRU order lives in memory only and entries never outlive the
 * cache object: open deletes entry files left in the directory, as libcore's cache does when
 * appVersion changes.
 */
public final class DiskLruCache {

    private static final Pattern KEY_PATTERN = Pattern.compile("[a-z0-9_-]{1,120}");
    private static final Pattern FILE_PATTERN = Pattern.compile("[a-z0-9_-]{1,120}\\.\\d+(\\.tmp)?");

    private final File directory;
    private final int valueCount;
    private final long maxSize;
    private long size;
    private volatile boolean closed;
    private volatile DiskLruCacheListener listener;

    /**
     * Committed entries and their size in bytes, in access order: the first is the least
     * recently used.
     */
    private final LinkedHashMap<String, Long> lruEntries = new LinkedHashMap<>(0, 0.75f, true);
    /**
     * Keys with an open Editor; edit returns null for them.
     */
    private final Set<String> editing = new HashSet<>();

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * Opens an empty cache in directory, which is created if missing. appVersion is unused, since
     * nothing is kept from an earlier open.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        if (valueCount <= 0) {
            throw new IllegalArgumentException("valueCount <= 0");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("failed to create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
        cache.deleteEntryFiles();
        return cache;
    }

    /**
     * The listener hears every entry evicted to keep within maxSize. It is called after the
     * commit that caused the eviction, outside the cache's lock.
     */
    public void setListener(DiskLruCacheListener listener) {
        this.listener = listener;
    }

    /**
     * Returns a snapshot of the committed entry, or null if there is none, and marks the entry
     * as most recently used.
     */
    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        if (lruEntries.get(key) == null) {
            return null;
        }
        File[] files = new File[valueCount];
        for (int i = 0; i < valueCount; i++) {
            files[i] = cleanFile(key, i);
        }
        return new Snapshot(files);
    }

    /**
     * Returns an editor for the entry, or null if another edit of it is still open.
     */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        if (!editing.add(key)) {
            return null;
        }
        return new Editor(key);
    }

    /**
     * Drops the committed entry without telling the listener. Returns false if there is none or
     * if it is being edited.
     */
    public synchronized boolean remove(String key) throws IOException {
        checkNotClosed();
        validateKey(key);
        Long length = lruEntries.get(key);
        if (length == null || editing.contains(key)) {
            return false;
        }
        deleteEntry(key);
        return true;
    }

    /**
     * There is no journal to write, so this only checks that the cache is open.
     */
    public synchronized void flush() throws IOException {
        checkNotClosed();
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Closes the cache and deletes all its entry files. Edits still open fail at commit.
     */
    public void delete() throws IOException {
        synchronized (this) {
            closed = true;
            lruEntries.clear();
            size = 0;
        }
        // libcore deletes everything in the directory here; this stub deletes only files named
        // like entry values.
        deleteEntryFiles();
    }

    private void deleteEntryFiles() throws IOException {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && FILE_PATTERN.matcher(file.getName()).matches() && !file.delete()) {
                throw new IOException("failed to delete " + file);
            }
        }
    }

    /**
     * Moves the written files into place and evicts least recently used entries while the total
     * size exceeds maxSize. Returns the evicted keys.
     */
    private synchronized List<String> completeEdit(String key) throws IOException {
        editing.remove(key);
        if (closed) {
            deleteDirtyFiles(key);
            throw new IllegalStateException("cache is closed");
        }
        Long oldLength = lruEntries.get(key);
        long newLength = 0;
        for (int i = 0; i < valueCount; i++) {
            File dirty = dirtyFile(key, i);
            File clean = cleanFile(key, i);
            if (dirty.exists()) {
                if (clean.exists() && !clean.delete()) {
                    deleteDirtyFiles(key);
                    throw new IOException("failed to delete " + clean);
                }
                if (!dirty.renameTo(clean)) {
                    deleteDirtyFiles(key);
                    throw new IOException("failed to rename " + dirty);
                }
            } else if (oldLength == null) {
                deleteDirtyFiles(key);
                throw new IllegalStateException("new entry " + key + " has no value for index " + i);
            }
            newLength += clean.length();
        }
        size += newLength - (oldLength == null ? 0 : oldLength);
        lruEntries.put(key, newLength);

        List<String> evicted = new ArrayList<>();
        // libcore trims to maxSize later on a background executor; this stub evicts at once,
        // inside commit.
        while (size > maxSize && !lruEntries.isEmpty()) {
            String eldest = lruEntries.keySet().iterator().next();
            deleteEntry(eldest);
            evicted.add(eldest);
        }
        return evicted;
    }

    /**
     * Drops a committed entry from lruEntries and deletes its files.
     */
    private void deleteEntry(String key) throws IOException {
        size -= lruEntries.remove(key);
        for (int i = 0; i < valueCount; i++) {
            File clean = cleanFile(key, i);
            if (clean.exists() && !clean.delete()) {
                throw new IOException("failed to delete " + clean);
            }
        }
    }

    private void deleteDirtyFiles(String key) {
        for (int i = 0; i < valueCount; i++) {
            dirtyFile(key, i).delete();
        }
    }

    private File cleanFile(String key, int index) {
        return new File(directory, key + "." + index);
    }

    private File dirtyFile(String key, int index) {
        return new File(directory, key + "." + index + ".tmp");
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("cache is closed");
        }
    }

    private static void validateKey(String key) {
        if (!KEY_PATTERN.matcher(key).matches()) {
            throw new IllegalArgumentException("keys must match regex [a-z0-9_-]{1,120}: \"" + key + "\"");
        }
    }

    /**
     * The files of a committed entry. Each stream is opened on request, so an entry evicted in
     * between gives an IOException instead.
     */
    public static final class Snapshot {
        private final File[] files;

        private Snapshot(File[] files) {
            this.files = files;
        }

        public InputStream getInputStream(int index) throws IOException {
            return new FileInputStream(files[index]);
        }
    }

    /**
     * Writes the values of one entry. Nothing is visible to get until commit, and everything must
     * be written through to the streams before it; closing them may come after.
     */
    public final class Editor {
        /**
         * Unlike libcore's Editor, this one has no abort, so its key leaves editing only through
         * commit.
         */
        private final String key;
        private boolean done;

        private Editor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            if (index < 0 || index >= valueCount) {
                throw new IllegalArgumentException("index " + index + " out of range");
            }
            return new FileOutputStream(dirtyFile(key, index));
        }

        /**
         * Publishes the entry and tells the listener of any entries evicted for it. A new entry
         * must have written every value.
         */
        public void commit() throws IOException {
            if (done) {
                throw new IllegalStateException("editor already committed");
            }
            done = true;
            List<String> evicted = completeEdit(key);
            DiskLruCacheListener l = listener;
            if (l != null) {
                for (String evictedKey : evicted) {
                    l.onEntryRemoved(evictedKey);
                }
            }
        }
    }
}
