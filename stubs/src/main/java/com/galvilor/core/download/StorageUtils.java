// Stand-in for StorageUtils of AndroidVideoCache (com.danikula.videocache), renamed; no registry serves it.
package com.galvilor.core.download;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    /**
     * The app's own cache directory for cached sources: "video-cache" in the app's cache
     * directory (the library prefers external storage where it may write; this stand-in uses the
     * internal one).
     */
    public static File getIndividualCacheDirectory(Context context) {
        return new File(context.getCacheDir(), "video-cache");
    }
}
