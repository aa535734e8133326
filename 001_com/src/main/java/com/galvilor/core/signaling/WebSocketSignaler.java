/*
 * A signaling client over WebSocket: it connects to the configured address with the id as a query
 * parameter and delivers each incoming JSON message, text or compressed binary, to a
 * SignalListener. Outgoing signals are wrapped with the target peer id and sent only while the
 * socket is open. After an abnormal close it posts a reconnect task on the main looper with a
 * growing delay. onOpen and onClose share reconnectDelay, and close() must cancel the posted task.
 */
package com.galvilor.core.signaling;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketSignaler extends WebSocketClient {

    private SignalListener listener;
    /**
     * Each instance's own, so close() removes the task that this signaler posted.
     */
    private Runnable reconnectTask;
    /**
     * Zero means no reconnect has been scheduled since the last open; an open resets it, so each
     * outage starts the backoff again.
     */
    private int reconnectDelay;
    private final P2pConfig config;

    public WebSocketSignaler(String id, P2pConfig config) throws URISyntaxException {
        // The id is substituted into the %s that is appended to the configured address.
        super(new URI(String.format(config.getWsSignalerAddr() + "?id=%s", id)), new Draft_6455());
        this.config = config;
        Logger.d("请求的websocket地址：%s", super.getURI());
        reconnectTask = new Runnable() {
            @Override
            public void run() {
                Logger.i("signaler reconnect");
                // The task may run after the socket has already reopened; this check keeps it from
                // reconnecting a live connection.
                if (isClosed()) {
                    try {
                        // The qualified super reaches WebSocketClient's reconnect from inside the
                        // anonymous class, reusing the same URI.
                        WebSocketSignaler.super.reconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Messages sent while the socket is not open are only logged and dropped, never queued.
     */
    private void sendJson(JSONObject msg) {
        if (isOpen()) {
            try {
                send(msg.toJSONString());
            } catch (WebsocketNotConnectedException e) {
                e.printStackTrace();
            }
        } else {
            Logger.e("signaler send msg failed");
        }
    }

    public void setListener(SignalListener listener) {
        this.listener = listener;
    }

    @Override
    public void close() {
        // Removes any pending reconnect so that a delay posted earlier cannot reopen a socket the
        // caller meant to close.
        mainHandler.removeCallbacks(reconnectTask);
        super.close();
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Logger.i("signaler websocket connection opened");
        // the next abnormal close starts the delays again
        reconnectDelay = 0;
        if (config.isSignalCompressed()) {
            Logger.i("askCompress");
            JSONObject compressSupportedJSON = new JSONObject();
            compressSupportedJSON.put("action", "compress");
            compressSupportedJSON.put("supported", true);
            sendJson(compressSupportedJSON);
        }
        if (listener != null) {
            listener.onOpen();
        }
    }

    @Override
    public void onMessage(String message) {
        Logger.d("signaler onMessage string");
        Logger.d(message);
        JSONObject root = JSONObject.parseObject(message);
        String action = root.getString("action");
        // Replies to the compress offer are handled here and never reach the listener.
        if (action.equals("compress")) {
            if (root.getBooleanValue("supported")) {
                Logger.i("signal compress is supported");
            }
        } else {
            if (listener != null) {
                listener.onMessage(root);
            }
        }
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        Logger.d("signaler onMessage ByteBuffer");
        // Every binary frame is treated as compressed JSON, and an empty decompression result is
        // dropped silently.
        byte[] decompressed = UtilFunc.decompress(bytes.array());
        if (decompressed.length > 0) {
            JSONObject root = JSONObject.parseObject(UtilFunc.byteToString(decompressed));
            if (listener != null) {
                listener.onMessage(root);
            }
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Logger.w("signaler connection closed, code:%d, reason:%s", code, reason);

        // A normal closure never triggers a reconnect.
        if (code != CloseFrame.NORMAL) {
            // 首次随机延迟 15~60 秒, 之后每次乘以 1.3, 超过 300 秒不再重连
            if (reconnectDelay <= 300) {
                // The first delay truncates to 15..59 seconds. Taking 40 as the first delay, each
                // further close multiplies and truncates it: 52, 67, 87, 113, 146, 189, 245, 318.
                // At 318, which exceeds 300, the next close schedules nothing.
                if (reconnectDelay == 0) {
                    reconnectDelay = (int) (15 + Math.random() * 45);
                } else {
                    reconnectDelay *= 1.3;
                }
                Logger.i("signaler will reconnect after seconds " + reconnectDelay);
                mainHandler.postDelayed(reconnectTask, reconnectDelay * 1000);
            }
        }

        // The listener hears every close, whether or not a reconnect was scheduled.
        if (listener != null) {
            listener.onClose();
        }
    }

    @Override
    public void onError(Exception ex) {
        Logger.e("signaler connection failed, reason: " + ex.getMessage());
    }

    /**
     * 发送信令
     * @param peerId id
     * @param signal json
     */
    public void sendSignal(String peerId, JSONObject signal) {
        JSONObject packet = new JSONObject();
        packet.put("to_peer_id", peerId);
        packet.put("action", "signal");
        packet.put("data", signal);
        sendJson(packet);
    }

    /**
     * Static, so every instance posts to one main-thread handler; postDelayed takes milliseconds,
     * which is why the delay is multiplied by 1000.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
}
