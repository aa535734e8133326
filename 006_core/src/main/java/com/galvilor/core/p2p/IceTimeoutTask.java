package com.galvilor.core.p2p;

/**
 * Non-trickle mode: sends the local SDP once ICE gathering took too long.
 */
class IceTimeoutTask implements Runnable {

    private final PeerChannel channel;

    IceTimeoutTask(PeerChannel channel) {
        this.channel = channel;
    }

    @Override
    public void run() {
        // Gathering counts as complete from here on, whatever candidates were found so far.
        channel.handleIceComplete();
    }
}
