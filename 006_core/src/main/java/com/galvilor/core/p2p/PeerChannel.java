/*
 * Wraps one WebRTC peer connection and its data channel. Offers, answers and ICE candidates go out
 * as JSON through the listener's onSignal, and the remote side's are fed back through
 * handleSignal. The initiating side creates the data channel and the offer; the other side
 * receives the channel in onDataChannel and answers the offer it gets. In trickle mode the local
 * SDP is signalled as soon as it is created and each candidate separately; otherwise trickle is
 * stripped and handleIceComplete sends the whole SDP once, with a 7-second task also posted on the
 * main thread at the first candidate. After the channel opens, messages travel as JSON text or
 * binary buffers, and close or dispose detach the listener and dispose the native objects on a
 * pool thread.
 */
package com.galvilor.core.p2p;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.logger.LoggerUtil;
import com.galvilor.core.utils.EngineException;
import com.galvilor.core.utils.ErrorReporter;
import com.galvilor.core.utils.FixedThreadPool;
import com.galvilor.core.utils.LineReader;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import logging.helper.support.outline.PeerLogHelper;

public class PeerChannel implements SdpObserver, PeerConnection.Observer, org.webrtc.DataChannel.Observer {

    /**
     * Static and shared by every channel. removeCallbacks is called with this channel's own task,
     * so one channel's release does not cancel another's timeout.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());    // 由主线程的Looper对象创建Handler, 保证ice超时任务在主线程执行

    /**
     * Empty constraints, used for both createOffer and createAnswer.
     */
    private MediaConstraints constraints = new MediaConstraints();
    /**
     * Volatile because releaseResources nulls it on a pool thread while WebRTC callbacks may still
     * read it.
     */
    private volatile PeerConnection peerConnection;
    private volatile org.webrtc.DataChannel dataChannel;
    /**
     * Cleared by releaseResources, and every notification checks it first, so callbacks after
     * close reach nobody. It also stays null when the constructor returns early.
     */
    private PeerChannelListener listener;

    public final String channelId;
    public final boolean trickle;

    private volatile boolean connected; // 标识p2p是否连通
    /**
     * Once true, handleIceComplete returns at its guard, so the full SDP is signalled at most once
     * however often it is called.
     */
    private volatile boolean iceCompleted;  // 跳过多余的异步ice回调
    /**
     * Created on the first local candidate in non-trickle mode and posted only then. It is
     * cancelled and cleared in releaseResources.
     */
    private Runnable iceTimeTask;   // ice超时任务

    public PeerChannel(String channelId, boolean initiator, PeerChannelListener listener, final boolean trickle, PeerConnection.RTCConfiguration rtcConfig) {

        this.channelId = channelId;
        this.trickle = trickle;

        // Without a configuration the constructor stops here: peerConnection and listener stay
        // null, so nothing is signalled and both send methods return false.
        if (rtcConfig == null) {
            Logger.e("rtcConfig is null");
            return;
        } else {
            peerConnection = PCFactory.getInstance().getFactory().createPeerConnection(rtcConfig, this);
        }

        this.listener = listener;

        // Only the initiator creates the data channel. If createPeerConnection returned null,
        // nothing further happens.
        if (initiator && peerConnection != null) {
            if (LoggerUtil.isDebug()){
                Logger.d( channelId + " create offer");
            }
            org.webrtc.DataChannel.Init init =new org.webrtc.DataChannel.Init();
            init.negotiated = false;
            init.ordered = true;
            // Ordered delivery, with each message retransmitted up to 30 times before it is given
            // up.
            init.maxRetransmits = 30;   // 最多重传30次

            dataChannel = peerConnection.createDataChannel(channelId, init);
            dataChannel.registerObserver(this);
            // The offer returns through onCreateSuccess, which sets it as the local description
            // and, in trickle mode, signals it.
            peerConnection.createOffer(this, constraints);
        }

    }

    /**
     * Clears the listener and connected flag and cancels the ICE timeout on the calling thread
     * first, so callbacks arriving during disposal neither notify nor see a connected channel.
     * Only the native dispose calls are handed to the pool thread.
     */
    private void releaseResources() {
        listener = null;
        connected = false;
        mainHandler.removeCallbacks(iceTimeTask);
        iceTimeTask = null;
        FixedThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (dataChannel != null) {
                    synchronized (dataChannel) {
                        // Checked again inside the lock, so a second release that waited on the
                        // same monitor sees null and skips disposing an object already disposed.
                        if (dataChannel != null) {
                            // The observer is unregistered before dispose, so no state or message
                            // callback reaches this object for a disposed channel.
                            dataChannel.unregisterObserver();
                            dataChannel.dispose();
                            dataChannel = null;
                        }
                    }
                }
                if (peerConnection != null) {
                    synchronized (peerConnection) {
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
     *
     * @param sdp original sdp with Trickle
     * @return sdp no Trickle
     */
    private String stripTrickleOption(String sdp) {

        // Splits the SDP into lines and keeps each line not starting with the trickle attribute,
        // ending every kept line with "\n". For example, "v=0", "a=ice-options:trickle", "a=mid:0"
        // become "v=0\na=mid:0\n".
        ByteArrayInputStream is = new ByteArrayInputStream(sdp.getBytes());
        final BufferedReader lineReader = new BufferedReader(new InputStreamReader(is));
        final LineReader r = new LineReader(new ArrayDeque<String>(), lineReader);

        StringBuilder builder = new StringBuilder();

        while (r.hasNextLine()) {
            final String line = r.nextLine();
            // Matched by prefix, so the whole attribute line is dropped even if it lists further
            // options after trickle.
            if (line.startsWith("a=ice-options:trickle")) {
                if(LoggerUtil.isDebug()){
                     Logger.d("skip trickle option in sdp");
                }
                continue;
            }
            builder.append(line).append("\n");
        }
        return builder.toString();
        
    }

    /**
     * Only non-trickle channels send here. The description is read back from the connection at
     * this point rather than taken from onCreateSuccess, and goes out as {"type","sdp"}.
     */
    final void handleIceComplete() {
        if (peerConnection == null || listener == null || iceCompleted) {
            return;
        } else if (trickle) {
            return;
        }
        // Set before the message is built, so any later call returns at the guard above.
        iceCompleted = true;

        SessionDescription description = peerConnection.getLocalDescription();

        if(LoggerUtil.isDebug()){
            PeerLogHelper.log(new StringBuilder("handleIceComplete for ").append(channelId).append(" sdp\n"), description.description);
        }

        // 发送Sdp到信令平台
        JSONObject json = new JSONObject();
        json.put("type", description.type.canonicalForm());
        json.put("sdp", description.description);
        if (listener != null) {
            listener.onSignal(json);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * close and dispose differ only in how they log; both release the same way.
     */
    public void close(){
        Logger.i(new StringBuilder("close simplechannel ").append(channelId).toString());
        releaseResources();
    }

    public void dispose(){
        if(LoggerUtil.isDebug()){
            PeerLogHelper.log(new StringBuilder("dispose simplechannel "), channelId);
        }
        releaseResources();
    }

    /**
     * 0 before a channel exists or after release; otherwise the amount the data channel reports as
     * still buffered.
     */
    public long getBufferedAmount() {
        if (dataChannel == null) {
            return 0;
        } else {
            return dataChannel.bufferedAmount();
        }
    }

    /**
     * Handles both offers and answers. In non-trickle mode the stripped description is set locally
     * and nothing is signalled here. In trickle mode the description is set unchanged and
     * signalled right away. Exceptions are logged and reported, not rethrown.
     */
    public void onCreateSuccess(SessionDescription localSdp) {
        try {
            SessionDescription sdp;
            if (trickle) {
                sdp = localSdp;
            } else {
                String description = stripTrickleOption(localSdp.description);
                sdp = new SessionDescription(localSdp.type, description);
            }
            peerConnection.setLocalDescription(this, sdp);

            // 非trickle模式下sdp在ice完成后才发送
            if (listener == null || !trickle) {
                return;
            }

            JSONObject json = new JSONObject();
            // In the trickle branch sdp is localSdp itself, so type and description come from the
            // same object.
            json.put("type", localSdp.type.canonicalForm());
            json.put("sdp", sdp.description);
            if (listener != null) {
                listener.onSignal(json);
            }

        } catch (Exception e) {
            Logger.e(UtilFunc.getStackTrace(e));
            ErrorReporter.getInstance().report(new EngineException(e));
        }
    }

    public void onSetSuccess() {

    }

    public void onCreateFailure(String e) {
        Logger.e("create sdp failed " + e);
        ErrorReporter.getInstance().report(new EngineException(e));
    }

    public void onSetFailure(String e) {
        Logger.e("set sdp failed " + e);
        ErrorReporter.getInstance().report(new EngineException(e));
    }

    /******* DataChannel.Observer *******/
    public void onBufferedAmountChange(long previousAmount) {

    }

    /**
     * Only OPEN acts: it sets connected, which lets onMessage deliver and makes onIceCandidate
     * ignore later candidates, and notifies the listener. CLOSED is only logged; the listener
     * learns of closure through onIceConnectionChange.
     */
    public void onStateChange() {
        if(dataChannel!=null) {
            switch (dataChannel.state()) {
                case CONNECTING:
                    break;

                case OPEN:
                    // 连接成功
                    connected = true;
                    if (listener != null) {
                        listener.peerChannelDidOpen(channelId);
                    }
                    break;

                case CLOSING:
                    break;

                case CLOSED:
                    Logger.i(new StringBuilder("DataChannel 关闭 ").append(channelId).toString());
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Messages are dropped until the channel is connected, and text that does not parse as JSON is
     * logged and dropped. The bytes are copied out so the listener's buffer does not depend on the
     * WebRTC buffer after this callback returns.
     */
    public void onMessage(org.webrtc.DataChannel.Buffer buffer) {
        if (!connected) {
            return;
        }
        ByteBuffer data = buffer.data;

        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        if (buffer.binary) {
            if (listener != null) {
                listener.didReceiveBinaryMessage(ByteBuffer.wrap(bytes));
            }
        } else {
            // Decoded with the platform default charset, the same one sendJsonMessage uses for
            // getBytes.
            String message = new String(bytes);

            JSONObject json;
            try {
                json = JSON.parseObject(message);
            } catch (JSONException e) {
                Logger.e("onMessage error:", e.toString());
                return;
            }
            if (listener != null) {
                listener.didReceiveJSONMessage(json);
            }

        }
    }

    /**** PeerConnection.Observer ****/
    public void onSignalingChange(PeerConnection.SignalingState state) {

    }

    /**
     * DISCONNECTED and FAILED both clear connected and notify different callbacks, and CONNECTED
     * sets connected before the data channel opens. CLOSED notifies only while still connected, so
     * nothing is reported after a disconnect, a failure or releaseResources. Other states are
     * ignored.
     */
    public void onIceConnectionChange(final PeerConnection.IceConnectionState state) {

        if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
            connected = false;
            if (listener != null) {
                listener.peerChannelDidDisconnect(channelId);
            }
        } else if (state == PeerConnection.IceConnectionState.FAILED) { 
            connected = false;
            if (listener != null) {
                listener.peerChannelDidFail(channelId);
            }
        } else if (state == PeerConnection.IceConnectionState.CONNECTED) {
            connected = true;
        } else if (state == PeerConnection.IceConnectionState.CLOSED) {
            if (LoggerUtil.isDebug()) {
                Logger.d( channelId + " IceConnectionState.CLOSED");
            }
            if (connected && listener != null) {
                listener.peerChannelDidClose(channelId);
            }
        }
    }

    public void onIceConnectionReceivingChange(boolean b) {

    }

    public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        // Only COMPLETE is handled; in trickle mode handleIceComplete returns without sending.
        if (state == PeerConnection.IceGatheringState.COMPLETE) {
            if (LoggerUtil.isDebug()) {
                Logger.d( channelId + " iceGatheringState.COMPLETE");
            }
            handleIceComplete();
        }
    }

    public void onIceCandidate(IceCandidate iceCandidate) {
        // Once connected, further local candidates are neither signalled nor used to start the
        // timeout.
        if (connected) {
            if (LoggerUtil.isDebug()) {
                Logger.d( channelId + " already connected");
            }
            return;
        }
        if (trickle) {
            if (listener == null ) {
                return;
            }
            try {
                JSONObject json = new JSONObject();
                JSONObject canJson = new JSONObject();
                // The signal is {"candidate":{"sdpMLineIndex","sdpMid","candidate"}} with no
                // "type", which handleSignal on the receiving side treats as a candidate.
                canJson.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                canJson.put("sdpMid", iceCandidate.sdpMid);
                canJson.put("candidate", iceCandidate.sdp);
                json.put("candidate", canJson);

                // 返回 Candidate 给 Sender
                if (listener != null) {
                    listener.onSignal(json);
                }

            } catch (JSONException e) {
                Logger.e("onIceCandidate error:", e.toString());
            }
        } else {
            // 非trickle模式: ice超时后发送sdp
            if (iceTimeTask == null) {
                iceTimeTask = new IceTimeoutTask(this);

                if (LoggerUtil.isDebug()) {
                    PeerLogHelper.log(new StringBuilder("startIceCompleteTimeout for "), channelId);
                }

                mainHandler.postDelayed(iceTimeTask, 7000L);
            }
        }

    }

    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

    }

    /**
     * On the answering side the channel opened by the remote peer arrives here. Registering this
     * object as its observer routes its state changes and messages to onStateChange and onMessage.
     */
    public void onDataChannel(org.webrtc.DataChannel dc) {
        dataChannel = dc;
        dataChannel.registerObserver(this);
    }

    public void onRenegotiationNeeded() {

    }

    /**
     * The JSON text is encoded with the platform default charset and sent as a non-binary buffer,
     * so the peer's onMessage parses it as JSON. Returns false when there is no channel or when
     * send refuses the buffer.
     */
    public boolean sendJsonMessage(JSONObject message) {
        String messageString = message.toJSONString();
        ByteBuffer byteBuffer = ByteBuffer.wrap(messageString.getBytes());
        org.webrtc.DataChannel.Buffer buffer = new org.webrtc.DataChannel.Buffer(byteBuffer, false);

        if (dataChannel==null) {
            Logger.e( "sendJsonMessage err: dataChannel is null");
            return false;
        }
        boolean done;
        if (!(done = dataChannel.send(buffer))) {
            Logger.e( "sendJsonMessage err");
        }
        return done;
    }

    public boolean sendBinaryMessage(ByteBuffer byteBuffer) {
        // Marked binary so the receiving side hands the bytes to didReceiveBinaryMessage without
        // parsing them.
        org.webrtc.DataChannel.Buffer buffer = new org.webrtc.DataChannel.Buffer(byteBuffer, true);

        if (dataChannel==null) {
            Logger.e( "sendBinaryMessage err:dataChannel is null");
            return false;
        }
        boolean done;
        if (!(done = dataChannel.send(buffer))) {
            Logger.e( "sendJsonMessage err");

        }

        return done;
    }

    /**
     * 连接时对SDP和Candidate的处理，构建Peer端对应连接
     * @param message
     */
    public void handleSignal(JSONObject message) {
        String type = message.getString("type");     // 传回消息的类型（Offer、Answer、Candidate）
        // Candidate signals built by onIceCandidate carry no type, so a missing or blank type
        // selects the candidate case. Any other type matches no case and is ignored.
        if (type == null || "".equals(type.trim())) type = "candidate";

        switch (type) {
            case "offer":
                if (LoggerUtil.isDebug()) {
                    PeerLogHelper.log(new StringBuilder("onReceiveOffer from "), channelId);
                }

                try {

                    String sdpType = message.getString("type");
                    String sdp = message.getString("sdp");
                    SessionDescription sessionDescription =
                            new SessionDescription(
                                    SessionDescription.Type.fromCanonicalForm(sdpType),
                                    sdp
                            );

                    // 添加设置 RemoteDescription 并创建 Answer
                    if(peerConnection != null){
                        // The remote offer must be set before createAnswer. The answer then goes
                        // through onCreateSuccess like a local offer. With no peerConnection the
                        // offer is dropped without logging.
                        peerConnection.setRemoteDescription(this, sessionDescription);
                        peerConnection.createAnswer(this, constraints);
                    }

                } catch (JSONException e) {
                    Logger.e( "onReceiveOffer error:", e.toString());
                }   // try/catch

                break;

            case "answer":

                // 添加设置 RemoteDescription
                try {
                    String sdpType = message.getString("type");
                    String sdp = message.getString("sdp");

                    SessionDescription sessionDescription =
                            new SessionDescription(
                                    SessionDescription.Type.fromCanonicalForm(sdpType),
                                    sdp
                            );

                    if(peerConnection != null){
                        // The initiator only sets the answer as its remote description; nothing
                        // further is created.
                        this.peerConnection.setRemoteDescription(this, sessionDescription);
                    }

                } catch (Exception e) {
                    Logger.e( "onReceiveAnswer error:", e.toString());
                }

                break;

            case "candidate":

                try {
                    // get remote candidate
                    JSONObject candidate = message.getJSONObject("candidate");
                    String candidateSdp = candidate.getString("candidate");
                    // getIntValue yields 0 when the field is absent.
                    int sdpMLineIndex = candidate.getIntValue("sdpMLineIndex");
                    String mid = candidate.getString("sdpMid");

                    // Candidates that arrive before a remote description is set are logged and
                    // dropped, not queued.
                    if (peerConnection.getRemoteDescription() != null) {
                        IceCandidate ice =
                                new IceCandidate(mid, sdpMLineIndex, candidateSdp);

                        peerConnection.addIceCandidate(ice);
                    } else {
                        Logger.e( "addIceCandidate error");
                    }
                } catch (Exception e) {
                    Logger.e( "onReceiveCandidate error:", e.toString());
                }

                break;
        }
    }
}
