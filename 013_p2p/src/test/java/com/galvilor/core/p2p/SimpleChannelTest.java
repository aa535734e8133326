/*
 * Connects two SimpleChannels that share one id: the test hands each signal one side emits to the
 * other side's onReceiveSignal. The first test delivers a candidate before its offer and checks
 * that both sides still report open. It then feeds one side a text frame that is not JSON and
 * checks that a later JSON message still arrives. Events records each side's signals and events in
 * queues in the order they come.
 */
package com.galvilor.core.p2p;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 013's SimpleChannel on the org.webrtc stand-in, its signals handed across by the test. */
@RunWith(RobolectricTestRunner.class)
public class SimpleChannelTest {

    /** Keeps a channel's signals and events. */
    static class Events implements ChannelListener {
        /**
         * Signals are kept in the order the channel emits them, so the test can pass them on in
         * that order or on purpose out of it.
         */
        final BlockingQueue<JSONObject> signals = new LinkedBlockingQueue<>();
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onSignal(JSONObject data) {
            signals.add(data);
        }

        @Override
        public void simpleChannelDidOpen(String peerId) {
            events.add("open");
        }

        @Override
        public void simpleChannelDidClose(String peerId) {
            events.add("close");
        }

        @Override
        public void simpleChannelDidFail(String peerId) {
            events.add("fail");
        }

        @Override
        public void didReceiveBinaryMessage(ByteBuffer buffer) {
        }

        @Override
        public void didReceiveJSONMessage(JSONObject jsonObject) {
            // A JSON message is recorded by its event field, so the assertion can tell which
            // message arrived.
            events.add("json " + jsonObject.getString("event"));
        }
    }

    @Test
    public void candidateBeforeTheOfferStillConnectsAndTextThatIsNotJsonIsDropped() throws Exception {
        P2pConfig config = new P2pConfig.Builder().build();
        Events aEvents = new Events();
        Events bEvents = new Events();
        // a is built as the initiator, and its first signal is asserted to be the offer.
        SimpleChannel a = new SimpleChannel("a-b", true, config, aEvents);
        SimpleChannel b = new SimpleChannel("a-b", false, config, bEvents);
        try {
            // a signals its offer, then its candidate; b gets the candidate first
            JSONObject offer = aEvents.signals.poll(5, TimeUnit.SECONDS);
            JSONObject candidate = aEvents.signals.poll(5, TimeUnit.SECONDS);
            assertEquals("offer", offer.getString("type"));
            // The candidate reaches b before b has the offer; the open events below show the
            // connection still forms.
            b.onReceiveSignal(candidate);
            b.onReceiveSignal(offer);
            // b's answer and candidate reach a in order
            a.onReceiveSignal(bEvents.signals.poll(5, TimeUnit.SECONDS));
            a.onReceiveSignal(bEvents.signals.poll(5, TimeUnit.SECONDS));
            assertEquals("open", aEvents.events.poll(5, TimeUnit.SECONDS));
            assertEquals("open", bEvents.events.poll(5, TimeUnit.SECONDS));

            // a text message that is not JSON is dropped; the next one comes through
            b.onMessage(new org.webrtc.DataChannel.Buffer(ByteBuffer.wrap("not json".getBytes()), false));
            JSONObject have = new JSONObject();
            have.put("event", "HAVE");
            a.sendJson(have);
            // The first JSON event at b is HAVE, so the bad text produced no event and did not
            // stop the channel.
            assertEquals("json HAVE", bEvents.events.poll(5, TimeUnit.SECONDS));
        } finally {
            // Both channels are closed in finally, even after a failed assertion.
            a.close();
            b.close();
        }
    }
}
