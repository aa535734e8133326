package com.galvilor.core.signaling;

import com.alibaba.fastjson.JSONObject;

/**
 * Events of a {@link WebSocketSignaler}.
 */
public interface SignalListener {

    void onOpen();

    void onMessage(JSONObject msg);

    void onClose();
}
