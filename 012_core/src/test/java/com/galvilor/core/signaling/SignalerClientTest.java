/*
 * Runs a WebSocket server on a free loopback port and checks how SignalerClient behaves against
 * it. The client must connect with its peer id in the query string and reconnect at once after
 * each server-side close. It must carry signal messages in both directions and stay closed after
 * it closes itself. A second test checks that it also reconnects when the retry fires while its
 * own close handling is still running. Server and Events put what they see into blocking queues,
 * so the test thread can wait, with a timeout, for each connection, message and listener event in
 * the order they happened.
 */
package com.galvilor.core.signaling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.p2p.P2pConfig;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalerClientTest {

    /** Keeps the connections it accepted and the messages it got. */
    static class Server extends WebSocketServer {
        /**
         * Receives every connection the client opens, reconnections included, so the test can take
         * each one in turn and close it.
         */
        final BlockingQueue<WebSocket> opened = new LinkedBlockingQueue<>();
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        /**
         * Released once the server is listening, which is needed before getPort reports the bound
         * port.
         */
        final CountDownLatch started = new CountDownLatch(1);

        Server() {
            // Port 0 lets the system pick a free port, so parallel runs do not collide.
            super(new InetSocketAddress("127.0.0.1", 0));
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            opened.add(conn);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            received.add(message);
        }

        /**
         * Closes and errors are not recorded here; the tests see them through the client's
         * listener instead.
         */
        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }
    }

    /** Starts the server and gives a config that points the client at it. */
    private static P2pConfig startAndPointAt(Server server) throws InterruptedException {
        // start runs the server on its own thread, so the latch is awaited before the port is read
        // into the address.
        server.start();
        assertTrue(server.started.await(5, TimeUnit.SECONDS));
        return new P2pConfig.Builder()
                .wsSignalerAddr("ws://127.0.0.1:" + server.getPort())
                .build();
    }

    /** Counts the client's events. */
    static class Events implements SignalerListener {
        /**
         * Holds the events as short strings in arrival order, so each assertion takes the next one
         * and checks its kind.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onConnected() {
            events.add("connected");
        }

        @Override
        public void onSignal(JSONObject data) {
            // A signal is recorded together with its from_peer_id, so the test can check which
            // peer it came from.
            events.add("signal " + data.getString("from_peer_id"));
        }

        @Override
        public void onClose() {
            events.add("close");
        }
    }

    @Test
    public void reconnectsAfterServerDropsIt() throws Exception {
        Server server = new Server();
        P2pConfig config = startAndPointAt(server);
        SignalerClient client = new SignalerClient("peer-a", config);
        Events events = new Events();
        client.setListener(events);
        try {
            assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
            WebSocket first = server.opened.poll(5, TimeUnit.SECONDS);
            // The client's peer id goes out as the query parameter id on the root path.
            assertEquals("/?id=peer-a", first.getResourceDescriptor());
            assertEquals("connected", events.events.poll(5, TimeUnit.SECONDS));

            // the server goes away abnormally twice; the client comes back each time at once, as
            // a connection that opened starts the retry delays over
            for (int drop = 0; drop < 2; drop++) {
                // The first pass closes the original connection; the second takes the connection
                // the client made after the first drop.
                WebSocket conn = drop == 0 ? first : server.opened.poll(5, TimeUnit.SECONDS);
                // Close code 1001 is sent from the server side, which the client treats as a drop
                // to retry, unlike a close it made itself.
                conn.close(CloseFrame.GOING_AWAY, "restart");
                assertEquals("close", events.events.poll(5, TimeUnit.SECONDS));
                // The one-second bound is what checks that no retry delay applies; a delay that
                // grew after the first drop would make the second pass fail.
                assertEquals("connected", events.events.poll(1, TimeUnit.SECONDS));
            }
            // The connection made after the second drop, used for the signal exchange below.
            WebSocket third = server.opened.poll(5, TimeUnit.SECONDS);

            // signals flow both ways on the new connection
            JSONObject offer = new JSONObject();
            offer.put("type", "offer");
            client.sendSignal("peer-b", offer);
            // sendSignal wraps the payload under data, adds to_peer_id and action "signal", and
            // sends it as one text message.
            JSONObject sent = JSONObject.parseObject(server.received.poll(5, TimeUnit.SECONDS));
            assertEquals("peer-b", sent.getString("to_peer_id"));
            assertEquals("signal", sent.getString("action"));
            assertEquals("offer", sent.getJSONObject("data").getString("type"));
            // A server message with action "signal" must reach the listener's onSignal, which
            // records the sender peer-b.
            third.send("{\"action\":\"signal\",\"from_peer_id\":\"peer-b\",\"data\":{}}");
            assertEquals("signal peer-b", events.events.poll(5, TimeUnit.SECONDS));

            // a close by the client itself is not retried
            client.closeBlocking();
            assertEquals("close", events.events.poll(5, TimeUnit.SECONDS));
            // No new connection within three seconds shows that no retry was scheduled after the
            // client's own close.
            assertEquals(null, server.opened.poll(3, TimeUnit.SECONDS));
        } finally {
            // close runs again in finally so that a failed assertion does not leave the client
            // running; stop waits up to one second for the server.
            client.close();
            server.stop(1000);
        }
    }

    @Test
    public void reconnectsWhenTheRetryRunsWhileTheSocketIsStillClosing() throws Exception {
        Server server = new Server();
        P2pConfig config = startAndPointAt(server);
        SignalerClient client = new SignalerClient("peer-a", config) {
            @Override
            public void onClose(int code, String reason, boolean remote) {
                // The client's own close handling, the part expected to schedule the retry, runs
                // first, and the sleep then keeps this thread busy.
                super.onClose(code, reason, remote);
                // the closing thread is held up here, so the retry that is due at once runs
                // before the socket counts as closed
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        Events events = new Events();
        client.setListener(events);
        try {
            assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
            assertEquals("connected", events.events.poll(5, TimeUnit.SECONDS));
            server.opened.poll(5, TimeUnit.SECONDS).close(CloseFrame.GOING_AWAY, "restart");
            assertEquals("close", events.events.poll(5, TimeUnit.SECONDS));
            // The connection must still come back, even though the retry began before the earlier
            // socket finished closing.
            assertEquals("connected", events.events.poll(5, TimeUnit.SECONDS));
        } finally {
            client.close();
            server.stop(1000);
        }
    }
}
