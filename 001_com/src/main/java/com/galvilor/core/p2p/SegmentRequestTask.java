package com.galvilor.core.p2p;

/**
 * Hands a peer's REQUEST to the channel's current message listener, off the transport's thread.
 * If no listener is registered when it runs, it does nothing.
 */
class SegmentRequestTask implements Runnable {

    /**
     * Final, so run sees the request as captured when the task was made, whatever the channel
     * receives meanwhile.
     */
    final DataChannel channel;
    final String segId;
    final long sn;
    final boolean urgent;

    SegmentRequestTask(DataChannel channel, String segId, long sn, boolean urgent) {
        this.channel = channel;
        this.segId = segId;
        this.sn = sn;
        this.urgent = urgent;
    }

    @Override
    public void run() {
        // The listener is looked up when the task runs, not when it was made, so a listener set in
        // between gets the request.
        if (channel.msgListener != null) {
            channel.msgListener.onDataChannelRequest(channel.remotePeerId, segId, sn, urgent);
        }
    }
}
