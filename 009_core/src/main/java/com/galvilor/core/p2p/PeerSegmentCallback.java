package com.galvilor.core.p2p;

import com.galvilor.core.segment.Segment;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.galvilor.core.utils.CBTimer;
import com.orhanobut.logger.Logger;

import java.util.Map;

/**
 * A segment asked of one peer for the player: hands it over (the scheduler caches and counts it
 * when the channel reports the response), or on failure loads it over HTTP instead.
 */
class PeerSegmentCallback implements SegmentLoaderCallback {

    private final Scheduler scheduler;
    private final DataChannel peer;
    private final long sn;
    private final Segment segment;
    private final Map<String, String> headers;

    PeerSegmentCallback(Scheduler scheduler, DataChannel peer, long sn, Segment segment, Map<String, String> headers) {
        this.scheduler = scheduler;
        this.peer = peer;
        this.sn = sn;
        this.segment = segment;
        this.headers = headers;
    }

    @Override
    public void onResponse(byte[] data, String contentType) {
        CBTimer.getInstance().updateAvailableSpanWithSegmentDuration(segment.getDuration());
        // Sets the buffer and notifies under the segment's lock, as the HTTP path does, so the
        // player's wait ends.
        scheduler.currentSN = sn;
        synchronized (segment) {
            segment.setBuffer(data);
            segment.setContentType(contentType);
            segment.notify();
        }
    }

    @Override
    public void onFailure(String reason) {
        Logger.w("peer %s failed to send %s, turn to http", peer.remotePeerId, segment.getSegId());
        // The same segment and headers go to HTTP, so a thread waiting on this segment still gets
        // its data there.
        scheduler.loadSegmentFromHttp(segment, headers);
    }
}
