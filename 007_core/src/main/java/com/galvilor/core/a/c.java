package com.galvilor.core.a;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.signaling.SignalerClient;
import com.galvilor.core.signaling.SignalerListener;

import java.net.URISyntaxException;

/**
 * The signaling WebSocket under the short names the tracker clients call: a SignalerClient to
 * wsSignalerAddr?id=peerId.
 */
public class c extends SignalerClient {

    public c(String peerId, P2pConfig config) throws URISyntaxException {
        super(peerId, config);
    }

    /**
     * Sets the listener of open, signal and close events.
     */
    public void a(SignalerListener listener) {
        setListener(listener);
    }

    /**
     * Sends a signal to another peer through the server.
     */
    public void a(String toPeerId, JSONObject signal) {
        sendSignal(toPeerId, signal);
    }
}
