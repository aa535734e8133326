/*
 * Downloads one file at a time into a disk cache, optionally sharing its pieces over P2P, through
 * a process-wide singleton created by init. downloadFile either resumes the current download of
 * the same URL, or builds a cache config and source. It then waits on a pool thread for the
 * source's length and range support, replaces any earlier downloader, starts the new one and sets
 * up the tracker on the pool. The tracker, the pending setup in initTracker and the P2P listener
 * are shared between the caller and pool threads. stopP2p and the end of that setup both lock this
 * object, so a setup that finishes after stopP2p or after a newer download discards its tracker.
 * Listeners registered here are kept in a list and passed to every new downloader.
 */
package com.galvilor.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

import com.galvilor.core.download.Config;
import com.galvilor.core.download.DownloadInfo;
import com.galvilor.core.download.FileDownloadListener;
import com.galvilor.core.download.FileDownloader;
import com.galvilor.core.download.FileHybridUrlSource;
import com.galvilor.core.download.HttpUrlSource;
import com.galvilor.core.download.ProxyCacheException;
import com.galvilor.core.download.SourceInfo;
import com.galvilor.core.download.StorageUtils;
import com.galvilor.core.download.UrlSource;
import com.galvilor.core.download.file.FileCache;
import com.galvilor.core.download.file.FileNameGenerator;
import com.galvilor.core.download.file.Md5FileNameGenerator;
import com.galvilor.core.download.file.TotalSizeLruDiskUsage;
import com.galvilor.core.download.headers.EmptyHeadersInjector;
import com.galvilor.core.download.headers.HeaderInjector;
import com.galvilor.core.download.sourcestorage.SourceInfoStorage;
import com.galvilor.core.download.sourcestorage.SourceInfoStorageFactory;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.piece.Piece;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.FixedThreadPool;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class FileProxy implements Proxy {
    private volatile P2pStatisticsListener p2pStatisticsListener;
    private volatile TrackerClient tracker;
    private final String token;
    private P2pConfig config;
    /**
     * Copy-on-write so listeners can be added or removed while a downloader iterates them; passed
     * to each new FileDownloader.
     */
    private final List<FileDownloadListener> listeners = new CopyOnWriteArrayList<>();
    private Context context;
    private FileDownloader fileDownloader;
    /**
     * Set by pause and cleared only when downloadFile resumes the same URL.
     */
    private boolean paused;
    private volatile String fileId;
    /**
     * Not synchronized; init returns the first instance and ignores any later context, token and
     * config.
     */
    private static FileProxy singleton;
    /**
     * The tracker setup of the current download; stopP2p clears it, so a setup that ends later
     * stops its tracker instead of storing it.
     */
    private InitTrackerRunnable initTracker;

    /**
     * Logs an error but still returns null when init has not been called.
     */
    public static FileProxy getInstance() {
        if (singleton == null) {
            Logger.wtf("FileProxy is not initialized!");
        }
        return singleton;
    }

    public static FileProxy init(Context context, String token, P2pConfig config) {
        if (singleton != null) {
            return singleton;
        }
        singleton = new FileProxy(context, token, config);
        return singleton;
    }

    private FileProxy(Context context, String token, P2pConfig conf) {
        this.token = token;
        this.config = conf;
        this.context = context;
    }

    /**
     * Returns null when the channel id cannot be built or its builder throws; the piece length for
     * files and the configured channel prefix go into that id, and doChannelReq is called before
     * the tracker is returned.
     */
    private TrackerClient initTrackerClient(String url, String channelId) {
        Logger.i("Init tracker");
        String channelIdFile;
        try {
            channelIdFile = UtilFunc.getChannelIdFile(url, this.config.getWsSignalerAddr(), "v4", channelId, this.config.getChannelIdPrefix(), config.getPieceLengthForFile());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (channelIdFile == null) {
            return null;
        }

        TrackerClient tracker = new TrackerClient(token, channelIdFile, config, p2pStatisticsListener, P2pEngine.natType, getMediaType(), false, false);
        tracker.doChannelReq();
        return tracker;
    }


    public boolean isPaused() {
        return paused;
    }

    public DownloadInfo downloadFile(@NonNull URL url, @NonNull String fileId, @NonNull String channelId, boolean p2pEnabled) {
        try {
            // The resume path needs the active downloader to have the same URL and still report
            // downloading; completed comes from the cache state, and the in-progress flag is its
            // inverse.
            if (fileDownloader != null && fileDownloader.getSourceInfo().url.equals(url.toString())
                    && fileDownloader.isDownloading()) {
                Logger.i("Resume download " + url);
                fileDownloader.start();
                paused = false;

                SourceInfo sourceInfo = fileDownloader.getSourceInfo();
                File cacheFile = fileDownloader.getCacheFile();
                boolean completed = fileDownloader.isCached();
                DownloadInfo info = new DownloadInfo(sourceInfo.length, sourceInfo.url, cacheFile.getName(), cacheFile, completed, !completed, sourceInfo.mime);
                return info;
            }
            // A new download stops P2P of the previous one first, which also makes any tracker
            // setup still running discard its result.
            stopP2p();

            File cacheRoot = null;
            if (this.config.getFileCacheDirectory() != null) {
                cacheRoot = this.config.getFileCacheDirectory();
            } else {
                cacheRoot = StorageUtils.getIndividualCacheDirectory(context);
            }
            Logger.d("downloadFile cacheRoot " + cacheRoot);
            // The fileId here is the method parameter, which shadows the field; the cache file is
            // named fileId unless fileId equals the URL, so fileId movie1 gives movie1, while a
            // fileId equal to the URL gives the Md5FileNameGenerator name of that URL.
            FileNameGenerator fileNameGenerator = new FileNameGenerator() {
                @Override
                public String generate(String url) {
                    if (!fileId.equals(url)) {
                        return fileId;
                    } else {
                        return new Md5FileNameGenerator().generate(url);
                    }
                }
            };
            // Disk usage is capped at the configured max buffer size, the same limit the source
            // length is checked against below.
            TotalSizeLruDiskUsage diskUsage = new TotalSizeLruDiskUsage(config.getMaxBufferSize());
            SourceInfoStorage sourceInfoStorage = SourceInfoStorageFactory.newEmptySourceInfoStorage();
            HeaderInjector headerInjector;
            if (this.config.getHttpHeadersForFile() != null) {
                // Every request for the file gets the same configured header map, whatever its
                // URL.
                headerInjector = new HeaderInjector() {
                    @Override
                    public Map<String, String> addHeaders(String url) {
                        return config.getHttpHeadersForFile();
                    }
                };
            } else {
                headerInjector = new EmptyHeadersInjector();
            }
            Config conf = new Config(cacheRoot, fileNameGenerator, diskUsage, sourceInfoStorage, headerInjector, 0);
            UrlSource source;
            // P2P needs both the caller's flag and the config flag; with a plain HTTP source the
            // tracker setup below creates nothing.
            if (p2pEnabled && config.isP2pEnabled()) {
                source = new FileHybridUrlSource(url.toString(), conf.sourceInfoStorage, conf.headerInjector, config);
            } else {
                source = new HttpUrlSource(url.toString(), conf.sourceInfoStorage, conf.headerInjector);
            }

            FileCache cache = new FileCache(conf.generateCacheFile(url.toString()), conf.diskUsage);
            // The calling thread blocks until the fetch task counts the latch down; an interrupt
            // while waiting reaches the caller through sneakyThrow.
            CountDownLatch waiter = new CountDownLatch(1);
            FixedThreadPool.getInstance().execute(new FetchContentInfoRunnable(waiter, source));

            waiter.await();
            // The source must report a length and accept range requests.
            if (!(source.length() > 0 && source.getSourceInfo().isRangeAccepted)) {
                Logger.e("source " + source + " fetch content info failed");
                throw new ProxyCacheException("source " + source + " fetch content info failed");
            }
            // Files larger than the disk cache cap are refused, so a 600 MB source with a 500 MB
            // max buffer size throws here.
            if (source.length() > config.getMaxBufferSize()) {
                Logger.e("source " + source + " length < disk cache limit");
                throw new ProxyCacheException("source " + source + " length < disk cache limit");
            }
            Logger.i("source content info: " + source);

            // The source info is handed to Piece through a static call before the downloader is
            // created.
            Piece.setSourceInfo(source.getSourceInfo());
            // start downloading; the downloader of an earlier file stops
            if (fileDownloader != null) {
                fileDownloader.shutdown();
            }
            this.fileDownloader = new FileDownloader(source, cache, conf, config, this.listeners);
            // An already cached file returns at once, marked complete, with no download started
            // and no tracker set up.
            if (fileDownloader.isCached()) {
                return new DownloadInfo(source.length(), source.getUrl(), fileNameGenerator.generate(source.getUrl()), fileDownloader.getCacheFile(), true, false, source.getSourceInfo().mime);
            }
            fileDownloader.start();
            // Stored before it is queued so that its run can check it is still the current setup.
            initTracker = new InitTrackerRunnable(source, channelId);
            FixedThreadPool.getInstance().execute(initTracker);
            return new DownloadInfo(source.length(), source.getUrl(), fileNameGenerator.generate(source.getUrl()), fileDownloader.getCacheFile(), false, true, source.getSourceInfo().mime);
        } catch (Throwable e) {
            // Every throwable, including InterruptedException and ProxyCacheException, reaches the
            // caller unwrapped even though the method declares no checked exceptions.
            throw sneakyThrow(e);
        }
    }

    /**
     * Deletes the finished file, or if it is absent, the same name with a .download suffix in the
     * same folder; returns false when neither exists or deletion fails.
     */
    public boolean deleteFile(File file) {
        if (file.exists()) {
            Logger.w("delete file " + file);
            return file.delete();
        }
        // 未开始或下载中 任务中断的情况
        File tempFile = new File(file.getParentFile(), file.getName() + ".download");
        if (tempFile.exists()) {
            Logger.w("delete file " + tempFile);
            return tempFile.delete();
        }
        return false;
    }

    public boolean isDownloading() {
        return fileDownloader != null && fileDownloader.isDownloading();
    }

    public boolean isDownloadingUrl(String url) {
        if (fileDownloader == null) {
            return false;
        } else {
            // Compares against the source info URL as a string, so the caller must pass the same
            // spelling that was downloaded.
            return fileDownloader.isDownloading() && url.equals(fileDownloader.getSourceInfo().url);
        }
    }

    public void pause() {
        if (fileDownloader == null) {
            return;
        }
        fileDownloader.pause();
        paused = true;
    }

    @Override
    public int startLocalServer(Context context) {
        return 0;
    }

    @Override
    public void shutdown() {
        Logger.w("FileProxy shutdown");
        stopP2p();
        if (fileDownloader == null) {
            return;
        }
        fileDownloader.shutdown();
        fileDownloader = null;
    }

    @Override
    public boolean restartP2p(Context context, URL newUrl) {
        Logger.w("FileProxy restartP2p");
        if (fileDownloader == null) {
            return false;
        }
        String oldUrl = fileDownloader.getSourceInfo().url;
        String newUrlStr = newUrl.toString();
        if (newUrlStr.equals(oldUrl)) {
            return false;
        } else {
            stopP2p();
            return true;
        }
    }

    @Override
    public synchronized void stopP2p() {
        initTracker = null;
        if (tracker != null) {
            Logger.i("FileProxy stop p2p");
            tracker.stopP2p();
            tracker = null;
        }
    }

    @Override
    public String getProxyUrl(@NonNull URL originalUrl, @NonNull String videoId) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public boolean isConnected() {
        if (tracker == null) {
            return false;
        } else {
            return tracker.isConnected();
        }
    }

    @Override
    public boolean isServerRunning() {
        return false;
    }

    /**
     * 获取peerId
     */
    @Override
    public String getPeerId() {
        if (tracker != null && tracker.getPeerId() != null) {
            return tracker.getPeerId();
        } else {
            return "";
        }
    }

    @Override
    public String getMediaType() {
        return "file";
    }

    /**
     * p2p统计监听
     */
    @Override
    public void addP2pStatisticsListener(P2pStatisticsListener listener) {
        p2pStatisticsListener = listener;
        if (tracker != null) {
            tracker.setP2pListener(listener);
        }
    }

    /**
     * Added both to the kept list, for downloaders created later, and to the current downloader if
     * there is one.
     */
    public void registerDownloadListener(FileDownloadListener listener) {
        listeners.add(listener);
        if (fileDownloader != null) {
            fileDownloader.registerDownloadListener(listener);
        }
    }

    public void unregisterDownloadListener(FileDownloadListener listener) {
        listeners.remove(listener);
        if (fileDownloader != null) {
            fileDownloader.unregisterDownloadListener(listener);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Builds the tracker off the calling thread, and only for a FileHybridUrlSource, so HTTP-only
     * downloads get no tracker.
     */
    private final class InitTrackerRunnable implements Runnable {

        private final UrlSource source;
        private final String channelId;

        public InitTrackerRunnable(UrlSource source, String channelId) {
            this.source = source;
            this.channelId = channelId;
        }

        @Override
        public void run() {
            if (source instanceof FileHybridUrlSource) {
                TrackerClient trackerClient = initTrackerClient(source.getUrl(), channelId);
                // The check and the store happen under one lock, so stopP2p cannot run between
                // them.
                synchronized (FileProxy.this) {
                    // another download or shutdown came meanwhile
                    if (initTracker != this) {
                        if (trackerClient != null) {
                            trackerClient.stopP2p();
                        }
                        return;
                    }
                    // A null tracker is stored as well when the channel id could not be built.
                    tracker = trackerClient;
                }
                ((FileHybridUrlSource) source).setTracker(tracker);
            }
        }
    }
}
