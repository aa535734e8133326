package com.galvilor.core.p2p;

/**
 * Passes a peer's REQUEST to the channel's current message listener, off the WebRTC thread. If
 * no listener is registered when it runs, it does nothing.
 */
class SegmentRequestTask implements Runnable {

    private final DataChannel channel;
    private final String segId;
    private final long sn;
    private final boolean urgent;

    SegmentRequestTask(DataChannel channel, String segId, long sn, boolean urgent) {
        this.channel = channel;
        this.segId = segId;
        this.sn = sn;
        this.urgent = urgent;
    }

    @Override
    public void run() {
        // The listener is read when the task runs, not when it was made. One set or cleared in
        // between is the one that counts.
        DataChannelMsgListener listener = channel.msgListener;
        if (listener != null) {
            listener.onDataChannelRequest(channel, segId, sn, urgent);
        }
    }
}
