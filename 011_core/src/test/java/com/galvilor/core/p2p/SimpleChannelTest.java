/*
 * Tests SimpleChannel through Side listeners that route signals by hand. One test delivers the
 * initiator's candidates before its offer and expects both sides to open. The other feeds frames
 * straight to onMessage and expects text that is not JSON to be dropped.
 */
package com.galvilor.core.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

@RunWith(RobolectricTestRunner.class)
public class SimpleChannelTest {

    private final P2pConfig config = new P2pConfig.Builder().build();
    private SimpleChannel a;
    private SimpleChannel b;

    @After
    public void tearDown() {
        // a stays null in the test that builds only b.
        if (a != null) {
            a.close();
        }
        b.close();
    }

    @Test
    public void opensWhenTheOffersCandidateComesBeforeTheOffer() throws Exception {
        List<JSONObject> fromA = new CopyOnWriteArrayList<>();
        // A's signals are collected so the test can reorder them, while B's go straight to A.
        Side sideA = new Side(fromA::add);
        Side sideB = new Side(signal -> a.receiveSignal(signal));
        // B is not the initiator, so it signals only after A's offer arrives, by which time a is
        // assigned.
        b = new SimpleChannel("b", false, config, sideB);
        a = new SimpleChannel("a", true, config, sideA);
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for at least one candidate from A.
        while (fromA.stream().noneMatch(s -> s.containsKey("candidate")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Delivers all candidates before the offer, which is the order under test.
        for (JSONObject signal : fromA) {
            if (signal.containsKey("candidate")) {
                b.receiveSignal(signal);
            }
        }
        for (JSONObject signal : fromA) {
            if (!signal.containsKey("candidate")) {
                b.receiveSignal(signal);
            }
        }
        assertTrue(sideA.opened.await(10, TimeUnit.SECONDS));
        assertTrue(sideB.opened.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void textThatIsNotJsonIsDropped() {
        Side side = new Side(signal -> { });
        b = new SimpleChannel("b", false, config, side);
        // Sets the ICE state to CONNECTED before any frames are delivered.
        b.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED);
        // false marks a text frame, and its payload is not JSON.
        b.onMessage(new DataChannel.Buffer(ByteBuffer.wrap("not json".getBytes(StandardCharsets.UTF_8)), false));
        b.onMessage(new DataChannel.Buffer(ByteBuffer.wrap("{\"event\":\"HAVE\",\"sn\":1}".getBytes(StandardCharsets.UTF_8)), false));
        // Only the HAVE frame reaches didReceiveJSONMessage.
        assertEquals(1, side.messages.size());
    }

    private static class Side implements ChannelListener {
        private final Consumer<JSONObject> signals;
        final CountDownLatch opened = new CountDownLatch(1);
        final List<JSONObject> messages = new CopyOnWriteArrayList<>();

        Side(Consumer<JSONObject> signals) {
            this.signals = signals;
        }

        @Override
        public void onSignal(JSONObject data) {
            signals.accept(data);
        }

        @Override
        public void simpleChannelDidOpen(String peerId) {
            opened.countDown();
        }

        @Override
        public void simpleChannelDidClose(String peerId) {
        }

        @Override
        public void simpleChannelDidFail(String peerId) {
        }

        @Override
        public void didReceiveBinaryMessage(ByteBuffer buffer) {
        }

        @Override
        public void didReceiveJSONMessage(JSONObject jsonObject) {
            messages.add(jsonObject);
        }
    }
}
