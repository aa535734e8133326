/*
 * WebSocket client for the peer signaling server, connecting with the local peer id as a query
 * parameter. Opens, messages and closes are forwarded to an optional SignalerListener. An abnormal
 * close schedules a ReconnectTask on a new Timer, with growing delays. The reconnectTimer field is
 * shared with ReconnectTask, which clears it after running, and close() cancels it.
 */
package com.galvilor.core.signaling;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.p2p.P2pConfig;
import com.orhanobut.logger.Logger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class SignalerClient extends WebSocketClient {
    private SignalerListener listener;
    private int backoffSeconds;
    Timer reconnectTimer;
    public SignalerClient(String id, P2pConfig config) throws URISyntaxException {
        // The id is appended after "?id=", so the configured address is expected to carry no query
        // of its own.
        super(new URI(String.format(config.getWsSignalerAddr() + "?id=%s",id)), new Draft_6455());
        Logger.d("请求的websocket地址：%s", super.getURI());
    }

    public void setListener(SignalerListener listener) {
        this.listener = listener;
    }

    @Override
    public void close() {
        // Cancelling first keeps a pending ReconnectTask from reopening a connection the caller
        // chose to close.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        super.close();
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Logger.i("signaler websocket connection opened");
        // A connection that opened starts the retry delays over.
        backoffSeconds = 0;
        if (listener != null)
            listener.onConnected();
    }

    @Override
    public void onMessage(String message) {
        Logger.i("signaler onMessage");
        Logger.i(message);
        // Each text frame is parsed as a JSON object before dispatch, so non-JSON frames fail
        // here.
        JSONObject data = JSONObject.parseObject(message);
        if (listener != null) {
            listener.onSignal(data);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Logger.w("signaler connection closed, code:%d, reason:%s", code, reason);
        if (listener != null)
            listener.onClose();
        // Normal closes never retry. Delays run 0, 2, 4, ... 64 seconds; after the 64 s retry
        // backoffSeconds becomes 128 and retries stop, until a connection opens again.
        if (code != CloseFrame.NORMAL && backoffSeconds <= 64) {
            // A new Timer is made for each scheduled retry; the first retry after a fresh open has
            // a delay of zero.
            reconnectTimer = new Timer();
            reconnectTimer.schedule(new ReconnectTask(this), 1000 * backoffSeconds);
            if (backoffSeconds == 0) {
                backoffSeconds = 2;
            } else {
                backoffSeconds *= 2;
            }
        }
    }

    @Override
    public void onError(Exception ex) {
        // Errors are only logged; any retry comes from onClose.
        Logger.e("signaler connection failed, reason: " + ex.getMessage());
    }

    public void sendSignal(String toPeerId, JSONObject signal) {
        // Wraps the signal in an envelope naming the target peer and the "signal" action.
        JSONObject message = new JSONObject();
        message.put("to_peer_id", toPeerId);
        message.put("action", "signal");
        message.put("data", signal);

        // Messages are dropped, not queued, while the socket is not open.
        if (isOpen()) {
            send(message.toJSONString());
        }else {
            Logger.e("signaler send msg failed");
        }

    }
}
