/*
 * Keeps a Scheduler's request bookkeeping in step with the segment cache. In live mode a cached
 * segment drops its pending request entries; in other modes an evicted segment does so and is
 * announced to every connected peer.
 */
package app.webrtc.channel;

import com.galvilor.core.segment.SegmentManager;

class SegmentEvictionListener implements SegmentManager.Listener {

    final Scheduler scheduler;

    SegmentEvictionListener(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onSegmentCached(long sn) {
        if (scheduler.isLive) {
            scheduler.requestTasks.remove(sn);
            scheduler.requestingSns.remove(sn);
            scheduler.requestedSns.remove(sn);
        }
    }

    @Override
    public void onSegmentEvicted(long sn) {
        // Runs in both modes, before the mode check.
        Scheduler.onSegmentRemoved(sn);
        if (!scheduler.isLive) {
            scheduler.requestTasks.remove(sn);
            scheduler.requestingSns.remove(sn);
            scheduler.requestedSns.remove(sn);

            // 通知所有已连接的节点
            for (PeerSession peer : scheduler.peerManager.getPeers()) {
                if (peer.connected) {
                    peer.sendSegmentRemoved(sn);
                }
            }
        }
    }

}
