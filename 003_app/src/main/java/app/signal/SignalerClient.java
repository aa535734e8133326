/*
 * WebSocket client for a signaling server, addressed by the configured URL with the client id in
 * an id query parameter. On open it may request compressed signaling, then notifies the listener.
 * Text frames are JSON objects and binary frames are zlib-deflated JSON. Both reach the listener,
 * except a compress reply. sendSignal wraps signaling data addressed to a peer id. Abnormal closes
 * schedule reconnects on the main thread with growing delays, which close() cancels.
 */
package app.signal;

import app.crypto.CryptoUtils;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.p2p.P2pConfig;
import com.orhanobut.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class SignalerClient extends WebSocketClient {

    private final P2pConfig config;
    /**
     * Static main-looper handler shared by all instances, so reconnect tasks run on the Android
     * main thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private SignalerListener listener;
    /**
     * This instance's own task, which its close() and onClose() post or cancel.
     */
    private Runnable reconnectTask;
    /**
     * In seconds; 0 means no reconnect has been scheduled since the last open.
     */
    private int reconnectDelay;

    public SignalerClient(String clientId, final P2pConfig config) throws URISyntaxException {
        // The configured address becomes part of the format string, so it must hold no format
        // specifiers of its own.
        super(new URI(String.format(config.getWsSignalerAddr()+"?id=%s", clientId)), new Draft_6455());
        this.config = config;
        Logger.d("请求的websocket地址：%s", super.getURI());
        reconnectTask = new Runnable() {
            @Override
            public void run() {
                Logger.i("signaler reconnect");
                // Reconnects only if the socket is still closed when the delay elapses, so a
                // connection reopened meanwhile is left alone.
                if (isClosed())
                     SignalerClient.super.reconnect();
            }
        };
    }

    public void setListener(SignalerListener listener) {
        this.listener = listener;
    }

    /**
     * Cancels any pending reconnect and closes the connection.
     */
    @Override
    public void close() {
        mainHandler.removeCallbacks(reconnectTask);
        super.close();
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Logger.i("signaler websocket connection opened");
        // The next abnormal close starts the delays again.
        reconnectDelay = 0;
        if (config.isSignalCompressed()) {
            Logger.i("askCompress");
            JSONObject json = new JSONObject();
            json.put("action", "compress");
            json.put("supported", true);
            sendJson(json);
        }
        if (listener != null)
            listener.onOpen();
    }

    @Override
    public void onMessage(String message) {
        Logger.d("signaler onMessage string");
        Logger.d(message);
        JSONObject json = JSONObject.parseObject(message);
        String action = json.getString("action");
        // The compress reply is consumed here; every other action is forwarded to the listener.
        if (action.equals("compress")) {
            boolean supported = json.getBooleanValue("supported");
            if (supported) {
                Logger.i("signal compress is supported");
            }
        } else {
            if (listener != null)
                listener.onMessage(json);
        }
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        Logger.d("signaler onMessage ByteBuffer");
        // Inflates the whole backing array in 1024-byte chunks. If the stream stalls needing input
        // or a dictionary before finishing, DataFormatException is raised. Any failure leaves
        // output empty, so nothing is delivered.
        byte[] data = bytes.array();

        byte[] output = new byte[0];
        Inflater decompresser = new Inflater();
        decompresser.reset();
        decompresser.setInput(data);

        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        try {
            byte[] buf = new byte[1024];
            while (!decompresser.finished()) {
                int count = decompresser.inflate(buf);
                if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                    throw new DataFormatException("incomplete compressed data");
                }
                out.write(buf, 0, count);
            }
            output = out.toByteArray();
        } catch (Exception e) {
            output = new byte[0];
            e.printStackTrace();
        } finally {
            CryptoUtils.closeQuietly(out);
        }
        // Frees the Inflater's native memory after both success and caught failure.
        decompresser.end();
        if (output.length > 0) {
            JSONObject json = JSONObject.parseObject(bytes2str(output));
            if (listener != null)
                listener.onMessage(json);
        }
    }

    private String bytes2str(byte[] bytes) {
        // 解码
        String text = "";
        if(bytes.length != 0) {
            try {
                text = new String(bytes, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return text;
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Logger.w("signaler connection closed, code:%d, reason:%s", code, reason);
        // Normal closes (1000) never reconnect. The first delay is a random 15..59 s. Each later
        // one is multiplied by 1.3 and truncated to int, e.g. 20, 26, 33, 42, until a connection
        // opens. Scheduling stops once the delay already exceeds 300, so the last scheduled delay
        // can be above 300 (278 becomes 361).
        if (code != CloseFrame.NORMAL && reconnectDelay <= 300) {
            if (reconnectDelay == 0) {
                reconnectDelay = (int)(Math.random() * 45 + 15);
            } else {
                reconnectDelay *= 1.3;
            }
            Logger.i("signaler will reconnect after " + reconnectDelay);
            // The same reconnectTask instance is posted each time, so removeCallbacks in close()
            // cancels it whatever the delay.
            mainHandler.postDelayed(reconnectTask, reconnectDelay * 1000);
        }
        // The listener hears every close, whether or not a reconnect was scheduled.
        if (listener != null)
            listener.onClose();
    }

    @Override
    public void onError(Exception ex) {
        Logger.e("signaler connection failed, reason: " + ex.getMessage());
    }

    public void sendSignal(String peerId, JSONObject data) {
        // Wraps data as {to_peer_id, action: "signal", data}. Like every send here, it is dropped
        // with a log line when the socket is not open.
        JSONObject json = new JSONObject();
        json.put("to_peer_id", peerId);
        json.put("action", "signal");
        json.put("data", data);
        sendJson(json);
    }

    private void sendJson(JSONObject json) {
        // WebsocketNotConnectedException is still caught after isOpen, since the socket can close
        // between the check and send.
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

}
