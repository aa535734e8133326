package app.rtc;

import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;

/**
 * One peer's side of a {@link PeerChannel}: it forwards signals to the remote peer and takes the
 * channel's events.
 */
public interface PeerSession extends PeerListener {

    /**
     * A local SDP {type,sdp} or candidate {candidate:{sdpMLineIndex,sdpMid,candidate}} to hand
     * to the remote peer's handleSignal.
     */
    void onSignal(JSONObject signal);

    /**
     * The data channel is open, and sendJson and sendBinary can be used.
     */
    void onChannelOpen(String channelId);

    /**
     * Binary frames sent by the remote peer.
     */
    void onBinaryMessage(ByteBuffer data);

    /**
     * Text frames that parse as JSON; a text frame that is not JSON never arrives here.
     */
    void onJsonMessage(JSONObject json);

    /**
     * ICE failed.
     */
    void onChannelFailed(String channelId);

    /**
     * ICE closed while the channel was open.
     */
    void onChannelClosed(String channelId);
}
