/*
 * Finishes one HTTP segment load on behalf of the Scheduler: both outcomes wake a waiter on the
 * segment's monitor, and only success updates the Scheduler's shared state.
 */
package com.galvilor.core.p2p;

import com.galvilor.core.segment.Segment;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.orhanobut.logger.Logger;

/**
 * Completion of a segment's HTTP load for the Scheduler: hands the bytes to the threads waiting
 * on the segment, caches it, indexes it by SN, tells the peers with HAVE and counts the KB.
 */
class HttpSegmentCallback implements SegmentLoaderCallback {
   final Segment segment;
   final String segId;
   final Scheduler scheduler;

   HttpSegmentCallback(Scheduler scheduler, Segment segment, String segId) {
      this.scheduler = scheduler;
      this.segment = segment;
      this.segId = segId;
   }

   @Override
   public void onFailure(String failedSegId) {
      Logger.e("failed to request ts from %s", this.segment.getSegId());
      // Marking the segment completed lets the waiter stop waiting even though no buffer was set.
      this.segment.setCompleted(true);
      synchronized(this.segment) {
         this.segment.notify();
      }
   }

   @Override
   public void onResponse(byte[] data, String contentType) {
      Logger.d("receive ts from http size %d segId %s", data.length, this.segment.getSegId());
      // A segment already marked completed keeps its state, and notify wakes only one thread
      // waiting on it.
      if (!this.segment.isCompleted()) {
         this.segment.setBuffer(data);
         this.segment.setContentType(contentType);
         synchronized(this.segment) {
            this.segment.notify();
         }
      }

      if (this.scheduler.segmentCache != null && !this.scheduler.segmentCache.contains(this.segment.getSegId()) && this.segment.getBuffer() != null) {
         this.scheduler.segmentCache.put(this.segId, this.segment);
      }

      // An SN already announced is not broadcast, indexed or counted a second time.
      if (this.scheduler.haveSNs.contains(this.segment.getSN())) {
         return;
      }

      this.scheduler.lastSN = this.segment.getSN();
      this.scheduler.snToSegId.put(this.segment.getSN(), this.segId);
      this.scheduler.broadcastHave(this.segment.getSN());
      // Integer division: 150000 bytes counts as 146 KB, and anything under 1024 bytes counts as
      // 0.
      long sizeKb = data.length / 1024;
      this.scheduler.httpDownloaded += sizeKb;
      if (this.scheduler.statisticsListener != null) {
         this.scheduler.statisticsListener.onHttpDownloaded(sizeKb);
      }

   }
}
