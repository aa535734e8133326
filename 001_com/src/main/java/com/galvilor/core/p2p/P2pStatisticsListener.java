package com.galvilor.core.p2p;

import java.util.List;
import java.util.Map;

/**
 * BaseScheduler calls these on the main thread with per-event increments in kilobytes, not running
 * totals.
 */
public interface P2pStatisticsListener {
    void onPeers(List<String> peers);
    void onServerConnected(boolean connected);
    void onP2pDownloaded(long bytes);
    void onP2pUploaded(long bytes);
    void onHttpDownloaded(long bytes);

    /**
     * The peers and their speeds in bytes per ms, reported every 15 s by the HlsScheduler.
     */
    default void onAnnouncePeers(List<String> peerIds, long totalSpeed, long uploadSpeed, long downloadSpeed) {
    }

    /**
     * Each peer's download speed in bytes per ms, reported with onAnnouncePeers.
     */
    default void onDcStatus(Map<String, Integer> status) {
    }
}
