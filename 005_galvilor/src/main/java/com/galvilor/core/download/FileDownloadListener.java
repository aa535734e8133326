package com.galvilor.core.download;

import java.io.File;

/**
 * Hears how a file download goes. Called on the download thread.
 */
public interface FileDownloadListener {

    /**
     * Some more bytes are saved: downloaded of total.
     */
    void onProgress(long downloaded, long total);

    /**
     * Called once the cache is complete, with the file at its final name.
     */
    void onCompleted(File file);

    /**
     * The download stopped on an error; downloading the URL again continues from the bytes saved.
     */
    void onError(Exception e);
}
