package com.galvilor.core.tracking;

import com.galvilor.core.p2p.Scheduler;

import java.io.File;

/**
 * What the schedulers and sources ask of the tracker: the stream facts it keeps for
 * the whole process, and the scheduler that serves the current stream.
 */
public class TrackerClient {

    private static volatile boolean live;
    private static volatile long endSN = -1;
    private static volatile File cacheDir;
    private static volatile boolean httpRangeSupported;

    private final Scheduler scheduler;

    public TrackerClient(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public static boolean isLive() {
        return live;
    }

    public static void setIsLive(boolean isLive) {
        live = isLive;
    }

    /**
     * The last sequence number of a VOD stream, or -1 while unknown.
     */
    public static long getEndSN() {
        return endSN;
    }

    public static void setEndSN(long sn) {
        endSN = sn;
    }

    /**
     * Where the schedulers keep their disk caches.
     */
    public static File getCacheDir() {
        return cacheDir;
    }

    public static void setCacheDir(File dir) {
        cacheDir = dir;
    }

    /**
     * Whether the origin serves byte ranges, so a partial peer download can be finished over
     * HTTP.
     */
    public static boolean isHttpRangeSupported() {
        return httpRangeSupported;
    }

    public static void setHttpRangeSupported(boolean supported) {
        httpRangeSupported = supported;
    }

    /**
     * True while the scheduler has a peer to load from.
     */
    public boolean isConnected() {
        return scheduler.getPeersNum() > 0;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }
}
