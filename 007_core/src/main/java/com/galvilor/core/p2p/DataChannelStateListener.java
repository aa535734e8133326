package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Connection-state events of one peer's DataChannel, for the tracker client that owns it.
 */
public interface DataChannelStateListener {

    /**
     * A local SDP or ICE signal to relay to the remote peer.
     */
    void onDataChannelSignal(String remotePeerId, JSONObject signal);

    /**
     * The channel to the peer is open and can carry messages.
     */
    void onDataChannelOpen(String remotePeerId);

    void onDataChannelClose(String remotePeerId);

    /**
     * The connection to the peer failed, as opposed to closing.
     */
    void onDataChannelFail(String remotePeerId);

    /**
     * The remote peer's BITFIELD: the SNs it holds.
     */
    void onDataChannelBitField(String remotePeerId, JSONArray bitField);
}
