package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;

/**
 * Callbacks of a PeerChannel. The String argument is the PeerChannel's id.
 */
public interface PeerChannelListener {

    /**
     * Local SDP or candidate to send to the remote peer.
     */
    void onSignal(JSONObject signal);

    void peerChannelDidOpen(String peerId);

    void peerChannelDidClose(String peerId);

    void peerChannelDidDisconnect(String peerId);

    void peerChannelDidFail(String peerId);

    void didReceiveBinaryMessage(ByteBuffer data);

    void didReceiveJSONMessage(JSONObject data);
}
