package com.galvilor.core.tracking;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.signaling.SignalerListener;

/**
 * Drives a TrackerClient from its signaling socket: once the socket opens the client counts as
 * connected and dials its pending peers; each server message is a signal to handle.
 */
class TrackerSignalListener implements SignalerListener {

    private final TrackerClient client;

    TrackerSignalListener(TrackerClient client) {
        this.client = client;
    }

    @Override
    public void onConnected() {
        client.connected = true;
        client.connectPeers();
    }

    @Override
    public void onSignal(JSONObject data) {
        client.handleSignal(data);
    }

    @Override
    public void onClose() {
        client.connected = false;
    }
}
