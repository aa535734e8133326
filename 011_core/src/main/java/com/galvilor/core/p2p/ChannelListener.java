/*
 * Callbacks a peer channel raises: signaling data to forward, the open, close or failure of a
 * peer's channel, and received binary or JSON messages.
 */
package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;

public interface ChannelListener {

    void onSignal(JSONObject data);
    void simpleChannelDidOpen(String peerId);
    void simpleChannelDidClose(String peerId);
    void simpleChannelDidFail(String peerId);
    void didReceiveBinaryMessage(ByteBuffer buffer);
    void didReceiveJSONMessage(JSONObject jsonObject);
}
