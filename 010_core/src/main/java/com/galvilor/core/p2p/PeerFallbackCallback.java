/*
 * HTTP callback used when a peer download fails. On success it completes the waiting segment,
 * caches it, announces it to peers and counts the HTTP traffic. Results reach the waiting thread
 * through the segment's buffer and a notify on the segment's monitor. A failure marks the segment
 * completed instead, so the waiter can wake without data. The stored prefix is merged in front of
 * the response body before it is buffered.
 */
package com.galvilor.core.p2p;

import com.galvilor.core.segment.HttpLoader;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

class PeerFallbackCallback implements SegmentLoaderCallback {
    @Override
    public void onFailure(String reason) {
        Logger.e("failed to request ts from %s", segment.getSegId());
        segment.setCompleted(true);
        synchronized (segment) {
            segment.notify();
        }
    }

    @Override
    public void onResponse(byte[] data, String contentType) {
        Logger.d("receive ts from http size %d segId %s", data.length, segment.getSegId());
        if (!segment.isCompleted()) {
            byte[] buffer = UtilFunc.mergeBytes(prefix, data);
            segment.setBuffer(buffer);
            segment.setContentType(contentType);
            if (segment != null) {
                synchronized (segment) {
                    segment.notify();
                }
            }
        }
        // The segment is cached only if destroy has not run (cancel flag clear, cache non-null),
        // the segId is not cached yet and the buffer is non-empty. This check also runs when the
        // segment was already completed.
        if (!HttpLoader.cancelled && scheduler.cache != null && !scheduler.cache.containsSegment(segment.getSegId()) && segment.getBuffer() != null && segment.getBufLength() > 0) {
            synchronized (scheduler.cache) {
                if (scheduler.cache != null) {
                    scheduler.cache.putSegment(segment.getSegId(), segment);
                }
            }
        }
        // An sn already in haveSNs was announced and counted before, so neither step is repeated.
        if (scheduler.haveSNs.contains(segment.getSN())) {
            return;
        }
        scheduler.lastRequestedSN = segment.getSN();
        scheduler.pieceSegIds.put(segment.getSN(), segment.getSegId());
        scheduler.broadcastHave(segment.getSN());
        // Integer division: a 1500-byte body counts as 1 KB, and a 1000-byte body counts as 0.
        long kb = data.length / 1024;
        scheduler.httpDownloaded += kb;
        if (scheduler.statisticsListener!= null) {
            scheduler.statisticsListener.onHttpDownloaded(kb);
        }
    }

    PeerFallbackCallback(Scheduler scheduler, Segment segment, byte[] prefix) {
        this.scheduler = scheduler;
        this.segment = segment;
        this.prefix = prefix;
    }

    private final byte[] prefix;

    final Scheduler scheduler;

    final Segment segment;
}
