// Stand-in for SourceInfoStorage of AndroidVideoCache (com.danikula.videocache.sourcestorage), renamed; no registry serves it.
package com.galvilor.core.download.sourcestorage;

import com.galvilor.core.download.SourceInfo;

/**
 * Keeps the SourceInfo of URLs, so a later source of the same URL starts from it.
 */
public interface SourceInfoStorage {

    /**
     * Returns the stored info, or null.
     */
    SourceInfo get(String url);

    void put(String url, SourceInfo sourceInfo);
}
