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

    void peerChannelDidOpen(String channelId);

    void peerChannelDidClose(String channelId);

    void peerChannelDidDisconnect(String channelId);

    void peerChannelDidFail(String channelId);

    /**
     * Binary and JSON messages carry no channel id, unlike the state callbacks above.
     */
    void didReceiveBinaryMessage(ByteBuffer data);

    void didReceiveJSONMessage(JSONObject data);
}
