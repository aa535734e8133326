package com.galvilor.sdk;

import android.content.Context;

import com.galvilor.core.download.DownloadInfo;
import com.galvilor.core.download.FileDownloadListener;
import com.galvilor.core.logger.LoggerUtil;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.tracking.TrackerClient;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The SDK's entry point for the host app: init once, then ask for a proxy URL per stream.
 */
public final class P2pEngine {

    /**
     * NAT type sent to the tracker; stays "Unknown" while nothing detects it.
     */
    public static String natType = "Unknown";

    private static P2pEngine instance;
    private final Context context;
    private Proxy currentProxy;
    private String currentUrl;

    private P2pEngine(Context context, String token, P2pConfig config) {
        this.context = context;
        // The logger is set up before anything else here logs.
        new LoggerUtil(config.isLogEnabled(), config.getLogLevel()).init(context);
        // Set before any proxy is created.
        TrackerClient.setCacheDir(new File(context.getCacheDir(), "galvilor"));
        Proxy hls = M3u8Proxy.init(token, config);
        Proxy dash = MpdProxy.init(token, config);
        Proxy mp4 = Mp4Proxy.init(token, config);
        // FileProxy receives the context but is left out of the loop below, so no local server of
        // it is started here.
        FileProxy.init(context, token, config);
        // Each proxy starts its own server; one failing leaves the others up.
        for (Proxy proxy : new Proxy[]{hls, dash, mp4}) {
            try {
                proxy.startLocalServer(context);
            } catch (IOException e) {
                Logger.e("start local server failed: " + e.getMessage());
            }
        }
    }

    public static synchronized P2pEngine init(Context context, String token, P2pConfig config) {
        if (instance == null) {
            // The application context is kept so the singleton holds no Activity. Later calls
            // return this instance and ignore their token and config.
            instance = new P2pEngine(context.getApplicationContext(), token, config);
        }
        return instance;
    }

    public static P2pEngine getInstance() {
        if (instance == null) {
            // Only logs; before init the result is null.
            Logger.wtf("P2pEngine is not initialized!");
        }
        return instance;
    }

    public String parseStreamUrl(String url) {
        // Same as passing an empty videoId.
        return parseStreamUrl(url, "");
    }

    /**
     * Returns the local proxy URL for the stream, or the URL itself for a media type no proxy
     * serves. Resolves redirects over the network, so it must not run on the main thread.
     */
    public String parseStreamUrl(String url, String videoId) {
        URL streamUrl;
        try {
            streamUrl = new URL(url);
        } catch (MalformedURLException e) {
            Logger.e("invalid stream url " + url);
            return url;
        }
        // Only the path suffix counts, case-sensitively, and getPath leaves out the query:
        // "/v/a.m3u8?x=1" has the path "/v/a.m3u8" and goes to M3u8Proxy.
        Proxy proxy = proxyFor(streamUrl.getPath());
        if (proxy == null) {
            return url;
        }
        // Asking again for the same URL does not restart P2P. A switch to another proxy first
        // stops the P2P of the old one; a new URL on the same proxy only restarts it.
        if (!url.equals(currentUrl)) {
            if (currentProxy != null && currentProxy != proxy) {
                currentProxy.stopP2p();
            }
            proxy.restartP2p(context, streamUrl);
            currentUrl = url;
        }
        // Updated even when nothing was restarted.
        currentProxy = proxy;
        return proxy.getProxyUrl(streamUrl, videoId);
    }

    private Proxy proxyFor(String path) {
        if (path.endsWith(".m3u8")) {
            return M3u8Proxy.getInstance();
        }
        if (path.endsWith(".mpd")) {
            return MpdProxy.getInstance();
        }
        if (path.endsWith(".mp4")) {
            return Mp4Proxy.getInstance();
        }
        return null;
    }

    public void stopP2p() {
        if (currentProxy != null) {
            currentProxy.stopP2p();
        }
    }

    public boolean restartP2p() {
        // False before any proxied parseStreamUrl call and after shutdown.
        if (currentProxy == null || currentUrl == null) {
            return false;
        }
        try {
            return currentProxy.restartP2p(context, new URL(currentUrl));
        } catch (MalformedURLException e) {
            return false;
        }
    }

    public void shutdown() {
        M3u8Proxy.getInstance().shutdown();
        MpdProxy.getInstance().shutdown();
        Mp4Proxy.getInstance().shutdown();
        FileProxy.getInstance().shutdown();
        // Afterwards isConnected and isServerRunning are false and getPeerId is "" until the next
        // proxied parseStreamUrl.
        currentProxy = null;
        currentUrl = null;
    }

    public boolean isConnected() {
        return currentProxy != null && currentProxy.isConnected();
    }

    public String getPeerId() {
        // "" rather than null when no proxy is current.
        return currentProxy != null ? currentProxy.getPeerId() : "";
    }

    public boolean isServerRunning() {
        return currentProxy != null && currentProxy.isServerRunning();
    }

    public void addP2pStatisticsListener(P2pStatisticsListener listener) {
        // The listener is registered with every proxy, so it hears whichever one becomes current.
        M3u8Proxy.getInstance().addP2pStatisticsListener(listener);
        MpdProxy.getInstance().addP2pStatisticsListener(listener);
        Mp4Proxy.getInstance().addP2pStatisticsListener(listener);
        FileProxy.getInstance().addP2pStatisticsListener(listener);
    }

    /**
     * Downloads url into a file, with P2P assist when p2pEnabled and the config allow it, or
     * resumes it when it is the paused download; the listeners hear how it goes. The file is
     * named fileId (or the MD5 of the URL when fileId is the URL); peers meet in the channel of
     * channelId (or of the URL when empty). Asks the origin for the length first, so it must not
     * run on the main thread. Throws ProxyCacheException when the origin gives no length or no byte
     * ranges, or the file is larger than the config's maxBufferSize.
     */
    public DownloadInfo downloadFile(URL url, String fileId, String channelId, boolean p2pEnabled) {
        return FileProxy.getInstance().downloadFile(url, fileId, channelId, p2pEnabled);
    }

    public void pause() {
        FileProxy.getInstance().pause();
    }

    public boolean isPaused() {
        return FileProxy.getInstance().isPaused();
    }

    /**
     * True from the start of a download until it completes, fails or is shut down, also while
     * paused.
     */
    public boolean isDownloading() {
        return FileProxy.getInstance().isDownloading();
    }

    public boolean isDownloadingUrl(String url) {
        return FileProxy.getInstance().isDownloadingUrl(url);
    }

    /**
     * Deletes a downloaded file, or the bytes saved so far of an unfinished one.
     */
    public boolean deleteFile(File file) {
        return FileProxy.getInstance().deleteFile(file);
    }

    public void registerDownloadListener(FileDownloadListener listener) {
        FileProxy.getInstance().registerDownloadListener(listener);
    }

    public void unregisterDownloadListener(FileDownloadListener listener) {
        FileProxy.getInstance().unregisterDownloadListener(listener);
    }
}
