/*
 * Receives the result of an HTTP segment load started by the Scheduler and hands the bytes to
 * whoever waits on the segment's monitor. It then stores the segment in the shared cache,
 * announces its SN to peers and adds to the HTTP download counter. On failure it marks the segment
 * completed and wakes the waiter with no buffer set.
 */
package com.galvilor.core.p2p;

import com.galvilor.core.segment.HttpLoader;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.orhanobut.logger.Logger;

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
    public void onFailure(String err) {
        Logger.e("failed to request ts from %s", segment.getSegId());
        // Marking it completed first means a response arriving later is not copied into the
        // segment, because onResponse checks isCompleted.
        segment.setCompleted(true);
        synchronized (segment) {
            segment.notify();
        }
    }

    @Override
    public void onResponse(byte[] response, String contentType) {
        Logger.d("receive ts from http size %d segId %s", response.length, segment.getSegId());
        // notify needs the segment's monitor held; without the synchronized block it throws
        // IllegalMonitorStateException.
        if (!segment.isCompleted()) {
            segment.setBuffer(response);
            segment.setContentType(contentType);
            synchronized (segment) {
                segment.notify();
            }
        }
        // Caching needs the loader not cancelled, a cache that destroy has not nulled, no existing
        // entry and a non-empty buffer.
        if (!HttpLoader.cancelled && scheduler.segmentCache != null && !scheduler.segmentCache.contains(segment.getSegId())
                && segment.getBuffer() != null && segment.getBufLength() > 0) {
            synchronized (scheduler.segmentCache) {
                // Checked again because destroy sets the volatile segmentCache to null from the
                // executor thread.
                if (scheduler.segmentCache != null) {
                    scheduler.segmentCache.put(segId, segment);
                }
            }
        }

        // An SN already held was announced and counted before, so it is neither re-broadcast nor
        // counted again.
        if (scheduler.haveSNs.contains(segment.getSN())) {
            return;
        }
        scheduler.lastSN = segment.getSN();
        scheduler.snToSegId.put(segment.getSN(), segId);  // 更新segId列表
        scheduler.broadcastHave(segment.getSN());   // have

        // Integer division truncates: a 1500-byte response adds 1 KB, and anything under 1024
        // bytes adds 0.
        long tmpHttpDownloaded = response.length / 1024;  // transform byte to kb
        scheduler.httpDownloaded += tmpHttpDownloaded;
        if (scheduler.statisticsListener != null) {
            scheduler.statisticsListener.onHttpDownloaded(tmpHttpDownloaded);
        }
    }
}
