// Stand-in for the removal listener of the repackaged libcore DiskLruCache, which no registry serves.
package com.galvilor.core.utils.libcore.io;

/**
 * Told when DiskLruCache evicts an entry to keep within its size limit.
 */
public interface DiskLruCacheListener {
    void onEntryRemoved(String key);
}
