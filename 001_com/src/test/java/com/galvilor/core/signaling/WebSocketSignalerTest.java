/*
 * Runs WebSocketSignaler against Relay, a local WebSocket server, in three scenarios. A signal is
 * passed between two clients, one of which asks for compressed delivery. Fifteen abnormal
 * server-side closes must each be followed by a reconnect once the paused main looper is advanced.
 * An explicit close must cancel a reconnect that is already scheduled. Relay adds each connecting
 * id to a queue, and the tests poll that queue to count connects and reconnects.
 */
package com.galvilor.core.signaling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.p2p.P2pConfig;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebSocketSignalerTest {

    /**
     * Relays a signal to the peer it names, telling it who sent it. A client that asked for
     * compression gets its messages deflated in binary frames.
     */
    static class Relay extends WebSocketServer {
        /**
         * Peer id to its connection; a reconnect under the same id replaces the earlier entry.
         */
        final Map<String, WebSocket> peers = new ConcurrentHashMap<>();
        /**
         * Connections that sent a compress action; only these get deflated binary frames.
         */
        final Set<WebSocket> compressed = ConcurrentHashMap.newKeySet();
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Released by the first compress request, so a test can wait until the client has asked
         * before anything is relayed to it.
         */
        final CountDownLatch compressAsked = new CountDownLatch(1);
        /**
         * One id per opened connection, in arrival order, so each reconnect adds exactly one more
         * entry to poll.
         */
        final BlockingQueue<String> opened = new LinkedBlockingQueue<>();

        Relay() {
            // Port 0 lets the system pick a free port; the tests read it with getPort after
            // onStart.
            super(new InetSocketAddress("127.0.0.1", 0));
        }

        @Override
        public void onStart() {
            // start runs the server on its own thread and returns at once, so tests wait on this
            // latch before connecting.
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // The id is everything after the first "id=" in the resource descriptor, so a
            // descriptor ending in "?id=a" gives "a".
            String query = conn.getResourceDescriptor();
            peers.put(query.substring(query.indexOf("id=") + 3), conn);
            opened.add(query.substring(query.indexOf("id=") + 3));
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            JSONObject msg = JSONObject.parseObject(message);
            // A compress request is echoed back unchanged as the acknowledgement and marks the
            // connection; it is not relayed.
            if ("compress".equals(msg.getString("action"))) {
                conn.send(message);
                compressed.add(conn);
                compressAsked.countDown();
                return;
            }
            // Any other message is a signal: the receiver is looked up by to_peer_id, and it is
            // re-sent with the sender's id as from_peer_id and only the data field.
            WebSocket to = peers.get(msg.getString("to_peer_id"));
            JSONObject out = new JSONObject();
            out.put("action", "signal");
            out.put("from_peer_id", idOf(conn));
            out.put("data", msg.getJSONObject("data"));
            // A compressed receiver gets the JSON as UTF-8 deflated into one binary frame, others
            // get it as text.
            if (compressed.contains(to)) {
                to.send(deflate(out.toJSONString().getBytes(StandardCharsets.UTF_8)));
            } else {
                to.send(out.toJSONString());
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        private String idOf(WebSocket conn) {
            // Reverse lookup by identity over all registered peers; returns null for a connection
            // that was never registered.
            for (Map.Entry<String, WebSocket> entry : peers.entrySet()) {
                if (entry.getValue() == conn) {
                    return entry.getKey();
                }
            }
            return null;
        }

        private static byte[] deflate(byte[] data) {
            Deflater deflater = new Deflater();
            deflater.setInput(data);
            deflater.finish();
            // One deflate call writes into a buffer 64 bytes larger than the input; copyOf keeps
            // only the n bytes written, and end frees the deflater's native memory.
            byte[] buf = new byte[data.length + 64];
            int n = deflater.deflate(buf);
            deflater.end();
            return java.util.Arrays.copyOf(buf, n);
        }
    }

    @Test
    public void relaysSignalThroughServer() throws Exception {
        Relay relay = new Relay();
        relay.start();
        // Connecting before the server is listening would fail, hence the wait.
        assertTrue(relay.started.await(5, TimeUnit.SECONDS));
        String addr = "ws://127.0.0.1:" + relay.getPort();
        WebSocketSignaler a = new WebSocketSignaler("a", new P2pConfig.Builder().wsSignalerAddr(addr).build());
        // Only b asks for compression, so what the relay sends to b arrives deflated and must be
        // inflated by b before its listener sees it.
        WebSocketSignaler b = new WebSocketSignaler("b", new P2pConfig.Builder().wsSignalerAddr(addr).signalCompressed(true).build());
        final BlockingQueue<JSONObject> toB = new LinkedBlockingQueue<>();
        b.setListener(new SignalListener() {
            @Override
            public void onOpen() {
            }

            @Override
            public void onMessage(JSONObject msg) {
                toB.add(msg);
            }

            @Override
            public void onClose() {
            }
        });
        assertTrue(a.connectBlocking(5, TimeUnit.SECONDS));
        assertTrue(b.connectBlocking(5, TimeUnit.SECONDS));
        // Waiting here makes sure the relay has marked b as compressed before a's offer is
        // relayed.
        assertTrue(relay.compressAsked.await(5, TimeUnit.SECONDS));
        JSONObject offer = new JSONObject();
        offer.put("type", "offer");
        offer.put("sdp", "v=0");

        // The relay forwards by to_peer_id and data, so sendSignal must put the target id and the
        // offer there.
        a.sendSignal("b", offer);

        JSONObject msg = toB.poll(5, TimeUnit.SECONDS);
        assertNotNull(msg);
        // from_peer_id is set by the relay from a's registered id, not taken from a's message.
        assertEquals("a", msg.getString("from_peer_id"));
        assertEquals("offer", msg.getJSONObject("data").getString("type"));
        a.close();
        b.close();
        relay.stop();
    }

    @Test
    public void everyAbnormalCloseAfterAnOpenIsFollowedByAReconnect() throws Exception {
        Relay relay = new Relay();
        relay.start();
        assertTrue(relay.started.await(5, TimeUnit.SECONDS));
        WebSocketSignaler a = new WebSocketSignaler("a", new P2pConfig.Builder().wsSignalerAddr("ws://127.0.0.1:" + relay.getPort()).build());
        assertTrue(a.connectBlocking(5, TimeUnit.SECONDS));
        // The first open must be registered before the close loop, so each later poll counts one
        // reconnect.
        assertEquals("a", relay.opened.poll(5, TimeUnit.SECONDS));
        // more closes than the growing delays allow without a reset
        for (int i = 0; i < 15; i++) {
            // Code 1001 from the server side is an abnormal close for the client, which should
            // schedule a reconnect.
            relay.peers.get("a").close(1001);
            // Busy-waits until a has seen the close, so its reconnect is posted before the looper
            // is advanced.
            while (!a.isClosed()) {
                Thread.sleep(10);
            }
            // The main looper is paused under Robolectric and runs delayed tasks only when idled;
            // 400 s of fake time runs whatever reconnect delay was posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(400));
            // A missing reconnect in any round fails here after 5 s.
            assertEquals("a", relay.opened.poll(5, TimeUnit.SECONDS));
        }
        a.close();
        relay.stop();
    }

    @Test
    public void closeCancelsItsOwnReconnect() throws Exception {
        Relay relay = new Relay();
        relay.start();
        assertTrue(relay.started.await(5, TimeUnit.SECONDS));
        P2pConfig config = new P2pConfig.Builder().wsSignalerAddr("ws://127.0.0.1:" + relay.getPort()).build();
        WebSocketSignaler a = new WebSocketSignaler("a", config);
        final CountDownLatch closed = new CountDownLatch(1);
        a.setListener(new SignalListener() {
            @Override
            public void onOpen() {
            }

            @Override
            public void onMessage(JSONObject msg) {
            }

            @Override
            public void onClose() {
                closed.countDown();
            }
        });
        assertTrue(a.connectBlocking(5, TimeUnit.SECONDS));
        assertEquals("a", relay.opened.poll(5, TimeUnit.SECONDS));
        // the server goes away: a schedules a reconnect
        relay.peers.get("a").close(1001);
        // Once onClose has run, the close has been handled and the reconnect is pending.
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        // A second signaler on the same config is created but never connected; a's close must
        // still cancel a's own reconnect with it present.
        new WebSocketSignaler("b", config);

        // Closing before the looper is idled gives the pending reconnect its chance to be dropped.
        a.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(400));

        // No new open within 2 s, after 400 s of fake time, means no reconnect ran.
        assertNull(relay.opened.poll(2, TimeUnit.SECONDS));
        // A second close on an already closed signaler must not throw.
        a.close();
        relay.stop();
    }
}
