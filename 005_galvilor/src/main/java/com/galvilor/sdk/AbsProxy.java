/*
 * Serves media through a local HTTP server on the loopback address and attaches a P2P tracker to
 * it. getProxyUrl records the source URL, its redirect target and the video id, and rewrites the
 * URL to point at the local port. The tracker field is read by stopP2p, isConnected and getPeerId,
 * and the statistics listener is handed to it. shutdown stops P2P before the server. restartP2p
 * cancels pending segment requests, drops the old tracker, and brings the server back up only if
 * it is not already running.
 */
package com.galvilor.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.segment.SegmentHttpLoader;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.UrlRedirectResolver;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import fi.iki.elonen.NanoHTTPD;

public abstract class AbsProxy implements Proxy {
    protected URL originalURL;
    protected URL originalLocation;
    protected final int PROXY_READ_TIMEOUT = 50000;
    protected final int PREFETCH_SEGMENTS = 2;
    protected final String LOCAL_IP = "127.0.0.1";
    protected int currentPort;
    /**
     * Never assigned in this class; shutdown stops it only while isServerRunning is true.
     */
    protected NanoHTTPD localServer;
    protected boolean isServerRunning;
    /**
     * Volatile so other threads see a tracker that is set, or cleared by stopP2p; null means P2P
     * is not running.
     */
    protected volatile TrackerClient tracker;
    /**
     * Reset to zero on each restartP2p.
     */
    protected int prefetchSegs = 0;
    protected P2pStatisticsListener listener;
    protected final String token;
    protected P2pConfig config;
    protected String videoId;

    public AbsProxy(String token, P2pConfig config, int localPort) {
        this.currentPort = localPort;
        this.token = token;
        this.config = config;
    }

    @Override
    public String getProxyUrl(@NonNull URL originalUrl, @NonNull String videoId) {
        // A negative port means no local server is available, so the player gets the untouched URL
        // and none of the fields below change.
        if (currentPort < 0) {
            // 端口不通则回滚到原始地址
            Logger.e("Port < 0, fallback to original url");
            return originalUrl.toString();
        }
        this.originalURL = originalUrl;
        // Kept beside originalURL because the redirect target can differ from the requested URL.
        this.originalLocation = UrlRedirectResolver.resolve(originalUrl);
        String path = originalURL.getPath();
        String query = originalURL.getQuery();
        // Only host, port and scheme change: path /v/a.m3u8 with query t=1 on port 8080 becomes
        // the loopback host on port 8080 with /v/a.m3u8?t=1; Locale.ENGLISH keeps the port digits
        // ASCII.
        String proxyUrl = String.format(Locale.ENGLISH, "http://%s:%d%s", LOCAL_IP, currentPort, path);
        if (query != null) {
            proxyUrl = String.format(Locale.ENGLISH, "%s?%s", proxyUrl, query);
        }
        this.videoId = videoId;
        return proxyUrl;
    }

    /**
     * 释放资源
     */
    @Override
    public void shutdown() {
        stopP2p();
        if (isServerRunning && localServer != null) {
            localServer.stop();
            isServerRunning = false;
        }
    }

    /**
     * 重启p2p引擎
     */
    @Override
    public boolean restartP2p(Context context, URL newUrl) {
        Logger.w("AbsProxy restartP2p");
        // Pending segment downloads are cancelled first so no request for the old stream completes
        // after the restart.
        SegmentHttpLoader.cancelAllRequests();
        if (tracker != null) { // tracker initiated
            stopP2p();
        }
        prefetchSegs = 0;
        if (!isServerRunning) {
            try {
                Logger.i("engine restart server");
                // A negative port or an IOException reports the restart as failed; an already
                // running server is reused and counts as success.
                int port = startLocalServer(null);
                if (port < 0) {
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public void stopP2p() {
        if (tracker != null) {
            Logger.i("AbsProxy stop p2p");
            tracker.stopP2p();
            // Cleared so isConnected and getPeerId report no tracker until a new one is set.
            tracker = null;
        }
    }

    /**
     * p2p统计监听
     */
    @Override
    public void addP2pStatisticsListener(P2pStatisticsListener listener) {
        this.listener = listener;
        // The listener is also kept in the field, so a tracker created later can be given it.
        if (tracker != null) {
            tracker.setP2pListener(listener);
        }
    }

    @Override
    public boolean isConnected() {
        return tracker != null && tracker.isConnected();
    }

    @Override
    public boolean isServerRunning() {
        return isServerRunning;
    }

    /**
     * 获取peerId
     */
    @Override
    public String getPeerId() {
        // Returns an empty string, not null, when there is no tracker or it has no peer id yet.
        if (tracker != null && tracker.getPeerId() != null) {
            return tracker.getPeerId();
        } else {
            return "";
        }
    }
}
