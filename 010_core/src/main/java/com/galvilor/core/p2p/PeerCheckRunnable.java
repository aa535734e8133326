/*
 * Self-rescheduling timer task: each run hands checkPeers to the single background executor, then
 * reposts itself on the main handler after getCheckInterval.
 */
package com.galvilor.core.p2p;

class PeerCheckRunnable implements Runnable {
    @Override
    public void run() {
        // 在后台线程检查peers, 然后按间隔再次调度
        Scheduler.executor.execute(new Runnable() {
            @Override
            public void run() {
                scheduler.checkPeers();
            }
        });
        Scheduler.handler.postDelayed(this, scheduler.getCheckInterval());
    }

    PeerCheckRunnable(Scheduler owner) {
        this.scheduler = owner;
    }

    private final Scheduler scheduler;
}
