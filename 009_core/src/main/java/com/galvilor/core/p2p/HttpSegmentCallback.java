/*
 * Completes a segment that the Scheduler loaded over HTTP. The thread waiting on the segment is
 * woken in both outcomes. On success the callback also updates the Scheduler's shared state
 * (current sn, cache, sn map and counters) and announces the sn to peers.
 */
package com.galvilor.core.p2p;

import com.galvilor.core.segment.Segment;
import com.galvilor.core.segment.SegmentCache;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.galvilor.core.utils.CBTimer;
import com.orhanobut.logger.Logger;

/**
 * A segment loaded over HTTP for the player: hands it over, then caches it, announces it to the
 * peers and counts it.
 */
class HttpSegmentCallback implements SegmentLoaderCallback {

    final Scheduler scheduler;
    final Segment segment;
    final String segId;

    HttpSegmentCallback(Scheduler scheduler, Segment segment, String segId) {
        this.scheduler = scheduler;
        this.segment = segment;
        this.segId = segId;
    }

    @Override
    public void onFailure(String reason) {
        Logger.e("http load of %s failed: %s", segId, reason);
        // The buffer stays null; notify is called while holding the segment's lock, as wait and
        // notify require.
        segment.setCompleted(true);
        synchronized (segment) {
            segment.notify();
        }
    }

    @Override
    public void onResponse(byte[] data, String contentType) {
        long sn = segment.getSN();
        CBTimer.getInstance().updateAvailableSpanWithSegmentDuration(segment.getDuration());
        scheduler.currentSN = sn;
        synchronized (segment) {
            // The buffer and content type are set under the lock before notify, so a woken waiter
            // finds a filled segment.
            segment.setBuffer(data);
            segment.setContentType(contentType);
            segment.notify();
        }
        SegmentCache cache = scheduler.segmentCache;
        if (cache != null) {
            cache.put(segId, segment);
        }
        scheduler.snToSegId.put(sn, segId);
        scheduler.broadcastHaveSN(sn);
        // Counts whole kilobytes, truncated: 102400 bytes count 100, and anything under 1024 bytes
        // counts 0.
        int kb = data.length / 1024;
        scheduler.httpDownloaded += kb;
        if (scheduler.statisticsListener != null) {
            scheduler.statisticsListener.onHttpDownloaded(kb);
        }
    }
}
