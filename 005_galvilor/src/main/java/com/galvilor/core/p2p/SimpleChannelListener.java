/*
 * Callbacks for one channel: signaling objects, open, close and failure by channel id, and
 * incoming messages split into binary buffers and parsed JSON.
 */
package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;

public interface SimpleChannelListener extends ChannelListener {

    void onSignal(JSONObject signal);

    void simpleChannelDidOpen(String channelId);

    void simpleChannelDidClose(String channelId);

    void simpleChannelDidFail(String channelId);

    void didReceiveBinaryMessage(ByteBuffer data);

    void didReceiveJSONMessage(JSONObject data);

}
