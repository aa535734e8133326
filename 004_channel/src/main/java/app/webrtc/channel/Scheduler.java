package app.webrtc.channel;

import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.segment.SegmentManager;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds a stream's segment cache, its peers and which SNs are being or have been requested. A
 * {@link SegmentEvictionListener} keeps that tracking in step with the cache.
 */
class Scheduler {

    final boolean isLive;
    /**
     * The pending request task per SN.
     */
    final Map<Long, Runnable> requestTasks = new ConcurrentHashMap<>();
    /**
     * SNs asked for and not answered yet.
     */
    final Set<Long> requestingSns = ConcurrentHashMap.newKeySet();
    /**
     * SNs asked for before.
     */
    final Set<Long> requestedSns = ConcurrentHashMap.newKeySet();
    final PeerManager peerManager = new PeerManager();
    final SegmentManager segmentManager;

    /**
     * Live streams keep segments in memory only; VOD also keeps up to the config's buffer size
     * on disk in cacheDir.
     */
    Scheduler(P2pConfig config, boolean isLive, File cacheDir) {
        this.isLive = isLive;
        // Zero leaves live streams no disk buffer, so a segment evicted from memory is gone.
        long maxBufferSize = isLive ? 0 : config.getMaxBufferSize();
        segmentManager = new SegmentManager(config.getMemoryCacheCountLimit(), maxBufferSize, cacheDir);
        // The listener gets this scheduler so it can clear the three SN collections and notify its
        // peers when a segment leaves the cache.
        segmentManager.setListener(new SegmentEvictionListener(this));
    }

    /**
     * A segment left the cache of some scheduler, live or VOD.
     */
    static void onSegmentRemoved(long sn) {
        // Static, so it cannot reach any one scheduler's state; it only logs.
        Logger.d("segment " + sn + " removed from cache");
    }
}
