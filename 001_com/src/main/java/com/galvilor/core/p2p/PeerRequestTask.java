/*
 * Runnable that reports a request for its sequence number to the channel's message listener, with
 * a null segment id and false, and does nothing if no listener is set.
 */
package com.galvilor.core.p2p;

class PeerRequestTask implements Runnable {

    final DataChannel channel;

    final long sequence;

    PeerRequestTask(DataChannel channel, long sequence) {
        this.channel = channel;
        this.sequence = sequence;
    }

    @Override
    public void run() {
        if (channel.msgListener != null) {
            channel.msgListener.onDataChannelRequest(channel.remotePeerId, null, sequence, false);
        }
    }
}
