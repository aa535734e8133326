// Stand-in for DiskUsage of AndroidVideoCache (com.danikula.videocache.file), renamed; no registry serves it.
package com.galvilor.core.download.file;

import java.io.File;

/**
 * Keeps a cache directory within its limit.
 */
public interface DiskUsage {

    /**
     * Marks file as just used, then trims the directory holding it.
     */
    void touch(File file);
}
