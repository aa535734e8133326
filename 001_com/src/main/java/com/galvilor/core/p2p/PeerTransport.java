package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSONObject;

/**
 * The WebRTC side of a DataChannel under the names the DataChannels of 001, 008 and 010 call: a
 * SimpleChannel (one PeerConnection with one ordered data channel).
 */
public class PeerTransport extends SimpleChannel {

    public PeerTransport(String channelId, boolean isInitiator, P2pConfig config, SimpleChannelListener listener) {
        super(channelId, isInitiator, config, listener);
    }

    public boolean isOpen() {
        return isConnected();
    }

    public boolean sendJSON(JSONObject json) {
        return sendJson(json);
    }

    /**
     * Closes the connection; a channel that is not open tells the listener nothing.
     */
    public void destroy() {
        close();
    }

    public void dispose() {
        close();
    }

    /**
     * Applies a signal (offer, answer or candidate) from the remote peer.
     */
    public void receiveSignal(JSONObject signal) {
        onReceiveSignal(signal);
    }
}
