/*
 * Wraps one WebRTC peer connection and its single data channel to a remote peer, passing events to
 * a ChannelListener. The initiating side creates an ordered data channel and an offer; the other
 * side gets the channel in onDataChannel and answers the offer that reaches onReceiveSignal. Local
 * SDP and ICE candidates leave as JSON through listener.onSignal, and remote ones come back
 * through receiveSignal. Remote candidates are queued until a remote description exists. The
 * connected flag follows data channel and ICE state, gates incoming messages, and lets the close
 * callback fire at most once per open.
 */
package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.orhanobut.logger.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class SimpleChannel implements SdpObserver, PeerConnection.Observer, org.webrtc.DataChannel.Observer  {

    /**
     * Default ICE servers, used only when the config supplies no WebRTC configuration of its own.
     */
    private final String[] stunUrls = new String[]{"stun:stun.l.google.com:19302", "stun:global.stun.twilio.com:3478?transport=udp"};
    private List<PeerConnection.IceServer> iceServerList;
    private MediaConstraints mediaConstraints = new MediaConstraints();
    private PeerConnection peerConnection;
    private org.webrtc.DataChannel dataChannel;
    private String peerId;
    private boolean connected;
    private ChannelListener listener;
    /**
     * Remote candidates that arrived before the remote description; all access goes through this
     * list's own monitor.
     */
    private final List<IceCandidate> pendingCandidates = new ArrayList<>();

    /**
     * The factory may return null for the peer connection, in which case the initiator steps are
     * skipped.
     */
    public SimpleChannel(String remotePeerId, boolean isInitiator, P2pConfig p2pConfig, ChannelListener listener) {
        peerId = remotePeerId;
        PeerConnection.RTCConfiguration config = null;
        if (p2pConfig.getWebRTCConfig() != null) {
            config = p2pConfig.getWebRTCConfig();
        } else {
            iceServerList = new ArrayList<>();
            for (String url : stunUrls) {
                iceServerList.add(PeerConnection.IceServer.builder(url).createIceServer());
            }
            config = new PeerConnection.RTCConfiguration(iceServerList);
        }

        peerConnection = PCFactory.getInstance().getFactory().createPeerConnection(config, this);
        this.listener = listener;
        if (isInitiator && peerConnection != null) {
            Logger.i(peerId + " create offer");
            org.webrtc.DataChannel.Init init = new org.webrtc.DataChannel.Init();
            // Ordered delivery keeps JSON and binary messages in the order they were sent.
            init.ordered = true;
            dataChannel = peerConnection.createDataChannel(peerId, init);
            dataChannel.registerObserver(this);
            // The offer comes back in onCreateSuccess, which signals it and sets it as the local
            // description.
            peerConnection.createOffer(this, mediaConstraints);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isOpen() {
        return isConnected();
    }

    /**
     * Closes the connection; a channel that is not open tells the listener nothing.
     */
    public void dispose() {
        close();
    }

    /**
     * Closes the connection, then the channel, and clears connected directly without telling the
     * listener.
     */
    public void close() {
        if (peerConnection != null) {
            peerConnection.close();
        }
        if (dataChannel != null) {
            dataChannel.close();
        }
        connected = false;
    }

    // SdpObserver implement method
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Logger.i("create sdp success", sessionDescription.description);
        try {
            JSONObject signal = new JSONObject();
            signal.put("type", sessionDescription.type.canonicalForm());
            signal.put("sdp", sessionDescription.description);
            if (listener != null) {
                listener.onSignal(signal);
                peerConnection.setLocalDescription(this, sessionDescription);
            } else {
                Logger.e("listener is null");
            }
        } catch (JSONException e) {
            Logger.e("onCreateSuccess error:", e.getMessage());
        }
    }

    @Override
    public void onSetSuccess() {
        // candidates that came before the remote description go in once it is set
        synchronized (pendingCandidates) {
            if (peerConnection.getRemoteDescription() != null) {
                for (IceCandidate candidate : pendingCandidates) {
                    peerConnection.addIceCandidate(candidate);
                }
                pendingCandidates.clear();
            }
        }
    }

    @Override
    public void onCreateFailure(String s) {
    }

    @Override
    public void onSetFailure(String s) {
    }

    // DataChannel.Observer implement method
    @Override
    public void onBufferedAmountChange(long l) {
    }

    @Override
    public void onStateChange() {
        Logger.d("onDataChannel onStateChange:" + dataChannel.state());
        switch (dataChannel.state()) {
            case CLOSED:
                if (connected) {
                    listener.simpleChannelDidClose(peerId);
                    connected = false;
                }
                break;
            case OPEN:
                connected = true;
                listener.simpleChannelDidOpen(peerId);
                break;
        }
    }

    @Override
    public void onMessage(org.webrtc.DataChannel.Buffer buffer) {
        if (!connected) {
            return;
        }
        ByteBuffer data = buffer.data;
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        // parse remote message
        if (buffer.binary) {
            listener.didReceiveBinaryMessage(ByteBuffer.wrap(bytes));
        } else {
            try {
                JSONObject obj = JSON.parseObject(new String(bytes));
                listener.didReceiveJSONMessage(obj);
            } catch (JSONException e) {
                Logger.e("onMessage error:", e.getMessage());
            }
        }
    }

    // Peerconnection.Observer implement method
    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Logger.i("onIceConnectionChange : " + iceConnectionState.name());
        if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
            connected = false;
            Logger.d("IceConnectionState.DISCONNECTED");
        } else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
            connected = false;
            listener.simpleChannelDidFail(peerId);
            Logger.d("IceConnectionState.FAILED");
        } else if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
            Logger.d("IceConnectionState.CONNECTED");
            connected = true;
        } else if (iceConnectionState == PeerConnection.IceConnectionState.CLOSED) {
            if (connected) {
                listener.simpleChannelDidClose(peerId);
                connected = false;
            }
            Logger.d("IceConnectionState.CLOSED");
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {

    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        try {
            JSONObject signal = new JSONObject();
            JSONObject wrapper = new JSONObject();
            signal.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            signal.put("sdpMid", iceCandidate.sdpMid);
            signal.put("candidate", iceCandidate.sdp);
            wrapper.put("candidate", signal);
            if (listener != null) {
                listener.onSignal(wrapper);
            } else {
                Logger.e("listener is null");
            }
        } catch (JSONException e) {
            Logger.e("onIceCandidate error:", e.getMessage());
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public void onDataChannel(org.webrtc.DataChannel dc) {
        Logger.i("onDataChannel label:" + dc.label());
        this.dataChannel = dc;
        this.dataChannel.registerObserver(this);
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
    }

    /**
     * Returns false when no data channel exists yet or the send fails; the string is encoded with
     * the platform default charset and sent as text.
     */
    public boolean sendJson(JSONObject data) {
        String dataStr = data.toJSONString();
        org.webrtc.DataChannel.Buffer buffer = new org.webrtc.DataChannel.Buffer(ByteBuffer.wrap(dataStr.getBytes()), false);
        if (dataChannel == null) {
            Logger.e("sendJsonMessage err: dataChannel is null");
            return false;
        }
        boolean ret = dataChannel.send(buffer);
        if (!ret) {
            Logger.e("sendJsonMessage err");
        }
        return ret;
    }

    public boolean sendJSON(JSONObject data) {
        return sendJson(data);
    }

    /**
     * Sent with the binary flag set, which the receiving onMessage routes to
     * didReceiveBinaryMessage.
     */
    public boolean sendBinary(ByteBuffer data) {
        org.webrtc.DataChannel.Buffer buffer = new org.webrtc.DataChannel.Buffer(data, true);
        if (dataChannel == null) {
            Logger.e("sendBinaryMessage err:dataChannel is null");
            return false;
        }
        boolean ret = dataChannel.send(buffer);
        if (!ret) {
            Logger.e("sendJsonMessage err");
        }
        return ret;
    }

    public void receiveSignal(JSONObject data) {
        onReceiveSignal(data);
    }

    // Handles an incoming offer, answer or ICE candidate; a missing type means candidate
    public void onReceiveSignal(JSONObject data) {
        Logger.d("simplechannel onReceiveSignal");
        Logger.d(data);
        String type = data.getString("type");
        if (type == null || "".equals(type.trim())) {
            type = "candidate";
        }
        switch (type) {
            case "offer":
                Logger.d("onReceiveOffer");
                Logger.d(data);
                try {
                    String sdpType = data.getString("type");
                    String sdp = data.getString("sdp");
                    SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(sdpType), sdp);
                    // The answer is created only after the remote offer is applied; its SDP then
                    // goes out through onCreateSuccess.
                    peerConnection.setRemoteDescription(this, sessionDescription);
                    peerConnection.createAnswer(this, mediaConstraints);
                } catch (JSONException e) {
                    Logger.e("onReceiveOffer error:", e.getMessage());
                }
                break;
            case "answer":
                //Locally as offer
                Logger.d(data);
                try {
                    String sdpType = data.getString("type");
                    String sdp = data.getString("sdp");
                    Logger.d("onReceiveAnswer type "+sdpType+" sdp "+sdp);
                    SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(sdpType), sdp);
                    // Applying the answer completes negotiation on the initiating side;
                    // onSetSuccess then flushes any queued candidates.
                    peerConnection.setRemoteDescription(this, sessionDescription);
                } catch (Exception e) {
                    Logger.e("onReceiveAnswer error:", e.getMessage());
                }
                break;
            case "candidate":
                Logger.d("onReceiveCandidate");
                Logger.d(data);
                try {
                    JSONObject candidate = data.getJSONObject("candidate");
                    String candidateSdp = candidate.getString("candidate");
                    // fastjson's getIntValue yields 0 when sdpMLineIndex is absent.
                    int sdpMLineIndex = candidate.getIntValue("sdpMLineIndex");
                    String sdpMid = candidate.getString("sdpMid");
                    Logger.d("onReceiveCandidate candidate "+candidateSdp+" sdpMLineIndex "+sdpMLineIndex+" sdpMid "+sdpMid);
                    IceCandidate rc = new IceCandidate(sdpMid, sdpMLineIndex, candidateSdp);
                    // Checking and queuing under the same lock as onSetSuccess stops a candidate
                    // from landing between the check and the flush, where it would be lost.
                    synchronized (pendingCandidates) {
                        if (peerConnection.getRemoteDescription() != null) {
                            peerConnection.addIceCandidate(rc);
                        } else {
                            pendingCandidates.add(rc);
                        }
                    }
                } catch (Exception e) {
                    Logger.e("onReceiveCandidate error:", e.getMessage());
                }
                break;
            // Unknown signal types are ignored.
            default:
                break;
        }
    }
}
