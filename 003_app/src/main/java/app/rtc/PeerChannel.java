/*
 * Wraps one WebRTC peer connection and its single data channel, acting as its own SDP, connection
 * and data-channel observer. The constructor builds the connection from the configured RTC
 * settings or a default STUN list. The offering side also creates an ordered data channel and
 * starts an offer, while the answering side receives the channel in onDataChannel. Local SDP and
 * ICE candidates leave as JSON through the listener's onSignal, and remote ones come back through
 * handleSignal. Incoming messages reach the listener, cast to PeerSession, only while channelOpen
 * is set. close and dispose tear both native objects down on a shared thread pool.
 */
package app.rtc;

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
     * Shared by every instance and created in the static block at the end. Teardown runs here, so
     * close() and dispose() return without waiting on native disposal.
     */
    private static final ExecutorService executor;
    private MediaConstraints constraints = new MediaConstraints();
    /**
     * Filled only when the config supplies no RTCConfiguration of its own.
     */
    private List<PeerConnection.IceServer> iceServers;
    /**
     * Volatile because WebRTC callbacks, send calls and the executor's teardown task read and
     * clear these fields from different threads.
     */
    private volatile PeerConnection peerConnection;
    private volatile DataChannel dataChannel;
    private String channelId;
    private static final String[] stunServers = new String[] {"stun:stun.l.google.com:19302", "stun:global.stun.twilio.com:3478?transport=udp", "stun:stun.galvilor.com"};
    private PeerListener listener;
    /**
     * Set when the data channel reaches OPEN or ICE reaches CONNECTED. Cleared by close, dispose
     * and ICE DISCONNECTED or FAILED. onMessage drops data while it is false.
     */
    private volatile boolean channelOpen;

    public PeerChannel(String channelId, boolean isCreateOffer, P2pConfig config, PeerListener listener) {
        this.channelId = channelId;

        PeerConnection.RTCConfiguration rtcConfig;
        // A config-supplied RTCConfiguration replaces the default STUN list entirely.
        if (config.getWebRTCConfig() != null) {
            rtcConfig = config.getWebRTCConfig();
        } else {
            iceServers = new ArrayList<>();
            for (String url : stunServers) {
                iceServers.add(PeerConnection.IceServer.builder(url).createIceServer());
            }
            rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        }
        peerConnection = PeerConnectionFactoryHolder.getInstance().getFactory().createPeerConnection(rtcConfig, this);
        this.listener = listener;

        // The offer branch is skipped when createPeerConnection returned null.
        if (isCreateOffer && peerConnection != null) {
            Logger.i(this.channelId + " create offer");

            DataChannel.Init dataChannelInit = new DataChannel.Init();
            // With negotiated false, the remote side learns of the channel in-band through its
            // onDataChannel. Delivery is ordered, with at most 30 retransmits per message.
            dataChannelInit.negotiated = false;
            dataChannelInit.ordered = true;
            dataChannelInit.maxRetransmits = 30;
            dataChannel = peerConnection.createDataChannel(this.channelId, dataChannelInit);
            dataChannel.registerObserver(this);

            // The result comes back through onCreateSuccess, which signals the SDP and then sets
            // it as the local description.
            peerConnection.createOffer(this, constraints);
        }
    }

    public boolean isChannelOpen() {
        return channelOpen;
    }

    /**
     * Only the flag is cleared synchronously, so isChannelOpen turns false at once. sendJson and
     * sendBinary can still reach the channel until the task has nulled dataChannel.
     */
    public void close() {
        channelOpen = false;
        Logger.i("close simplechannel " + channelId);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (dataChannel != null) {
                    // Locks on this PeerChannel, as the other teardown task may null the field
                    // meanwhile, and re-checks, so two teardown tasks never dispose the same
                    // object twice. The channel is disposed before its connection.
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

    /**
     * Same teardown as close(), only logged at debug level.
     */
    public void dispose() {
        Logger.d("dispose simplechannel " + channelId);
        channelOpen = false;
        executor.execute(new Runnable() {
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

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        // Serializes the created offer or answer as {type, sdp} and sends it through the listener
        // before applying it locally. With no listener it returns early, and the description is
        // never set locally.
        Logger.d("create sdp success", sdp.description);
        try {
            JSONObject json = new JSONObject();
            json.put("type", sdp.type.canonicalForm());
            json.put("sdp", sdp.description);

            if(listener == null){
                Logger.e("listener is null");
                return;
            }
            ((PeerSession) listener).onSignal(json);
            peerConnection.setLocalDescription(this, sdp);
        } catch (JSONException e) {
            Logger.e("onCreateSuccess error:", e.getMessage());
        }
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {
    }

    @Override
    public void onStateChange() {
        if (dataChannel != null) {
            Logger.d("onDataChannel onStateChange:" + dataChannel.state());
            // Only CLOSED and OPEN are handled; other states are ignored. OPEN sets channelOpen
            // and passes the channel id to the listener.
            switch (dataChannel.state()) {
                case CLOSED:
                    Logger.i("DataChannel 关闭 " + channelId);
                    break;
                case OPEN:
                    channelOpen = true;
                    if (listener != null)
                        ((PeerSession) listener).onChannelOpen(channelId);
                    Logger.i("DataChannel 通道打开 " + channelId);
                    break;
            }
        }
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        // Messages arriving before OPEN, or after close, dispose or an ICE drop, are discarded.
        if (!channelOpen)
            return;
        ByteBuffer data = buffer.data;
        // Copies the remaining bytes into a fresh array, so the binary branch hands the listener a
        // buffer independent of the one passed in.
        final byte[] bytes = new byte[data.remaining()];

        data.get(bytes);

        if(buffer.binary){
            if(listener != null){
                ByteBuffer copy = ByteBuffer.wrap(bytes);
                ((PeerSession) listener).onBinaryMessage(copy);
            }
        }else {
            JSONObject json;
            try {
                // Text frames are decoded in the default charset and must parse as a JSON object.
                // A parse error is logged and the message dropped.
                json = JSON.parseObject(new String(bytes));
            } catch (JSONException e) {
                Logger.e("onMessage error:", e.getMessage());
                return;
            }
            if (listener != null)
                ((PeerSession) listener).onJsonMessage(json);
        }
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Logger.d("onIceConnectionChange : " + iceConnectionState.name());
        // DISCONNECTED and FAILED both clear the flag, but only FAILED notifies the listener.
        // CONNECTED sets it, even before the data channel opens. CLOSED reports onChannelClosed
        // only while the flag is still set, so a channel already closed through close() or
        // dispose() gets no callback.
        if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
            channelOpen = false;
            Logger.d(channelId + " IceConnectionState.DISCONNECTED");
        } else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
            channelOpen = false;
            Logger.d(channelId + " IceConnectionState.FAILED");
            if (listener != null)
                ((PeerSession) listener).onChannelFailed(channelId);
        } else if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
            channelOpen = true;
        } else if (iceConnectionState == PeerConnection.IceConnectionState.CLOSED) {
            Logger.d(channelId + " IceConnectionState.CLOSED");
            if (channelOpen) {
                if (listener != null)
                    ((PeerSession) listener).onChannelClosed(channelId);
            }
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        try {
            // Each local candidate goes out as {candidate: {sdpMLineIndex, sdpMid, candidate}},
            // the shape that the candidate case of handleSignal reads back.
            JSONObject json = new JSONObject();
            JSONObject cjson = new JSONObject();
            json.put("sdpMLineIndex", candidate.sdpMLineIndex);
            json.put("sdpMid", candidate.sdpMid);
            json.put("candidate", candidate.sdp);
            cjson.put("candidate", json);
            if(listener == null){
                Logger.e("listener is null");
                return;
            }
            ((PeerSession) listener).onSignal(cjson);
        } catch (JSONException e) {
            Logger.e("onIceCandidate error:", e.getMessage());
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
    }

    @Override
    public void onDataChannel(DataChannel remoteDataChannel) {
        // On the answering side, the remote-created channel arrives here. Registering routes its
        // state changes and messages to onStateChange and onMessage.
        dataChannel = remoteDataChannel;
        dataChannel.registerObserver(this);
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    public boolean sendJson(JSONObject json) {
        // Sent as a non-binary frame in the default charset. Returns false when there is no
        // channel or when send reports failure.
        String s = json.toJSONString();
        DataChannel.Buffer data = new DataChannel.Buffer(ByteBuffer.wrap(s.getBytes()), false);
        // read once: the teardown task may null the field meanwhile
        DataChannel channel = dataChannel;
        if(channel == null) {
            Logger.e("sendJsonMessage err: dataChannel is null");
            return false;
        }
        boolean succ = channel.send(data);
        if (!succ) {
            Logger.e("sendJsonMessage err");
        }
        return succ;
    }

    public boolean sendBinary(ByteBuffer data) {
        // The caller's buffer is passed as is, marked binary, with the same null check and return
        // value as sendJson.
        DataChannel.Buffer buff = new DataChannel.Buffer(data, true);
        DataChannel channel = dataChannel;
        if(channel == null) {
            Logger.e("sendBinaryMessage err:dataChannel is null");
            return false;
        }
        boolean succ = channel.send(buff);
        if (!succ) {
           Logger.e("sendJsonMessage err");
        }
        return succ;
    }

    public void handleSignal(JSONObject json) {
        // A missing or blank type marks an ICE candidate message. An offer is applied as the
        // remote description and answered, and the answer goes out through onCreateSuccess. An
        // answer is only applied. Unknown types are ignored.
        String type = json.getString("type");
        if (type == null || "".equals(type.trim())) {
            type = "candidate";
        }
        switch (type) {
            case "offer":
                try {
                    String typeString = json.getString("type");
                    String sdp = json.getString("sdp");
                    SessionDescription description = new SessionDescription(SessionDescription.Type.fromCanonicalForm(typeString), sdp);
                    peerConnection.setRemoteDescription(this, description);
                    // Now creating an answer
                    peerConnection.createAnswer(this, constraints);
                } catch (JSONException e) {
                    Logger.e("onReceiveOffer error:", e.getMessage());
                }
                break;
            case "answer":
                try {
                    String typeString = json.getString("type");
                    String sdp = json.getString("sdp");
                    SessionDescription description = new SessionDescription(SessionDescription.Type.fromCanonicalForm(typeString), sdp);
                    peerConnection.setRemoteDescription(this, description);
                } catch (Exception e) {
                    Logger.e("onReceiveAnswer error:", e.getMessage());
                }
                break;
            case "candidate":
                try {
                    JSONObject candidateJson = json.getJSONObject("candidate");
                    String candidateStr = candidateJson.getString("candidate");
                    // getIntValue yields 0 if sdpMLineIndex is absent.
                    int lineIndex = candidateJson.getIntValue("sdpMLineIndex");
                    String sdpMid = candidateJson.getString("sdpMid");
                    // Candidates that arrive before any remote description are logged and
                    // discarded, not queued. They must therefore follow the offer or answer.
                    if(peerConnection.getRemoteDescription() != null) {
                        IceCandidate candidate = new IceCandidate(sdpMid, lineIndex, candidateStr);
                        peerConnection.addIceCandidate(candidate);
                    }else{
                        Logger.e("addIceCandidate error");
                    }
                } catch (Exception e) {
                    Logger.e("onReceiveCandidate error:", e.getMessage());
                }
                break;
        }
    }

    static {
        // Cached pool: threads are created as teardown tasks need them and reused while idle.
        executor = Executors.newCachedThreadPool();
    }
}
