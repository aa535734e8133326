package com.galvilor.core.hls;

import com.galvilor.core.utils.FixedThreadPool;
import com.orhanobut.logger.Logger;

class HlsScheduler$1 implements Runnable {
    final HlsScheduler this$0;

    HlsScheduler$1(final HlsScheduler this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        long n = this.this$0.getCheckInterval();
        Logger.i("loaded peers " + this.this$0.activePrefetchCount + " next checkDelay is " + n, new Object[0]);
        // Reset after logging, so each log line counts only the prefetches since the previous
        // check.
        this.this$0.activePrefetchCount = 0;
        FixedThreadPool.getInstance().execute(new HlsScheduler$1$1(this));
        // Schedule the next check
        HlsScheduler.access$1300().postDelayed(this, n);
    }
}
