/*
 * Tests reconnects of the WebSocket signaler against an in-process WebSocketServer on a free port.
 * Server callbacks push each handshake's resource descriptor and connection into queues, which the
 * tests poll with timeouts. The signaler listener pushes its id when it closes. Reconnect delays
 * run on the Robolectric main looper, so each test moves the fake clock far enough for any pending
 * delay to fire. It then checks whether a new handshake arrived.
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
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebSocketSignalerTest {

    /**
     * Holds the resource descriptors of opened connections, for example "/?id=peerA".
     */
    private final BlockingQueue<String> opened = new LinkedBlockingQueue<>();
    /**
     * Holds the server-side sockets in open order, taken one at a time to close from the server.
     */
    private final BlockingQueue<WebSocket> connections = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> closed = new LinkedBlockingQueue<>();
    private final CountDownLatch serverStarted = new CountDownLatch(1);
    /**
     * Port 0 picks a free port; JUnit builds a new test instance for each method, so each test
     * starts its own server once.
     */
    private final WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            opened.add(handshake.getResourceDescriptor());
            connections.add(conn);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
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
        // Waits up to 1000 ms for open connections to close.
        server.stop(1000);
    }

    @Test
    public void everyAbnormalCloseAfterAnOpenIsFollowedByAReconnect() throws Exception {
        WebSocketSignaler signaler = connected("peerA");
        // more closes than the growing delays allow without a reset
        for (int i = 0; i < 15; i++) {
            closeFromServer(signaler);
            // 400 s of looper time covers the delay scheduled after this close.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(400));
            assertEquals("/?id=peerA", opened.poll(5, TimeUnit.SECONDS));
        }
        signaler.close();
    }

    @Test
    public void closingASignalerCancelsItsOwnPendingReconnect() throws Exception {
        WebSocketSignaler signaler = connected("peerA");
        closeFromServer(signaler);
        // another signaler is made while the reconnect is pending
        new WebSocketSignaler("peerB", address(), new P2pConfig.Builder().build());
        signaler.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(400));
        // No handshake arrives after 400 s of looper time, so closing peerA removed its pending
        // reconnect.
        assertNull(opened.poll(1, TimeUnit.SECONDS));
    }

    private String address() {
        return "ws://127.0.0.1:" + server.getPort() + "/";
    }

    /**
     * This starts the server, so it is called once per test.
     */
    private WebSocketSignaler connected(String id) throws Exception {
        server.start();
        assertTrue(serverStarted.await(5, TimeUnit.SECONDS));
        WebSocketSignaler signaler = new WebSocketSignaler(id, address(), new P2pConfig.Builder().build());
        signaler.setListener(new SignalListener() {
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
        // Blocks up to 5 s for the handshake.
        assertTrue(signaler.connectBlocking(5, TimeUnit.SECONDS));
        // The id travels in the query of the handshake path.
        assertEquals("/?id=" + id, opened.poll(5, TimeUnit.SECONDS));
        return signaler;
    }

    /** The server goes away; the signaler has then scheduled its reconnect and is closed. */
    private void closeFromServer(WebSocketSignaler signaler) throws InterruptedException {
        // 1001 is the standard "going away" close code, not the normal 1000.
        connections.poll(5, TimeUnit.SECONDS).close(1001);
        assertNotNull(closed.poll(5, TimeUnit.SECONDS));
        // This loop has no timeout, so a signaler that never reaches the closed state hangs the
        // test.
        while (!signaler.isClosed()) {
            Thread.sleep(10);
        }
    }
}
