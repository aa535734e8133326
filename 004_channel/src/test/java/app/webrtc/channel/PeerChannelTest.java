/*
 * Exercises PeerChannel with two in-process peers that pass signals straight to each other, with
 * no signaling server. pair builds an offerer and an answerer and waits until both channels report
 * open. The first test then sends JSON, binary data and a LOST message across; the second feeds
 * raw frames to a lone channel to check that text which is not JSON is dropped.
 */
package app.webrtc.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.p2p.P2pConfig;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

public class PeerChannelTest {

    /** Hands every signal to the other side's channel, as a signaling server would. */
    static class Peer extends PeerSession {
        volatile PeerChannel remote;
        final CountDownLatch paired = new CountDownLatch(1);
        final CountDownLatch open = new CountDownLatch(1);
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

        @Override
        public void onSignal(JSONObject signal) {
            try {
                // Connecting can emit signals before remote is assigned, so each signal waits
                // until pair has set both remotes.
                paired.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Round-tripping through a JSON string hands the remote its own parsed copy, as a
            // signaling hop would.
            remote.handleSignal(JSONObject.parseObject(signal.toJSONString()));
        }

        @Override
        public void onChannelOpen(String channelId) {
            super.onChannelOpen(channelId);
            open.countDown();
        }

        @Override
        public void onBinaryMessage(ByteBuffer data) {
            received.add(data);
        }

        @Override
        public void onJsonMessage(JSONObject json) {
            received.add(json);
        }
    }

    /** Two peers whose channels are open to each other; a offers, b answers. */
    static Peer[] pair(String name) throws InterruptedException {
        P2pConfig config = new P2pConfig.Builder().build();
        Peer a = new Peer();
        Peer b = new Peer();
        // b connects first as the answerer, and then a, the initiator, offers. Both remotes are
        // set before the latches open, so no signal goes to a null channel.
        a.remote = b.connect(name, false, config);
        b.remote = a.connect(name, true, config);
        a.paired.countDown();
        b.paired.countDown();
        // Both sides must see onChannelOpen, which also sets their connected flag.
        assertTrue(a.open.await(10, TimeUnit.SECONDS));
        assertTrue(b.open.await(10, TimeUnit.SECONDS));
        return new Peer[] {a, b};
    }

    @Test
    public void offererAndAnswererExchangeJsonAndBinary() throws Exception {
        Peer[] peers = pair("a-b");
        Peer a = peers[0];
        Peer b = peers[1];
        PeerChannel offerer = a.channel;
        PeerChannel answerer = b.channel;
        assertTrue(offerer.isConnected() && answerer.isConnected());
        assertTrue(a.connected && b.connected);

        JSONObject hello = new JSONObject();
        hello.put("event", "HELLO");
        assertTrue(offerer.sendJsonMessage(hello));
        JSONObject got = (JSONObject) b.received.poll(5, TimeUnit.SECONDS);
        assertNotNull(got);
        assertEquals("HELLO", got.getString("event"));

        assertTrue(answerer.sendBinaryMessage(ByteBuffer.wrap(new byte[] {1, 2, 3})));
        ByteBuffer bin = (ByteBuffer) a.received.poll(5, TimeUnit.SECONDS);
        assertNotNull(bin);
        // The buffer's whole backing array must be exactly the three bytes sent.
        assertArrayEquals(new byte[] {1, 2, 3}, bin.array());

        // Sent by b over its channel, the LOST message arrives at a as an ordinary JSON message
        // carrying the sn.
        b.sendSegmentRemoved(7);
        JSONObject lost = (JSONObject) a.received.poll(5, TimeUnit.SECONDS);
        assertNotNull(lost);
        assertEquals("LOST", lost.getString("event"));
        assertEquals(7L, lost.getLongValue("sn"));

        offerer.close();
        answerer.dispose();
    }

    @Test
    public void aTextFrameThatIsNotJsonIsDropped() throws Exception {
        Peer peer = new Peer();
        PeerChannel channel = peer.connect("c-d", false, new P2pConfig.Builder().build());
        // Marks the channel connected by hand, with no remote peer, so frames can be fed straight
        // to onMessage.
        channel.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED);
        // A text frame (binary flag false) whose bytes are not JSON; it must produce nothing.
        channel.onMessage(new DataChannel.Buffer(ByteBuffer.wrap("hello".getBytes()), false));
        channel.onMessage(new DataChannel.Buffer(ByteBuffer.wrap("{\"event\":\"HELLO\"}".getBytes()), false));
        assertEquals("HELLO", ((JSONObject) peer.received.poll(5, TimeUnit.SECONDS)).getString("event"));
        // Nothing else is queued, so the non-JSON frame was not delivered in any form.
        assertNull(peer.received.poll());
        channel.dispose();
    }
}
