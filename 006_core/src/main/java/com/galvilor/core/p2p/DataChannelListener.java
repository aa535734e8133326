package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Connection events of a DataChannel, for the owner of the connection (the tracker client).
 */
public interface DataChannelListener {

    /**
     * Local SDP or candidate to forward to the remote peer through signaling.
     */
    void onDataChannelSignal(DataChannel dc, JSONObject signal);

    void onDataChannelOpen(DataChannel dc);

    void onDataChannelClose(DataChannel dc, boolean fatal);

    void onDataChannelFail(DataChannel dc, boolean fatal);

    /**
     * The peer's handshake passed the checks; field is its bitfield.
     */
    void onDataChannelMetaData(DataChannel dc, JSONArray field);

    /**
     * Signaling relayed through this peer: action is "signal" (data holds the SDP or candidate)
     * or "reject" (reason and fatal say why).
     */
    void onDataChannelPeerSignal(DataChannel dc, String action, String toPeerId, String fromPeerId, JSONObject data, String reason, boolean fatal);

    /**
     * The peer asks for our peers; answer with {@link DataChannel#sendMsgPeers}.
     */
    void onDataChannelGetPeers(DataChannel dc);

    void onDataChannelPeers(DataChannel dc, JSONArray peers);
}
