/*
 * Wraps one WebRTC peer connection and its data channel for a single remote peer, relaying
 * signaling through a ChannelListener. The initiator creates an ordered data channel and an offer;
 * the other side receives the channel in onDataChannel and answers the offer in onReceiveSignal.
 * Local SDP and ICE candidates are turned into JSON and passed to listener.onSignal, while remote
 * ones come back through onReceiveSignal. Remote candidates that arrive before the remote
 * description wait in pendingCandidates until onSetSuccess applies them. Once the channel is open,
 * incoming messages are split into binary and JSON and forwarded to the listener.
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

public class SimpleChannel implements SdpObserver, PeerConnection.Observer, org.webrtc.DataChannel.Observer {

    private PeerConnection peerConnection;
    private ChannelListener listener;
    private String peerId;
    /**
     * Set true on data channel OPEN or ICE CONNECTED, and false on ICE DISCONNECTED, FAILED or
     * CLOSED and in close(); onMessage drops everything while it is false.
     */
    private boolean connected;
    /**
     * Created here for the initiator or assigned in onDataChannel otherwise; while it is null the
     * send methods return false.
     */
    private org.webrtc.DataChannel dataChannel;

    /**
     * Empty constraints, shared by offer and answer creation.
     */
    private MediaConstraints mediaConstraints = new MediaConstraints();
    // remote candidates that came before the remote description, added once it is set
    private final List<IceCandidate> pendingCandidates = new ArrayList<>();
    private List<PeerConnection.IceServer> iceServers;
    /**
     * Default STUN servers, used only when the config supplies no RTCConfiguration.
     */
    private final String[] iceServerUrls = {"stun:stun.l.google.com:19302", "stun:global.stun.twilio.com:3478?transport=udp"};

    /**
     * A WebRTC configuration from P2pConfig takes precedence over the built-in servers. If the
     * factory returns no connection, no channel or offer is made; a non-initiator waits for the
     * remote offer.
     */
    public SimpleChannel(String peerId, boolean initiator, P2pConfig p2pConfig, ChannelListener listener) {
        this.peerId = peerId;
        PeerConnection.RTCConfiguration config;
        if (p2pConfig.getWebRTCConfig() != null) {
            config = p2pConfig.getWebRTCConfig();
        } else {
            iceServers = new ArrayList<>();
            for (String url : iceServerUrls) {
                iceServers.add(PeerConnection.IceServer.builder(url).createIceServer());
            }
            config = new PeerConnection.RTCConfiguration(iceServers);
        }
        peerConnection = PCFactory.getInstance().getFactory().createPeerConnection(config, this);
        this.listener = listener;
        if (initiator && peerConnection != null) {
            Logger.i(this.peerId + " create offer");
            org.webrtc.DataChannel.Init init = new org.webrtc.DataChannel.Init();
            init.ordered = true; // 接收消息保序
            // Labelled with the remote peer id; it is created before createOffer so the offer
            // describes a data channel.
            dataChannel = peerConnection.createDataChannel(this.peerId, init);
            dataChannel.registerObserver(this);
            peerConnection.createOffer(this, mediaConstraints);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Unregisters the observer before disposing, so no callbacks reach this object afterwards; the
     * fields keep their disposed objects.
     */
    public void close() {
        if (dataChannel != null) {
            dataChannel.unregisterObserver();
            dataChannel.dispose();
        }
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection.dispose();
        }
        this.connected = false;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Logger.i("create sdp success", sessionDescription.description);

        try {
            JSONObject obj = new JSONObject();
            obj.put("type", sessionDescription.type.canonicalForm());
            obj.put("sdp", sessionDescription.description);
            if (listener != null) {
                listener.onSignal(obj);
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

    @Override
    public void onBufferedAmountChange(long l) {

    }

    @Override
    public void onStateChange() {
        Logger.d("onDataChannel onStateChange:" + dataChannel.state());

        switch (dataChannel.state()) {
            case CONNECTING: {

                break;
            }
            case OPEN: {
                this.connected = true;
                this.listener.simpleChannelDidOpen(peerId);
                Logger.d("DataChannel 通道打开");
                break;
            }
            case CLOSING: {

                break;
            }
            case CLOSED: {
                Logger.d("DataChannel 关闭");
                break;
            }
        }
    }

    @Override
    public void onMessage(org.webrtc.DataChannel.Buffer buffer) {
        if (!this.connected) {
            return;
        }
        ByteBuffer dm = buffer.data;

        byte[] data = new byte[dm.remaining()];
        dm.get(data);

        if (buffer.binary) {
            if (this.listener != null) {
                this.listener.didReceiveBinaryMessage(ByteBuffer.wrap(data));
            }
        } else {
            String text = new String(data);
            JSONObject jsonObject;
            try {
                jsonObject = JSON.parseObject(text);
            } catch (JSONException e) {
                Logger.e("onMessage error:", e.getMessage());
                return;
            }
            if (this.listener != null) {
                this.listener.didReceiveJSONMessage(jsonObject);
            }
        }
    }



    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {

    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {

        Logger.i("onIceConnectionChange : " + iceConnectionState.name());

        if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
            this.connected = false;
            Logger.d("IceConnectionState.DISCONNECTED");
        } else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) { // icecandidate协商失败
            this.connected = false;
            this.listener.simpleChannelDidFail(peerId);
        } else if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
            this.connected = true;
        } else if (iceConnectionState == PeerConnection.IceConnectionState.CLOSED) {
            this.connected = false;
            this.listener.simpleChannelDidClose(peerId);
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
        try{
            JSONObject obj = new JSONObject();
            obj.put("sdpMLineIndex",iceCandidate.sdpMLineIndex);
            obj.put("sdpMid",iceCandidate.sdpMid);
            obj.put("candidate",iceCandidate.sdp);

            JSONObject container = new JSONObject();
            container.put("candidate", obj);

            if (listener != null) {
                listener.onSignal(container);
            } else {
                Logger.e("listener is null");
            }
        }catch (JSONException e){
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
    public void onDataChannel(org.webrtc.DataChannel dataChannel) {

        Logger.i("didOpenDataChannel label:" + dataChannel.label());

        this.dataChannel = dataChannel;
        this.dataChannel.registerObserver(this);
    }

    @Override
    public void onRenegotiationNeeded() {

    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

    }

    /**
     * Sends the JSON text as a non-binary frame using the platform default charset; returns false
     * when there is no channel yet or the channel refuses the send.
     */
    public boolean sendJson(JSONObject json) {

        String mJson = json.toJSONString();
        org.webrtc.DataChannel.Buffer buffer = new org.webrtc.DataChannel.Buffer(ByteBuffer.wrap(mJson.getBytes()), false);
        if (this.dataChannel == null) {
            Logger.e("sendJsonMessage err: dataChannel is null");
            return false;
        }
        boolean res = this.dataChannel.send(buffer);
        if (!res) {
            Logger.e("sendJsonMessage err");
        }
        return res;
    }

    /**
     * Sends the buffer as a binary frame, with the same false results as sendJson.
     */
    public boolean sendBinary(ByteBuffer data) {
        org.webrtc.DataChannel.Buffer buffer = new org.webrtc.DataChannel.Buffer(data, true);

        if (this.dataChannel == null) {
            Logger.e("sendBinaryMessage err:dataChannel is null");
            return false;
        }

        boolean res = this.dataChannel.send(buffer);
        if (!res) {
            Logger.e("sendJsonMessage err");
        }
        return res;
    }

    /**
     * A missing or blank type means an ICE candidate. An offer is set as the remote description
     * and answered, and the answer reaches the other side through onCreateSuccess; an answer is
     * only set. Other types are ignored.
     */
    public void onReceiveSignal(JSONObject signal) {
        Logger.d("simplechannel onReceiveSignal");
        Logger.d(signal);
        String type = signal.getString("type");
        if (type == null || "".equals(type.trim())) {
            type = "candidate";
        }

        switch (type) {
            case "offer": {// offer
                Logger.d("onReceiveOffer");
                Logger.d(signal);
                try {
                    String sdpType = signal.getString("type");
                    String sdpDes = signal.getString("sdp");

                    SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(sdpType), sdpDes);
                    this.peerConnection.setRemoteDescription(this, sessionDescription);
                    this.peerConnection.createAnswer(this, mediaConstraints);

                } catch (JSONException e) {
                    Logger.e("onReceiveOffer error:", e.getMessage());
                }

                break;
            }
            case "answer": { // answer
                Logger.d(signal);
                try {
                    String sdpType = signal.getString("type");
                    String sdpDes = signal.getString("sdp");
                    Logger.d("onReceiveAnswer type " + sdpType + " sdp " + sdpDes);
                    SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(sdpType), sdpDes);
                    this.peerConnection.setRemoteDescription(this, sessionDescription);
                } catch (Exception e) {
                    Logger.e("onReceiveAnswer error:", e.getMessage());
                }
                break;
            }
            case "candidate": { // iceCandidate
                Logger.d("onReceiveCandidate");
                Logger.d(signal);
                try {
                    JSONObject candidateJson = signal.getJSONObject("candidate");
                    String candidate = candidateJson.getString("candidate");
                    int sdpMLineIndex = candidateJson.getIntValue("sdpMLineIndex");
                    String sdpMid = candidateJson.getString("sdpMid");
                    Logger.d("onReceiveCandidate candidate " + candidate + " sdpMLineIndex " + sdpMLineIndex + " sdpMid " + sdpMid);
                    IceCandidate mCandidate = null;
                    // The check for a remote description and the add or queue run under the same
                    // lock that onSetSuccess uses to drain the queue.
                    synchronized (pendingCandidates) {
                        if (this.peerConnection.getRemoteDescription() != null) {
                            mCandidate = new IceCandidate(sdpMid, sdpMLineIndex, candidate);
                            this.peerConnection.addIceCandidate(mCandidate);
                        } else {
                            pendingCandidates.add(new IceCandidate(sdpMid, sdpMLineIndex, candidate));
                        }
                    }
                } catch (Exception e) {
                    Logger.e("onReceiveCandidate error:", e.getMessage());
                }
                break;
            }
        }

    }

}
