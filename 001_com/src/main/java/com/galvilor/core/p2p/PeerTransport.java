package com.galvilor.core.p2p;

/**
 * The WebRTC side of a DataChannel: a SimpleChannel (one PeerConnection with one ordered data
 * channel).
 */
public class PeerTransport extends SimpleChannel {

    public PeerTransport(String channelId, boolean isInitiator, P2pConfig config, SimpleChannelListener listener) {
        super(channelId, isInitiator, config, listener);
    }

    /**
     * Does nothing beyond dispose; the constructor likewise only forwards to SimpleChannel.
     */
    public void destroy() {
        dispose();
    }
}
