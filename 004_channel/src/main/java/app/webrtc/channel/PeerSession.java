package app.webrtc.channel;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.p2p.P2pConfig;

import java.nio.ByteBuffer;

/**
 * One remote peer: the side of a {@link PeerChannel} that takes its events. Subclasses forward
 * the signals to the remote peer and take its messages.
 */
public abstract class PeerSession implements PeerListener {

    /**
     * True while the channel is open. Only connected peers are told of removed segments.
     */
    volatile boolean connected;
    /**
     * Set by connect. sendSegmentRemoved reads it once into a local, so the null check and the
     * send use the same channel.
     */
    volatile PeerChannel channel;

    /**
     * Opens the channel to the remote peer; its events come back here.
     */
    PeerChannel connect(String name, boolean initiator, P2pConfig config) {
        // Assigned before returning, so this session's own sends reach the new channel.
        channel = new PeerChannel(name, initiator, config, this);
        return channel;
    }

    /**
     * A local SDP {type,sdp} or candidate {candidate:{sdpMLineIndex,sdpMid,candidate}} to hand
     * to the remote peer's handleSignal.
     */
    public abstract void onSignal(JSONObject signal);

    public abstract void onBinaryMessage(ByteBuffer data);

    public abstract void onJsonMessage(JSONObject json);

    public void onChannelOpen(String channelId) {
        connected = true;
    }

    /**
     * ICE failed.
     */
    public void onChannelFailed(String channelId) {
        connected = false;
    }

    /**
     * ICE closed while the channel was open.
     */
    public void onChannelClosed(String channelId) {
        connected = false;
    }

    /**
     * Tells the peer that this side no longer holds the segment.
     */
    public void sendSegmentRemoved(long sn) {
        // Returns without sending if connect was never called.
        PeerChannel c = channel;
        if (c == null) {
            return;
        }
        JSONObject msg = new JSONObject();
        // The remote side gets this as {"event":"LOST","sn":n} in its onJsonMessage.
        msg.put("event", "LOST");
        msg.put("sn", sn);
        c.sendJsonMessage(msg);
    }
}
