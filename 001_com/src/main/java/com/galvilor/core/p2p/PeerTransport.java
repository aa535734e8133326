package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.orhanobut.logger.Logger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * The WebRTC side of a DataChannel: one peer connection with one ordered data channel. The
 * initiator creates the channel and the offer, the other side answers. Local SDP and candidates
 * go out through the listener's onSignal; the remote ones come in through receiveSignal.
 */
public class PeerTransport implements SdpObserver, PeerConnection.Observer, org.webrtc.DataChannel.Observer {

    private static final String[] STUN_URLS = {"stun:stun.l.google.com:19302", "stun:global.stun.twilio.com:3478?transport=udp"};
    private static PeerConnectionFactory factory;

    private final MediaConstraints mediaConstraints = new MediaConstraints();
    private final String channelId;
    private final SimpleChannelListener listener;
    private volatile PeerConnection peerConnection;
    private volatile org.webrtc.DataChannel dataChannel;
    private volatile boolean connected;

    public PeerTransport(String channelId, boolean isInitiator, P2pConfig config, SimpleChannelListener listener) {
        this.channelId = channelId;
        this.listener = listener;
        PeerConnection.RTCConfiguration rtcConfig = config.getWebRTCConfig();
        if (rtcConfig == null) {
            List<PeerConnection.IceServer> iceServers = new ArrayList<>();
            for (String url : STUN_URLS) {
                iceServers.add(PeerConnection.IceServer.builder(url).createIceServer());
            }
            rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        }
        peerConnection = getFactory().createPeerConnection(rtcConfig, this);
        if (isInitiator && peerConnection != null) {
            Logger.i(channelId + " create offer");
            org.webrtc.DataChannel.Init init = new org.webrtc.DataChannel.Init();
            init.ordered = true;
            dataChannel = peerConnection.createDataChannel(channelId, init);
            dataChannel.registerObserver(this);
            peerConnection.createOffer(this, mediaConstraints);
        }
    }

    private static synchronized PeerConnectionFactory getFactory() {
        if (factory == null) {
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        }
        return factory;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean sendJSON(JSONObject json) {
        return send(ByteBuffer.wrap(json.toJSONString().getBytes(StandardCharsets.UTF_8)), false);
    }

    public boolean sendBinary(ByteBuffer data) {
        return send(data, true);
    }

    private boolean send(ByteBuffer data, boolean binary) {
        org.webrtc.DataChannel channel = dataChannel;
        if (channel == null) {
            Logger.e("send error: dataChannel is null");
            return false;
        }
        return channel.send(new org.webrtc.DataChannel.Buffer(data, binary));
    }

    /**
     * Closes the channel and the connection; the listener hears simpleChannelDidClose.
     */
    public void close() {
        if (dataChannel != null) {
            dataChannel.close();
        }
        if (peerConnection != null) {
            peerConnection.close();
        }
    }

    /**
     * Releases everything without telling the listener.
     */
    public void destroy() {
        connected = false;
        org.webrtc.DataChannel channel = dataChannel;
        if (channel != null) {
            channel.unregisterObserver();
            channel.dispose();
        }
        PeerConnection connection = peerConnection;
        if (connection != null) {
            connection.dispose();
        }
    }

    /**
     * Takes the remote peer's offer, answer or candidate; a signal without a type is a candidate.
     */
    public void receiveSignal(JSONObject signal) {
        PeerConnection connection = peerConnection;
        if (connection == null) {
            return;
        }
        String type = signal.getString("type");
        if ("offer".equals(type) || "answer".equals(type)) {
            connection.setRemoteDescription(this,
                    new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), signal.getString("sdp")));
            if ("offer".equals(type)) {
                connection.createAnswer(this, mediaConstraints);
            }
        } else {
            JSONObject candidate = signal.getJSONObject("candidate");
            if (candidate != null) {
                connection.addIceCandidate(new IceCandidate(candidate.getString("sdpMid"),
                        candidate.getIntValue("sdpMLineIndex"), candidate.getString("candidate")));
            }
        }
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        JSONObject signal = new JSONObject();
        signal.put("type", sessionDescription.type.canonicalForm());
        signal.put("sdp", sessionDescription.description);
        listener.onSignal(signal);
        peerConnection.setLocalDescription(this, sessionDescription);
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
        Logger.e("create sdp failed: " + error);
    }

    @Override
    public void onSetFailure(String error) {
        Logger.e("set sdp failed: " + error);
    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {
    }

    @Override
    public void onStateChange() {
        org.webrtc.DataChannel channel = dataChannel;
        if (channel == null) {
            return;
        }
        switch (channel.state()) {
            case OPEN:
                connected = true;
                listener.simpleChannelDidOpen(channelId);
                break;
            case CLOSED:
                if (connected) {
                    connected = false;
                    listener.simpleChannelDidClose(channelId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Binary messages arrive as array-backed buffers.
     */
    @Override
    public void onMessage(org.webrtc.DataChannel.Buffer buffer) {
        if (!connected) {
            return;
        }
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        if (buffer.binary) {
            listener.didReceiveBinaryMessage(ByteBuffer.wrap(bytes));
        } else {
            listener.didReceiveJSONMessage(JSON.parseObject(new String(bytes, StandardCharsets.UTF_8)));
        }
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        Logger.i("onIceConnectionChange " + state);
        if (state == PeerConnection.IceConnectionState.FAILED) {
            connected = false;
            listener.simpleChannelDidFail(channelId);
        } else if (state == PeerConnection.IceConnectionState.CLOSED && connected) {
            connected = false;
            listener.simpleChannelDidClose(channelId);
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        JSONObject candidate = new JSONObject();
        candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
        candidate.put("sdpMid", iceCandidate.sdpMid);
        candidate.put("candidate", iceCandidate.sdp);
        JSONObject signal = new JSONObject();
        signal.put("candidate", candidate);
        listener.onSignal(signal);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onAddStream(MediaStream stream) {
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onDataChannel(org.webrtc.DataChannel channel) {
        dataChannel = channel;
        channel.registerObserver(this);
    }

    @Override
    public void onRenegotiationNeeded() {
    }
}
