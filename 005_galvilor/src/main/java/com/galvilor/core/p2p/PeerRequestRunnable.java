/*
 * Carries one peer's segment request so it can run on another thread; run passes the fields to the
 * channel's message listener, read at run time, and drops the request if none is set by then.
 */
package com.galvilor.core.p2p;

class  PeerRequestRunnable implements Runnable {
    final DataChannel channel;
    final String segId;
    final long sn;
    final boolean includeBody;

    PeerRequestRunnable(final DataChannel channel, final String segId, long sn, boolean includeBody) {
        this.channel = channel;
        this.segId = segId;
        this.sn = sn;
        this.includeBody = includeBody;
    }

    @Override
    public void run() {
        if (channel.msgListener != null) {
            channel.msgListener.onDataChannelRequest(channel.remotePeerId, segId, sn, includeBody);
        }
    }
}
