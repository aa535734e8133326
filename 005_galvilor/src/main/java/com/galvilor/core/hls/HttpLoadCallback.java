package com.galvilor.core.hls;

import com.galvilor.core.download.GuardedObject;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

class HttpLoadCallback implements SegmentLoaderCallback {
    final SegmentBase val$segment;
    final String val$segId;
    final HlsScheduler this$0;

    HttpLoadCallback(final HlsScheduler this$0, final SegmentBase val$segment, final String val$segId) {
        this.this$0 = this$0;
        this.val$segment = val$segment;
        this.val$segId = val$segId;
    }

    @Override
    public void onFailure(final String s, final boolean b) {
        Logger.e("failed to request ts from %s", this.val$segment.getSegId());
        GuardedObject.fireEvent(s, this.val$segment);
    }

    @Override
    public void onResponse(final byte[] array, final String contentType) {
        Logger.d("receive ts from http size %d SN %d segId %s", array.length, this.val$segment.getSN(), this.val$segment.getSegId());
        this.val$segment.setContentType(contentType);
        final boolean videoContentType;
        // Only a response that passes the video check is buffered and indexed; any other response
        // still wakes the waiters below, with no buffer set.
        if (videoContentType = UtilFunc.isVideoContentType(contentType, array.length)) {
            this.val$segment.setBuffer(array);
            this.this$0.snToSegId.put(this.val$segment.getSN(), this.val$segId);
            if (this.this$0.segmentManager != null && !this.this$0.segmentManager.hasSegment(this.val$segment.getSegId())) {
                // segmentManager is checked again under the lock because it can become null
                // between the outer check and the add.
                synchronized (this.this$0.lock) {
                    if (this.this$0.segmentManager != null) {
                        this.this$0.segmentManager.addSegment(this.val$segId, this.val$segment);
                    }
                }
            }
        }
        // Waiters are woken for every response, valid or not, so none of them blocks until its own
        // timeout.
        synchronized (this.val$segment) {
            this.val$segment.notifyAll();
        }
        GuardedObject.fireEvent(this.val$segId, this.val$segment);
        if (!videoContentType) {
            Logger.w("loaded segment contentType is " + contentType, new Object[0]);
            return;
        }
        // An SN already in blacklist is not counted again, so repeated responses do not move
        // lastSN or inflate the stats.
        if (!this.this$0.blacklist.contains(this.val$segment.getSN())) {
            this.this$0.lastSN = this.val$segment.getSN();
            this.this$0.onSegmentSN(this.val$segment.getSN());
            this.this$0.notifyPeersOfPiece(this.val$segment.getSN(), this.val$segment.getSegId());
            this.this$0.recordHttpDownloaded(array.length);
        }
    }
}
