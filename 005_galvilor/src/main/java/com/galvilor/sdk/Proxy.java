package com.galvilor.sdk;

import android.content.Context;

import com.galvilor.core.p2p.P2pStatisticsListener;

import java.io.IOException;
import java.net.URL;

/**
 * A local proxy for one kind of media, as P2pEngine drives it.
 */
public interface Proxy {

    /**
     * Returns the port bound, or a value below 1 when no server runs.
     */
    int startLocalServer(Context context) throws IOException;

    /**
     * The URL the player should open instead of originalUrl.
     */
    String getProxyUrl(URL originalUrl, String videoId);

    void shutdown();

    boolean restartP2p(Context context, URL url);

    void stopP2p();

    void addP2pStatisticsListener(P2pStatisticsListener listener);

    boolean isConnected();

    /**
     * A port below 1 from startLocalServer means no server runs, which this should then report as
     * false.
     */
    boolean isServerRunning();

    String getPeerId();

    /**
     * "hls", "dash", "mp4" or "file".
     */
    String getMediaType();
}
