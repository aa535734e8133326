/*
 * Wraps one WebRTC peer connection that carries a single data channel, and serves as its SDP,
 * connection and data-channel observer at once. The initiating side creates the channel and an
 * offer in the constructor. The other side gets the channel through onDataChannel after
 * handleSignal applies the remote offer and creates an answer. Local descriptions and ICE
 * candidates leave as JSON through the listener's onSignal, and the remote ones come back in
 * through handleSignal. The connected flag is set when the data channel opens or ICE connects, and
 * cleared on ICE disconnect or failure and by close or dispose; it gates incoming messages.
 */
package app.webrtc.channel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.p2p.P2pConfig;
import com.orhanobut.logger.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class PeerChannel implements SdpObserver, PeerConnection.Observer, DataChannel.Observer {

    /**
     * Default STUN servers, used only when the config supplies no WebRTC configuration of its own.
     */
    private static final String[] ICE_SERVERS = {"stun:stun.l.google.com:19302",
            "stun:global.stun.twilio.com:3478?transport=udp"};
    /**
     * Shared by all instances, so close and dispose return at once while the native disposal runs
     * on a pool thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private PeerListener listener;
    private MediaConstraints constraints = new MediaConstraints();
    /**
     * Volatile because the teardown task nulls these fields on a pool thread while callbacks and
     * send calls read them on other threads.
     */
    private volatile PeerConnection peerConnection;
    private volatile DataChannel dataChannel;
    private List<PeerConnection.IceServer> iceServers;
    private volatile boolean connected;
    private String channelName;

    /**
     * The listener must be a PeerSession, since every callback below casts it to that type.
     */
    public PeerChannel(String name, boolean initiator, P2pConfig config, PeerListener listener) {
        this.channelName = name;
        PeerConnection.RTCConfiguration rtcConfig = null;
        if (config.getWebRTCConfig() != null) {
            rtcConfig = config.getWebRTCConfig();
        } else {
            // iceServers is built only on this default path, so it stays null when the config
            // provides an RTCConfiguration.
            iceServers = new ArrayList<>();
            for (String url : ICE_SERVERS) {
                iceServers.add(PeerConnection.IceServer.builder(url).createIceServer());
            }
            rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        }
        // The factory may return null, which the initiator branch checks before creating anything.
        peerConnection = WebRtcFactoryHolder.getInstance().getFactory().createPeerConnection(rtcConfig, this);
        this.listener = listener;
        if (initiator && peerConnection != null) {
            Logger.i(channelName + " create offer");
            DataChannel.Init init = new DataChannel.Init();
            // Not pre-negotiated, so the remote side learns of the channel in-band and receives it
            // through onDataChannel; delivery is ordered, with at most 30 retransmissions of a
            // message.
            init.negotiated = false;
            init.ordered = true;
            init.maxRetransmits = 30;
            dataChannel = this.peerConnection.createDataChannel(channelName, init);
            dataChannel.registerObserver(this);
            // The offer SDP arrives asynchronously in onCreateSuccess, which signals it and then
            // sets it as the local description.
            peerConnection.createOffer(this, constraints);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Clears connected at once so onMessage drops anything still arriving, then queues the
     * disposal; the fields are nulled only when that task runs.
     */
    public void close() {
        connected = false;
        Logger.i("close simplechannel " + channelName);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (dataChannel != null) {
                    synchronized (PeerChannel.this) {
                        // Checked again under the lock so that when close and dispose both run,
                        // only one task unregisters and disposes each native object.
                        if (dataChannel != null) {
                            // Unregistered before disposal so this object gets no further
                            // data-channel callbacks.
                            dataChannel.unregisterObserver();
                            dataChannel.dispose();
                            dataChannel = null;
                        }
                    }
                }
                if (peerConnection != null) {
                    synchronized (PeerChannel.this) {
                        if (peerConnection != null) {
                            peerConnection.dispose();
                            peerConnection = null;
                        }
                    }
                }
            }
        });
    }

    /**
     * Same teardown as close, queued on the same pool, so calling both is harmless.
     */
    public void dispose() {
        Logger.d("dispose simplechannel " + channelName);
        connected = false;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (dataChannel != null) {
                    synchronized (PeerChannel.this) {
                        if (dataChannel != null) {
                            dataChannel.unregisterObserver();
                            dataChannel.dispose();
                            dataChannel = null;
                        }
                    }
                }
                if (peerConnection != null) {
                    synchronized (PeerChannel.this) {
                        if (peerConnection != null) {
                            peerConnection.dispose();
                            peerConnection = null;
                        }
                    }
                }
            }
        });
    }

    // SdpObserver
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Logger.d("create sdp success", sessionDescription.description);
        try {
            // Packs the description as {type, sdp}, the shape handleSignal reads back on the
            // remote side.
            JSONObject payload = new JSONObject();
            payload.put("type", sessionDescription.type.canonicalForm());
            payload.put("sdp", sessionDescription.description);

            // Returning here also skips setLocalDescription, so a description is never applied
            // without being signalled.
            if (listener == null) {
                Logger.e("listener is null");
                return;
            }
            ((PeerSession) listener).onSignal(payload);
            // This object is the observer, so completion lands in the empty onSetSuccess.
            peerConnection.setLocalDescription(PeerChannel.this, sessionDescription);
        } catch (JSONException e) {
            Logger.e("onCreateSuccess error:", e.getMessage());
        }

    }

    public void onSetSuccess() {
    }

    public void onCreateFailure(String error) {
    }

    public void onSetFailure(String error) {
    }

    // DataChannel.Observer
    public void onBufferedAmountChange(long previousAmount) {
    }

    /**
     * Only OPEN changes state, setting connected and reporting the channel name; CLOSED is only
     * logged and leaves connected as it was.
     */
    public void onStateChange() {
        if (dataChannel != null) {
            Logger.d("onDataChannel onStateChange:" + dataChannel.state());
            switch (dataChannel.state()) {
                case CLOSED:
                    Logger.i("DataChannel 关闭 " + channelName);
                    break;
                case OPEN:
                    connected = true;
                    if (listener != null) {
                        ((PeerSession) listener).onChannelOpen(channelName);
                    }
                    Logger.i("DataChannel 通道打开 " + channelName);
                    break;
                default:
                    break;
            }
        }

    }

    public void onMessage(DataChannel.Buffer buffer) {
        // Messages that arrive while connected is false, before opening or after close, are
        // dropped.
        if (!connected) {
            return;
        }
        ByteBuffer data = buffer.data;
        // The bytes are copied out, so the session gets its own array rather than the callback's
        // buffer.
        final byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        if (buffer.binary) {
            if (listener != null) {
                ByteBuffer copy = ByteBuffer.wrap(bytes);
                ((PeerSession) listener).onBinaryMessage(copy);
            }
        } else {
            final JSONObject payload;
            try {
                // Text frames are decoded with the platform default charset and must hold a JSON
                // object; a parse error drops the message.
                payload = JSON.parseObject(new String(bytes));
            } catch (JSONException e) {
                Logger.e("onMessage error:", e.getMessage());
                return;
            }
            if (listener != null) {
                ((PeerSession) listener).onJsonMessage(payload);
            }
        }
    }

    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        Logger.d("onIceConnectionChange : " + state.name());
        // DISCONNECTED only clears the flag, because ICE can recover to CONNECTED, which sets it
        // again; only FAILED is reported to the session.
        if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
            connected = false;
            Logger.d(channelName + " IceConnectionState.DISCONNECTED");
        } else if (state == PeerConnection.IceConnectionState.FAILED) {
            connected = false;
            Logger.d(channelName + " IceConnectionState.FAILED");
            if (listener != null) {
                ((PeerSession) listener).onChannelFailed(channelName);
            }
        } else if (state == PeerConnection.IceConnectionState.CONNECTED) {
            connected = true;
        } else if (state == PeerConnection.IceConnectionState.CLOSED) {
            Logger.d(channelName + " IceConnectionState.CLOSED");
            // Reported only while still connected, so a close() beforehand, which clears the flag,
            // suppresses this callback.
            if (connected && listener != null) {
                ((PeerSession) listener).onChannelClosed(channelName);
            }
        }
    }

    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    public void onIceCandidate(IceCandidate candidate) {
        try {
            // Wraps the candidate as {candidate: {sdpMLineIndex, sdpMid, candidate}} with no type
            // key, which the receiving handleSignal routes to its candidate case.
            JSONObject payload = new JSONObject();
            JSONObject json = new JSONObject();
            payload.put("sdpMLineIndex", candidate.sdpMLineIndex);
            payload.put("sdpMid", candidate.sdpMid);
            payload.put("candidate", candidate.sdp);
            json.put("candidate", payload);

            if (listener == null) {
                Logger.e("listener is null");
                return;
            }
            ((PeerSession) listener).onSignal(json);
        } catch (JSONException e) {
            Logger.e("onIceCandidate error:", e.getMessage());
        }

    }

    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
    }

    /**
     * On the answering side, the channel the initiator created arrives here and takes the field;
     * onStateChange then reports its opening.
     */
    public void onDataChannel(DataChannel dataChannel) {
        this.dataChannel = dataChannel;
        this.dataChannel.registerObserver(this);
    }

    public void onRenegotiationNeeded() {

    }

    /**
     * Encodes the text with the default charset and sends it as a text frame, which the peer's
     * onMessage parses as JSON; returns false when there is no channel or the send fails.
     */
    public boolean sendJsonMessage(JSONObject payload) {
        String json = payload.toJSONString();
        DataChannel.Buffer buffer = new DataChannel.Buffer(ByteBuffer.wrap(json.getBytes()), false);
        // Read once, as the teardown after close() may null the field meanwhile.
        DataChannel channel = this.dataChannel;
        if (channel == null) {
            Logger.e("sendJsonMessage err: dataChannel is null");
            return false;
        }
        boolean success = channel.send(buffer);
        if (!success) {
            Logger.e("sendJsonMessage err");
        }
        return success;
    }

    /**
     * Sends the buffer as a binary frame, which the peer's onMessage passes to onBinaryMessage.
     */
    public boolean sendBinaryMessage(ByteBuffer buffer) {
        DataChannel.Buffer buf = new DataChannel.Buffer(buffer, true);
        DataChannel channel = this.dataChannel;
        if (channel == null) {
            Logger.e("sendBinaryMessage err:dataChannel is null");
            return false;
        }
        boolean success = channel.send(buf);
        if (!success) {
            Logger.e("sendJsonMessage err");
        }
        return success;
    }


    /**
     * 处理 offer、answer 和 candidate 信令，type 为空时按 candidate 处理
     *
     * @param json
     */
    public void handleSignal(JSONObject json) {
        String type = json.getString("type");
        if (type == null || "".equals(type.trim())) {
            type = "candidate";
        }
        // A type other than offer, answer or candidate matches no case and is ignored.
        switch (type) {
            case "offer":
                try {
                    // The type string is used directly as the SDP type's canonical form.
                    String sdpType = json.getString("type");
                    String sdp = json.getString("sdp");
                    SessionDescription description = new SessionDescription(
                            SessionDescription.Type.fromCanonicalForm(sdpType),
                            sdp);

                    peerConnection.setRemoteDescription(PeerChannel.this, description);
                    // The answer is requested after the remote offer is set; its SDP returns
                    // through onCreateSuccess and is signalled back like an offer.
                    peerConnection.createAnswer(PeerChannel.this, constraints);
                } catch (JSONException e) {
                    Logger.e("onReceiveOffer error:", e.getMessage());
                }

                break;

            case "answer":
                try {
                    String sdpType = json.getString("type");
                    String sdp = json.getString("sdp");
                    SessionDescription description = new SessionDescription(
                            SessionDescription.Type.fromCanonicalForm(sdpType),
                            sdp
                    );
                    peerConnection.setRemoteDescription(PeerChannel.this, description);
                } catch (Exception e) {
                    Logger.e("onReceiveAnswer error:", e.getMessage());
                }
                break;

            case "candidate":
                try {
                    JSONObject candidateJson = json.getJSONObject("candidate");

                    String candidate = candidateJson.getString("candidate");
                    // getIntValue yields 0 when the index is missing.
                    int sdpMLineIndex = candidateJson.getIntValue("sdpMLineIndex");
                    String sdpMid = candidateJson.getString("sdpMid");

                    // Candidates that arrive before any remote description is set are logged and
                    // dropped, not queued.
                    if (peerConnection.getRemoteDescription() != null) {
                        IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, candidate);
                        peerConnection.addIceCandidate(iceCandidate);
                    } else {
                        Logger.e("addIceCandidate error");
                    }

                } catch (Exception e) {
                    Logger.e("onReceiveCandidate error:", e.getMessage());
                }
                break;
        }
    }
}
