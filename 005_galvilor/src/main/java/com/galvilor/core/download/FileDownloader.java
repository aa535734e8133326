package com.galvilor.core.download;

import com.galvilor.core.download.file.FileCache;
import com.galvilor.core.p2p.P2pConfig;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Copies a source into its file cache on a thread of its own, continuing from the bytes the cache
 * already holds, and tells its listeners. It counts as downloading from start until it completes,
 * fails or is shut down, also while paused, so that start resumes a paused download.
 */
public class FileDownloader {

    private final UrlSource source;
    private final FileCache cache;
    private final Config config;
    private final int bufferSize;
    private final List<FileDownloadListener> listeners;
    /**
     * Non-null while a download thread is alive. Reads and writes of worker, paused and stopped
     * happen under this object's lock.
     */
    private Thread worker;
    private boolean paused;
    private boolean stopped;
    /**
     * Volatile because isDownloading reads it without the lock.
     */
    private volatile boolean downloading;

    public FileDownloader(UrlSource source, FileCache cache, Config config, P2pConfig p2pConfig, List<FileDownloadListener> listeners) {
        this.source = source;
        this.cache = cache;
        this.config = config;
        // one piece per read, so that a piece-wise source loads each piece once
        this.bufferSize = p2pConfig.getPieceLengthForFile();
        // a copy: the caller adds its later listeners through registerDownloadListener
        this.listeners = new CopyOnWriteArrayList<>(listeners);
    }

    public SourceInfo getSourceInfo() {
        return source.getSourceInfo();
    }

    /**
     * Where the file is once complete.
     */
    public File getCacheFile() {
        return config.generateCacheFile(source.getUrl());
    }

    public boolean isCached() {
        return cache.isCompleted();
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Starts the download, or resumes it when paused.
     */
    public synchronized void start() {
        // After shutdown or completion, start never creates a thread again.
        if (stopped || cache.isCompleted()) {
            return;
        }
        paused = false;
        downloading = true;
        // A live worker that has not yet seen the pause keeps going once paused is cleared, so no
        // second thread is started.
        if (worker == null) {
            worker = new Thread(this::download, "FileDownloader");
            worker.start();
        }
    }

    /**
     * Stops after the bytes being read now are saved; start resumes.
     */
    public synchronized void pause() {
        paused = true;
    }

    public synchronized void shutdown() {
        stopped = true;
        downloading = false;
        // With a worker alive, the worker closes the cache itself when it sees stopped, so the
        // cache is not closed while a write is in progress.
        if (worker == null) {
            cache.close();
        }
    }

    public void registerDownloadListener(FileDownloadListener listener) {
        listeners.add(listener);
    }

    public void unregisterDownloadListener(FileDownloadListener listener) {
        listeners.remove(listener);
    }

    private void download() {
        byte[] buffer = new byte[bufferSize];
        try {
            long length = source.length();
            // Resumes at the bytes already cached; a non-zero offset becomes a Range request.
            source.open(cache.available());
            int read;
            while ((read = source.read(buffer)) != -1) {
                cache.append(buffer, read);
                long downloaded = cache.available();
                for (FileDownloadListener listener : listeners) {
                    listener.onProgress(downloaded, length);
                }
                // Pause and shutdown are only seen between chunks, so a blocked read delays them.
                if (leaveIfPaused()) {
                    return;
                }
            }
            // A source that ends early is an error, so a partial file is never marked complete.
            if (cache.available() != length) {
                throw new ProxyCacheException("source " + source.getUrl() + " ended at " + cache.available() + " of " + length);
            }
            cache.complete();
            // Cleared before the listeners run, so isDownloading is already false inside
            // onCompleted.
            synchronized (this) {
                worker = null;
                downloading = false;
            }
            Logger.i("file downloaded " + getCacheFile());
            for (FileDownloadListener listener : listeners) {
                listener.onCompleted(getCacheFile());
            }
        } catch (RuntimeException e) {
            Logger.e("file download failed: " + e);
            synchronized (this) {
                worker = null;
                downloading = false;
                cache.close();
            }
            for (FileDownloadListener listener : listeners) {
                listener.onError(e);
            }
        } finally {
            // Runs on every exit, including a pause. The next start opens the source again at the
            // cached offset.
            source.close();
        }
    }

    /**
     * Ends the worker when paused or shut down; start makes a new one after a pause.
     */
    private synchronized boolean leaveIfPaused() {
        if (!paused && !stopped) {
            return false;
        }
        // Cleared under the lock, so a start racing with this exit makes a new thread instead of
        // relying on the one that is leaving.
        worker = null;
        if (stopped) {
            cache.close();
        }
        return true;
    }
}
