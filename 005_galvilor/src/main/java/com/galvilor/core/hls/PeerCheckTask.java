/*
 * Runs a repeating peer check on the scheduler's main handler. Each run logs and then zeroes the
 * prefetch counter, hands the check to the shared pool, and reposts itself.
 */
package com.galvilor.core.hls;

import com.galvilor.core.utils.FixedThreadPool;
import com.orhanobut.logger.Logger;

class PeerCheckTask implements Runnable {
    final HlsScheduler scheduler;

    PeerCheckTask(final HlsScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        // Read once per run, so a changed interval takes effect from the next repost.
        long delay = this.scheduler.getCheckInterval();
        Logger.i("loaded peers " + this.scheduler.activePrefetchCount + " next checkDelay is " + delay);
        this.scheduler.activePrefetchCount = 0;
        FixedThreadPool.getInstance().execute(new PeerCheckRunnable(this));
        // Schedule the next check
        HlsScheduler.mainHandler.postDelayed(this, delay);
    }
}
