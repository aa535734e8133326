/*
 * Connects two PeerChannels in-process, an offerer and an answerer sharing one channel id. Session
 * plays the signaling server by handing each signal straight to the other channel's handleSignal.
 * JSON and binary messages are then sent in both directions. A second test drives a lone channel
 * by hand to check that a text frame which is not JSON is dropped.
 */
package app.rtc;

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
    static class Session implements PeerSession {
        /**
         * Set only after both channels are built, since each channel needs its own session first;
         * paired gates every use of it.
         */
        volatile PeerChannel remote;
        final CountDownLatch paired = new CountDownLatch(1);
        final CountDownLatch open = new CountDownLatch(1);
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

        @Override
        public void onSignal(JSONObject signal) {
            try {
                // A channel may signal as soon as it is constructed, before the other side exists;
                // waiting on paired holds the signal until remote is set.
                paired.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Round-tripping through text gives the remote its own copy of the signal, as a real
            // server would.
            remote.handleSignal(JSONObject.parseObject(signal.toJSONString()));
        }

        @Override
        public void onChannelOpen(String channelId) {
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

        @Override
        public void onChannelFailed(String channelId) {
        }

        @Override
        public void onChannelClosed(String channelId) {
        }
    }

    @Test
    public void offererAndAnswererExchangeJsonAndBinary() throws Exception {
        P2pConfig config = new P2pConfig.Builder().build();
        Session a = new Session();
        Session b = new Session();
        // The answerer is built and assigned to a first, so the offerer's remote target exists
        // when it starts signaling.
        PeerChannel answerer = new PeerChannel("a-b", false, config, b);
        a.remote = answerer;
        PeerChannel offerer = new PeerChannel("a-b", true, config, a);
        b.remote = offerer;
        // Signals are released only after both remotes are assigned.
        a.paired.countDown();
        b.paired.countDown();

        assertTrue(a.open.await(10, TimeUnit.SECONDS));
        assertTrue(b.open.await(10, TimeUnit.SECONDS));
        assertTrue(offerer.isChannelOpen() && answerer.isChannelOpen());

        JSONObject hello = new JSONObject();
        hello.put("event", "HELLO");
        assertTrue(offerer.sendJson(hello));
        JSONObject got = (JSONObject) b.received.poll(5, TimeUnit.SECONDS);
        assertNotNull(got);
        assertEquals("HELLO", got.getString("event"));

        assertTrue(answerer.sendBinary(ByteBuffer.wrap(new byte[] {1, 2, 3})));
        // The JSON went offerer to answerer; binary goes the other way.
        ByteBuffer bin = (ByteBuffer) a.received.poll(5, TimeUnit.SECONDS);
        assertNotNull(bin);
        assertArrayEquals(new byte[] {1, 2, 3}, bin.array());

        offerer.close();
        answerer.dispose();
    }

    @Test
    public void aTextFrameThatIsNotJsonIsDropped() throws Exception {
        Session session = new Session();
        PeerChannel channel = new PeerChannel("c-d", false, new P2pConfig.Builder().build(), session);
        // ICE is set to CONNECTED by hand with no remote; the two buffers have their binary flag
        // false, so both are taken as text frames.
        channel.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED);
        channel.onMessage(new DataChannel.Buffer(ByteBuffer.wrap("hello".getBytes()), false));
        channel.onMessage(new DataChannel.Buffer(ByteBuffer.wrap("{\"event\":\"HELLO\"}".getBytes()), false));
        assertEquals("HELLO", ((JSONObject) session.received.poll(5, TimeUnit.SECONDS)).getString("event"));
        // Only the JSON frame produced a message; "hello" left nothing behind in the queue.
        assertNull(session.received.poll());
        channel.dispose();
    }
}
