/*
 * Handles the HTTP result for one segment. A video payload is stored on the segment, recorded in
 * the scheduler's SN map and added to its segment manager. Threads waiting on the segment are
 * always woken and a GuardedObject event is fired. Only video payloads whose SN is not in the
 * blacklist then update lastSN, notify peers and count the downloaded bytes. Non-video responses
 * still release waiters but are neither stored nor counted.
 */
package com.galvilor.core.hls;

import com.galvilor.core.download.GuardedObject;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

class HttpLoadCallback implements SegmentLoaderCallback {
    final SegmentBase segment;
    final String segId;
    final HlsScheduler scheduler;

    HttpLoadCallback(final HlsScheduler scheduler, final SegmentBase segment, final String segId) {
        this.scheduler = scheduler;
        this.segment = segment;
        this.segId = segId;
    }

    @Override
    public void onFailure(final String errMsg, final boolean isLocalErr) {
        Logger.e("failed to request ts from %s", segment.getSegId());
        // Nothing is stored or counted here; the segment is handed to fireEvent with the error
        // message as its first argument instead of the segId.
        GuardedObject.fireEvent(errMsg, segment);
    }

    @Override
    public void onResponse(final byte[] buffer, final String contentType) {
        Logger.d("receive ts from http size %d SN %d segId %s", buffer.length, segment.getSN(), segment.getSegId());
        segment.setContentType(contentType);
        final boolean videoContentType = UtilFunc.isVideoContentType(contentType, buffer.length);
        if (videoContentType) {
            segment.setBuffer(buffer);
            scheduler.snToSegId.put(segment.getSN(), segId);
            // The manager is checked for null again under scheduler.lock, so the add does not run
            // on a manager that was cleared after the first check.
            if (scheduler.segmentManager != null && !scheduler.segmentManager.hasSegment(segment.getSegId())) {
                synchronized (scheduler.lock) {
                    if (scheduler.segmentManager != null) {
                        scheduler.segmentManager.addSegment(segId, segment);
                    }
                }
            }
        }
        // notifyAll needs the segment's monitor. It runs before the content-type check, so waiters
        // are released even when the payload was rejected.
        synchronized (segment) {
            segment.notifyAll();
        }
        GuardedObject.fireEvent(segId, segment);
        if (!videoContentType) {
            Logger.w("loaded segment contentType is " + contentType);
            return;
        }
        // An SN already in blacklist is not counted again, so repeated responses do not move
        // lastSN or inflate the stats.
        if (!scheduler.blacklist.contains(segment.getSN())) {
            scheduler.lastSN = segment.getSN();
            scheduler.onSegmentSN(segment.getSN());
            scheduler.notifyPeersOfPiece(segment.getSN(), segment.getSegId());
            scheduler.recordHttpDownloaded(buffer.length);
        }
    }
}
