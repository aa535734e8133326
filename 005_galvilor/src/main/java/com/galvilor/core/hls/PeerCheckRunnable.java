/*
 * Runs a peer prefetch pass on the scheduler held by its PeerCheckTask.
 */
package com.galvilor.core.hls;

class PeerCheckRunnable implements Runnable {
    final PeerCheckTask task;

    PeerCheckRunnable(PeerCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.scheduler.prefetchFromPeers();
    }
}
