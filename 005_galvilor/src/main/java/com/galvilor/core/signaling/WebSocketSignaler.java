/*
 * Connects to a signaling server as a WebSocket client and exchanges JSON messages with it,
 * passing open, message and close events to one SignalListener. Outgoing messages are wrapped with
 * a target peer id and an action name. When the server closes the connection with any code other
 * than 1000, a reconnect is posted on the main looper with a growing delay. The reconnect itself
 * then runs on the shared thread pool.
 */
package com.galvilor.core.signaling;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.utils.EngineException;
import com.galvilor.core.utils.EventDispatcher;
import com.galvilor.core.utils.FixedThreadPool;
import com.orhanobut.logger.Logger;

import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.SSLParameters;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketSignaler extends WebSocketClient {

    /**
     * Static, so every instance posts its timers to the same main-thread handler; removeCallbacks
     * with this instance's task leaves the tasks of other instances in place.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable reconnectTask;
    /**
     * Seconds before the next reconnect; 0 means no abnormal close since the last successful open.
     */
    private int reconnectDelay;
    private SignalListener listener;

    public WebSocketSignaler(String id, String url, P2pConfig config) throws URISyntaxException {
        // The id is appended as an "id" query parameter to the given URL.
        super(new URI(String.format(url + "?id=%s", id)), new Draft_6455());
        Logger.d("请求的websocket地址：%s", getURI());
        reconnectTask = new Runnable() {
            @Override
            public void run() {
                Logger.i("signaler reconnect");
                // Skips the attempt if the connection is no longer closed by the time the delay
                // ends.
                if (isClosed()) {
                    try {
                        // reconnect() blocks until the handshake finishes, so it runs on a pool
                        // thread instead of the main thread.
                        FixedThreadPool.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                reconnect();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    // Applies the default endpoint identification where the platform supports it
    @Override
    protected void onSetSSLParameters(SSLParameters sslParameters) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.onSetSSLParameters(sslParameters);
        }
    }

    @Override
    public void close() {
        // Removes any pending reconnect first, so an explicit close is not undone by an earlier
        // scheduled retry.
        mainHandler.removeCallbacks(reconnectTask);
        super.close();
    }

    private void sendJson(JSONObject json) {
        // Messages sent while the socket is not open are dropped and only logged; nothing is
        // queued.
        if (isOpen()) {
            try {
                send(json.toJSONString());
            } catch (WebsocketNotConnectedException e) {
                e.printStackTrace();
            }
        } else {
            Logger.e("signaler send msg failed");
        }
    }

    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        Logger.i("signaler websocket connection opened");
        // the next abnormal close starts the delays again
        reconnectDelay = 0;
        if (listener != null) listener.onOpen();
    }

    @Override
    public void onMessage(String msg) {
        Logger.d("signaler onMessage string");
        Logger.d(msg);
        JSONObject json = JSONObject.parseObject(msg);
        if (listener != null) listener.onMessage(json);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Logger.i("signaler connection closed, code:%d, reason:%s", code, reason);
        // Abnormal close: schedule a reconnect with a random initial delay growing by 1.3x, up to about 300 seconds
        if (code != 1000 && reconnectDelay <= 300) {
            if (reconnectDelay == 0) {
                // The first delay is a whole number from 15 to 59 seconds.
                reconnectDelay = (int)(Math.random() * 45 + 15);
            } else {
                // Truncated to an int each time, e.g. 20 then 26 then 33; the limit is checked
                // before growing, so the last delay can pass 300.
                reconnectDelay *= 1.3;
            }
            Logger.i("signaler will reconnect after seconds " + reconnectDelay);
            // The delay is converted to milliseconds for postDelayed.
            mainHandler.postDelayed(reconnectTask, reconnectDelay*1000);
        }
        if (listener != null) listener.onClose();
    }

    @Override
    public void onError(Exception e) {
        Logger.e("signaler connection failed, reason: " + e.getMessage());
        // Errors are reported to the shared dispatcher as EngineException.
        EventDispatcher.getInstance().dispatchException(new EngineException(e));
    }

    public void setListener(SignalListener listener) {
        this.listener = listener;
    }

    public void sendSignal(String toPeerId, JSONObject data) {
        JSONObject json = new JSONObject();
        json.put("to_peer_id", toPeerId);
        json.put("action", "signal");
        // The payload is nested unchanged under "data".
        json.put("data", data);
        sendJson(json);
    }

    public void sendRejected(String toPeerId) {
        JSONObject json = new JSONObject();
        json.put("to_peer_id", toPeerId);
        // A rejection carries no data field.
        json.put("action", "rejected");
        sendJson(json);
    }
}
