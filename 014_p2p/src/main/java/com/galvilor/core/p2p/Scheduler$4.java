package com.galvilor.core.p2p;

import com.galvilor.core.segment.Segment;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.orhanobut.logger.Logger;

class Scheduler$4 implements SegmentLoaderCallback {
   final Segment segment;
   final String segId;
   final Scheduler scheduler;

   Scheduler$4(Scheduler scheduler, Segment segment, String segId) {
      this.scheduler = scheduler;
      this.segment = segment;
      this.segId = segId;
   }

   @Override
   public void onFailure(String failedSegId) {
      Logger.e("failed to request ts from %s", new Object[]{this.segment.getSegId()});
      this.segment.setCompleted(true);
      synchronized(this.segment) {
         this.segment.notify();
      }
   }

   @Override
   public void onResponse(byte[] data, String contentType) {
      Logger.d("receive ts from http size %d segId %s", new Object[]{data.length, this.segment.getSegId()});
      if (!this.segment.isCompleted()) {
         this.segment.setBuffer(data);
         this.segment.setContentType(contentType);
         synchronized(this.segment) {
            this.segment.notify();
         }
      }

      if (this.scheduler.k != null && !this.scheduler.k.a(this.segment.getSegId()) && this.segment.getBuffer() != null) {
         this.scheduler.k.a(this.segId, this.segment);
      }

      if (this.scheduler.o.contains(this.segment.getSN())) {
         return;
      }

      this.scheduler.i = this.segment.getSN();
      this.scheduler.q.put(this.segment.getSN(), this.segId);
      this.scheduler.c(this.segment.getSN());
      long sizeKb = data.length / 1024;
      Scheduler owner = this.scheduler;
      owner.c = (int) (owner.c + sizeKb);
      if (this.scheduler.l != null) {
         this.scheduler.l.onHttpDownloaded(sizeKb);
      }

   }
}
