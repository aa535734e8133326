/*
 * Receives the connection and message events forwarded by SignalerClient.
 */
package com.galvilor.core.signaling;

import com.alibaba.fastjson.JSONObject;

public interface SignalerListener {
    void onConnected();
    void onSignal(JSONObject data);
    void onClose();

}
