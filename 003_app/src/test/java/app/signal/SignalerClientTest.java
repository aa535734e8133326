/*
 * Runs SignalerClient against an in-process WebSocket server on the loopback address under
 * Robolectric. The server's callbacks feed queues that the tests poll with timeouts: handshake
 * paths and text frames go to one queue in arrival order, and open connections go to another, so a
 * test can read what the client sent and push frames back. One test checks the connect path, the
 * compress request, outgoing signals, and both plain and deflated incoming frames. The others
 * close from the server side and move the main looper's clock to fire or skip scheduled
 * reconnects. The server must be started before a client is built from its port.
 */
package app.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.p2p.P2pConfig;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalerClientTest {

    /**
     * Each poll must expect the next entry in order: after a connect, the handshake path comes
     * before any message from that client.
     */
    private final BlockingQueue<String> serverGot = new LinkedBlockingQueue<>();
    private final BlockingQueue<WebSocket> connections = new LinkedBlockingQueue<>();
    private final CountDownLatch serverStarted = new CountDownLatch(1);
    /**
     * Port 0 lets the system choose a free port, and tests read it with getPort only after onStart
     * has counted down serverStarted.
     */
    private final WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            serverGot.add(handshake.getResourceDescriptor());
            connections.add(conn);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            serverGot.add(message);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            serverStarted.countDown();
        }
    };

    @After
    public void tearDown() throws Exception {
        // Waits up to 1000 ms so each test's port and connections are released before the next
        // test.
        server.stop(1000);
    }

    @Test
    public void signalsGoBothWaysAndCompressedFramesAreInflated() throws Exception {
        server.start();
        assertTrue(serverStarted.await(5, TimeUnit.SECONDS));
        P2pConfig config = new P2pConfig.Builder()
                .wsSignalerAddr("ws://127.0.0.1:" + server.getPort() + "/")
                .signalCompressed(true)
                .build();
        final BlockingQueue<JSONObject> heard = new LinkedBlockingQueue<>();
        final CountDownLatch opened = new CountDownLatch(1);
        SignalerClient client = new SignalerClient("peerA", config);
        client.setListener(new SignalerListener() {
            @Override
            public void onOpen() {
                opened.countDown();
            }

            @Override
            public void onMessage(JSONObject msg) {
                heard.add(msg);
            }

            @Override
            public void onClose() {
            }
        });
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        // The first entry is the handshake path, which carries the client id as the id query
        // parameter.
        assertEquals("/?id=peerA", serverGot.poll(5, TimeUnit.SECONDS));
        // With signalCompressed on, the next entry is the client's compress request.
        JSONObject ask = JSONObject.parseObject(serverGot.poll(5, TimeUnit.SECONDS));
        assertEquals("compress", ask.getString("action"));

        JSONObject sdp = new JSONObject();
        sdp.put("type", "offer");
        client.sendSignal("peerB", sdp);
        JSONObject sent = JSONObject.parseObject(serverGot.poll(5, TimeUnit.SECONDS));
        assertEquals("signal", sent.getString("action"));
        assertEquals("peerB", sent.getString("to_peer_id"));
        assertEquals("offer", sent.getJSONObject("data").getString("type"));

        WebSocket conn = connections.poll(5, TimeUnit.SECONDS);
        // The first message heard must come from peerB, so the compress reply is expected to stay
        // with the client and not reach the listener.
        conn.send("{\"action\":\"compress\",\"supported\":true}");
        conn.send("{\"action\":\"signal\",\"from_peer_id\":\"peerB\"}");
        JSONObject received = heard.poll(5, TimeUnit.SECONDS);
        assertNotNull(received);
        assertEquals("peerB", received.getString("from_peer_id"));

        // A binary frame of zlib data, which the listener must receive as the parsed JSON object.
        conn.send(ByteBuffer.wrap(deflate("{\"action\":\"signal\",\"from_peer_id\":\"peerC\"}")));
        JSONObject inflated = heard.poll(5, TimeUnit.SECONDS);
        assertNotNull(inflated);
        assertEquals("peerC", inflated.getString("from_peer_id"));
        client.close();
    }

    @Test
    public void everyAbnormalCloseAfterAnOpenIsFollowedByAReconnect() throws Exception {
        SignalerClient client = connected("peerA");
        // more closes than the growing delays allow without a reset
        for (int i = 0; i < 15; i++) {
            closeFromServer(client);
            // Advancing the paused main looper runs the scheduled reconnect, and the test expects
            // 400 s to cover every delay the client reaches. The new handshake then shows up as
            // another path.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(400));
            assertEquals("/?id=peerA", serverGot.poll(5, TimeUnit.SECONDS));
        }
        client.close();
    }

    @Test
    public void closingAClientCancelsItsOwnPendingReconnect() throws Exception {
        SignalerClient client = connected("peerA");
        closeFromServer(client);
        // another client is made while the reconnect is pending
        new SignalerClient("peerB", config());
        client.close();
        // Runs whatever is scheduled on the main looper. An empty queue after a second shows that
        // no handshake reached the server, either from peerA's reconnect or from the peerB client.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(400));
        assertNull(serverGot.poll(1, TimeUnit.SECONDS));
    }

    /**
     * Ids whose listener saw onClose; the listener set up in connected adds them and
     * closeFromServer takes them.
     */
    private final BlockingQueue<String> closed = new LinkedBlockingQueue<>();

    private P2pConfig config() {
        return new P2pConfig.Builder().wsSignalerAddr("ws://127.0.0.1:" + server.getPort() + "/").build();
    }

    private SignalerClient connected(String id) throws Exception {
        server.start();
        assertTrue(serverStarted.await(5, TimeUnit.SECONDS));
        SignalerClient client = new SignalerClient(id, config());
        client.setListener(new SignalerListener() {
            @Override
            public void onOpen() {
            }

            @Override
            public void onMessage(JSONObject msg) {
            }

            @Override
            public void onClose() {
                closed.add(id);
            }
        });
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        assertEquals("/?id=" + id, serverGot.poll(5, TimeUnit.SECONDS));
        return client;
    }

    /** The server goes away; the client has then scheduled its reconnect and is closed. */
    private void closeFromServer(SignalerClient client) throws InterruptedException {
        // 1001 is the WebSocket going-away code, not the normal 1000, and the tests expect the
        // client to schedule a reconnect after it.
        connections.poll(5, TimeUnit.SECONDS).close(1001);
        assertNotNull(closed.poll(5, TimeUnit.SECONDS));
        // Polls until the client itself reports closed, so the next step does not race the close.
        while (!client.isClosed()) {
            Thread.sleep(10);
        }
    }

    /**
     * Produces zlib-wrapped deflate data, Deflater's default format, in 256-byte chunks until
     * finished. end releases the deflater's native memory.
     */
    private static byte[] deflate(String text) {
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return out.toByteArray();
    }
}
