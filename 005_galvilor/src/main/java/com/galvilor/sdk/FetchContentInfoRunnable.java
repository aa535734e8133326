package com.galvilor.sdk;

import com.galvilor.core.download.UrlSource;
import com.orhanobut.logger.Logger;

import java.util.concurrent.CountDownLatch;

/**
 * Fetches a source's content info on a worker thread and then releases the caller waiting on the
 * latch, also when the fetch fails.
 */
class FetchContentInfoRunnable implements Runnable {

    private final CountDownLatch latch;
    private final UrlSource source;

    FetchContentInfoRunnable(CountDownLatch latch, UrlSource source) {
        this.latch = latch;
        this.source = source;
    }

    @Override
    public void run() {
        try {
            // Only RuntimeException is caught here; an Error still propagates, but the finally
            // block counts down first.
            source.fetchContentInfo();
        } catch (RuntimeException e) {
            Logger.w("fetch content info failed: " + e.getMessage());
        } finally {
            // the caller awaits without a timeout
            latch.countDown();
        }
    }
}
