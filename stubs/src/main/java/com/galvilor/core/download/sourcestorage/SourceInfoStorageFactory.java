// Stand-in for SourceInfoStorageFactory of AndroidVideoCache (com.danikula.videocache.sourcestorage), renamed; no registry serves it.
package com.galvilor.core.download.sourcestorage;

import com.galvilor.core.download.SourceInfo;

public class SourceInfoStorageFactory {

    /**
     * Returns a storage that keeps nothing: get always gives null.
     */
    public static SourceInfoStorage newEmptySourceInfoStorage() {
        return new NoSourceInfoStorage();
    }

    private static class NoSourceInfoStorage implements SourceInfoStorage {

        @Override
        public SourceInfo get(String url) {
            return null;
        }

        @Override
        public void put(String url, SourceInfo sourceInfo) {
        }
    }
}
