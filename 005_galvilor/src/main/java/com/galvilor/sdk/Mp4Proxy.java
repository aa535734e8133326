/*
 * Mp4Proxy keeps one process-wide instance that runs a local MP4 proxy server and, for each video,
 * a tracker client for peer-to-peer loading. startLocalServer builds the server from the config.
 * getProxyUrl probes the source on a pool thread and blocks until that probe ends. It then
 * registers the source with the server, starts tracker setup in the background and returns the
 * local URL without waiting for the tracker. The tracker made by a setup is stored and handed to
 * the source only while that setup is still the current one. stopP2p, called from shutdown,
 * restartP2p and each getProxyUrl, drops the pending setup and stops any stored tracker.
 */
package com.galvilor.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

import com.galvilor.core.download.CacheListener;
import com.galvilor.core.download.ProxyCacheException;
import com.galvilor.core.download.UrlSource;
import com.galvilor.core.download.headers.EmptyHeadersInjector;
import com.galvilor.core.download.headers.HeaderInjector;
import com.galvilor.core.download.sourcestorage.SourceInfoStorageFactory;
import com.galvilor.core.mp4.HybridMp4UrlSource;
import com.galvilor.core.mp4.Mp4ProxyServer;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.piece.Piece;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.FixedThreadPool;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

class Mp4Proxy implements Proxy {

    private final String token;
    /**
     * Volatile because isConnected and getPeerId read it without the lock, while pool threads and
     * stopP2p write it under the instance lock.
     */
    private volatile TrackerClient tracker;
    private boolean isServerRunning;
    private Mp4ProxyServer localServer;
    private P2pStatisticsListener p2pStatisticsListener;
    private final List<CacheListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String videoId;
    private URL originalURL;
    private P2pConfig config;
    private static Mp4Proxy singleton;
    private Context context;
    /**
     * The tracker setup of the current video; stopP2p clears it, so a setup that ends later
     * stops its tracker instead of storing it.
     */
    private InitTrackerRunnable initTracker;

    /**
     * Returns null, after logging, until init has run.
     */
    public static Mp4Proxy getInstance() {
        if (singleton == null) {
            Logger.wtf("Mp4Proxy is not initialized!");
        }
        return singleton;
    }

    /**
     * The first call wins: a later call returns the existing instance and ignores its token and
     * config.
     */
    public static Mp4Proxy init(String token, P2pConfig config) {
        if (singleton != null) {
            return singleton;
        }
        singleton = new Mp4Proxy(token, config);
        return singleton;
    }

    private Mp4Proxy(String token, P2pConfig config) {
        this.token = token;
        this.config = config;
    }

    /**
     * Runs on a pool thread. It returns null when deriving the channel id throws or yields null;
     * otherwise the client is built with the statistics listener current at that moment and sends
     * its channel request before being returned.
     */
    private TrackerClient initTrackerClient(String url, String videoId) {
        Logger.i("Init tracker");
        String channelId = null;
        try {
            channelId = UtilFunc.getChannelIdMp4(url, config.getWsSignalerAddr(), "v4", videoId,
                    config.getChannelIdPrefix(), config.getPieceLengthForMp4());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (channelId == null) {
            return null;
        }
        TrackerClient trackerClient = new TrackerClient(token, channelId, config, p2pStatisticsListener, P2pEngine.natType, getMediaType(), false, false);
        trackerClient.doChannelReq();
        return trackerClient;
    }

    @Override
    public int startLocalServer(Context context) {
        // Stops P2P and any earlier server first, so calling this again replaces the old server.
        shutdown();
        // A negative configured port means no server, and 0 is returned.
        if (config.getLocalPortMp4() >= 0) {
            final Mp4ProxyServer.Builder builder = new Mp4ProxyServer.Builder(context)
                    .maxCacheSize(config.getMaxBufferSize())
                    .localPort(config.getLocalPortMp4());
            if (config.getHttpHeadersForMp4() != null) {
                // The injector ignores the requested url and returns the config's headers each
                // time it is called.
                builder.headerInjector(new HeaderInjector() {
                    @Override
                    public Map<String, String> addHeaders(String url) {
                        return config.getHttpHeadersForMp4();
                    }
                });
            } else {
                builder.headerInjector(new EmptyHeadersInjector());
            }
            try {
                localServer = builder.build(config);
                isServerRunning = true;
            } catch (Exception e) {
                e.printStackTrace();
                isServerRunning = false;
            }
            // A build that throws leaves isServerRunning false, so 0 is returned instead of a
            // port.
            return isServerRunning ? localServer.getPort() : 0;
        } else {
            isServerRunning = false;
            return 0;
        }
    }

    @Override
    public void shutdown() {
        stopP2p();
        if (isServerRunning && localServer != null) {
            localServer.shutdown();
            isServerRunning = false;
        }
    }

    @Override
    public boolean restartP2p(Context context, URL url) {
        // The server is kept running; only P2P state and its current client connections are
        // dropped.
        if (!isServerRunning) {
            return false;
        }
        stopP2p();
        localServer.shutdownClients();
        return true;
    }

    @Override
    public synchronized void stopP2p() {
        // Cleared first so that a setup still running finds initTracker is no longer itself and
        // stops the tracker it built.
        initTracker = null;
        if (tracker != null) {
            Logger.i("Mp4Proxy stop p2p");
            tracker.stopP2p();
            tracker = null;
        }
    }

    @Override
    public String getProxyUrl(@NonNull URL originalURL, @NonNull String videoId) {
        try {
            this.originalURL = originalURL;
            // Without a running server the player is given the origin URL unchanged.
            if (!isServerRunning || localServer == null) {
                Logger.e( "Mp4Proxy local server is not running");
                return originalURL.toString();
            }
            // The previous video's tracker is stopped before videoId changes.
            stopP2p();
            this.videoId = videoId;

            final HeaderInjector headerInjector = new HeaderInjector() {
                @Override
                public Map<String, String> addHeaders(String url) {
                    return config.getHttpHeadersForMp4();
                }
            };

            HybridMp4UrlSource urlSource = new HybridMp4UrlSource(originalURL.toString(), SourceInfoStorageFactory.newEmptySourceInfoStorage(), headerInjector, config);
            // The calling thread waits on this latch until FetchContentInfoRunnable has finished
            // probing the source.
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            FixedThreadPool.getInstance().execute(new FetchContentInfoRunnable(countDownLatch, urlSource));
            // wait for urlSource length
            countDownLatch.await();

            // A length of 0 or less, or an origin that does not accept ranges, rejects the source,
            // and the ProxyCacheException reaches the caller through sneakyThrow.
            if (urlSource.length() <= 0 || !urlSource.getSourceInfo().isRangeAccepted) {
                Logger.w( "source " + urlSource + " fetch content info failed");
                throw new ProxyCacheException("source " + urlSource + " fetch content info failed");
            } else {
                Logger.i( "source content info: " + urlSource);
            }

            Piece.setSourceInfo(urlSource.getSourceInfo());
            String proxyUrl = localServer.getProxyUrl(originalURL.toString(), urlSource);

            // Assigned before execute, so the runnable sees itself as current unless stopP2p or
            // another getProxyUrl replaces it first.
            initTracker = new InitTrackerRunnable(urlSource, videoId);
            FixedThreadPool.getInstance().execute(initTracker);

            return proxyUrl;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The second constructor argument is the video id passed from getProxyUrl.
     */
    private final class InitTrackerRunnable implements Runnable {
        private final UrlSource source;
        private final String videoId;

        public InitTrackerRunnable(UrlSource source, String videoId) {
            this.source = source;
            this.videoId = videoId;
        }

        @Override
        public void run() {
            // getProxyUrl always passes a HybridMp4UrlSource.
            if (source instanceof HybridMp4UrlSource) {
                // The client is built outside the lock, so stopP2p is not held up while it is
                // created.
                TrackerClient trackerClient = initTrackerClient(source.getUrl(), videoId);
                synchronized (Mp4Proxy.this) {
                    // another video or shutdown came meanwhile
                    if (initTracker != this) {
                        if (trackerClient != null) {
                            trackerClient.stopP2p();
                        }
                        return;
                    }
                    // A failed setup stores null here, so isConnected stays false and getPeerId
                    // returns "".
                    tracker = trackerClient;
                }
                ((HybridMp4UrlSource) source).setTracker(tracker);
            }
        }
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
        return isServerRunning;
    }

    @Override
    public String getPeerId() {
        // Returns "" rather than null, both before a tracker exists and while it has no peer id.
        if (tracker == null || tracker.getPeerId() == null)
            return "";
        else
            return tracker.getPeerId();
    }

    @Override
    public String getMediaType() {
        return "mp4";
    }

    @Override
    public void addP2pStatisticsListener(P2pStatisticsListener listener) {
        // Kept for trackers created later; a tracker that already exists gets the listener
        // directly.
        p2pStatisticsListener = listener;
        if (tracker != null) {
            tracker.setP2pListener(listener);
        }
    }
}
