package com.galvilor.core.tracking;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.signaling.SignalerListener;

/**
 * Drives a TrackerClient from its signaling socket: once it opens the client counts as
 * connected and dials the peers it was given; relayed messages go to handleSignal.
 */
class TrackerSignalingListener implements SignalerListener {

    private final TrackerClient client;

    TrackerSignalingListener(TrackerClient client) {
        this.client = client;
    }

    @Override
    public void onConnected() {
        // The flag is set first, so connectPeers runs with the client already marked connected.
        client.connected = true;
        client.connectPeers();
    }

    @Override
    public void onSignal(JSONObject data) {
        // A null message is dropped here and never reaches handleSignal.
        if (data != null) {
            client.handleSignal(data);
        }
    }

    @Override
    public void onClose() {
        client.connected = false;
    }
}
