package com.galvilor.core.p2p;

/**
 * The WebRTC side of 010's DataChannel: 001's PeerTransport under the names 010 calls.
 */
public class SimpleChannel extends PeerTransport {

    public SimpleChannel(String channelId, boolean isInitiator, P2pConfig config, SimpleChannelListener listener) {
        super(channelId, isInitiator, config, listener);
    }

    public boolean isOpen() {
        return isConnected();
    }

    /**
     * Releases the connection without telling the listener.
     */
    public void dispose() {
        destroy();
    }
}
