package com.galvilor.core.hls;

import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.segment.SegmentManager;

/**
 * Cleans an HlsScheduler's records when its cache drops a segment.
 */
class SegmentManagerCallback implements SegmentManager.Observer {

    private final HlsScheduler scheduler;

    SegmentManagerCallback(HlsScheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Live streams keep segments in memory only, so a segment leaving memory is gone.
     */
    @Override
    public void onMemorySegmentRemoved(long sn) {
        // A VOD segment leaving memory may still be on disk, so its records are kept.
        if (scheduler.live) {
            forget(sn);
        }
    }

    /**
     * A VOD segment leaving the disk cache is gone: peers are told, and prefetching pauses near
     * it.
     */
    @Override
    public void onDiskSegmentRemoved(long sn) {
        if (scheduler.live) {
            return;
        }
        scheduler.lastCheckSN = sn;
        forget(sn);
        for (DataChannel peer : scheduler.peers.getChannels()) {
            // LOST goes only to channels that are connected.
            if (peer.connected) {
                peer.sendMsgLost(sn);
            }
        }
    }

    /**
     * Removes the sn from all three scheduler maps together, so none of them keeps a record that
     * the others have dropped.
     */
    private void forget(long sn) {
        scheduler.receivedSNs.remove(sn);
        scheduler.requestCounts.remove(sn);
        scheduler.snToSegId.remove(sn);
    }
}
