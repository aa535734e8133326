package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;

/**
 * The WebRTC transport of a DataChannel under the short names the DataChannels call: a
 * SimpleChannel (one PeerConnection with one ordered data channel).
 */
public class k extends SimpleChannel {

    public k(String channelId, boolean isInitiator, P2pConfig p2pConfig, l listener) {
        super(channelId, isInitiator, p2pConfig, listener);
    }

    /**
     * Whether the data channel is open.
     */
    public boolean b() {
        return isConnected();
    }

    /**
     * Sends JSON as a text message.
     */
    public boolean b(JSONObject json) {
        return sendJson(json);
    }

    /**
     * Closes the connection.
     */
    public void a() {
        close();
    }

    /**
     * Applies a signal (offer, answer or candidate) from the remote peer.
     */
    public void a(JSONObject signal) {
        onReceiveSignal(signal);
    }

    /**
     * Sends bytes as a binary message.
     */
    public boolean a(ByteBuffer data) {
        return sendBinary(data);
    }
}
