package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Connection events of a DataChannel, for the tracker client that made it.
 */
public interface DataChannelStateListener {

    /**
     * A local SDP or candidate to relay to the remote peer.
     */
    void onDataChannelSignal(String peerId, JSONObject signal);

    /**
     * The channel is open. The peer's sns follow through onDataChannelBitField.
     */
    void onDataChannelOpen(String peerId);

    void onDataChannelClose(String peerId);

    void onDataChannelFail(String peerId);

    /**
     * The sns the remote peer holds, sent once after the channel opens.
     */
    void onDataChannelBitField(String peerId, JSONArray bitField);
}
