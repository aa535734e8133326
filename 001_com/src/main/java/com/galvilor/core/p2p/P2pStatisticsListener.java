package com.galvilor.core.p2p;

import java.util.List;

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
}
