/*
 * Checks that a PeerChannel drops incoming text that does not parse as JSON and passes JSON
 * objects on to its listener's didReceiveJSONMessage. Only that listener method records anything;
 * the others are empty. Messages are fed only after the ICE state has been set to CONNECTED.
 */
package com.galvilor.core.p2p;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.PeerConnection;

@RunWith(RobolectricTestRunner.class)
public class PeerChannelTest {

    @Test
    public void textThatIsNotJsonIsDropped() {
        final List<String> events = new ArrayList<>();
        PeerChannel channel = new PeerChannel("a-b", false, new PeerChannelListener() {
            @Override
            public void onSignal(JSONObject signal) {
            }

            @Override
            public void peerChannelDidOpen(String channelId) {
            }

            @Override
            public void peerChannelDidClose(String channelId) {
            }

            @Override
            public void peerChannelDidDisconnect(String channelId) {
            }

            @Override
            public void peerChannelDidFail(String channelId) {
            }

            @Override
            public void didReceiveBinaryMessage(ByteBuffer message) {
            }

            @Override
            public void didReceiveJSONMessage(JSONObject message) {
                events.add(message.getString("event"));
            }
        }, true, new PeerConnection.RTCConfiguration(new ArrayList<PeerConnection.IceServer>()));
        channel.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED);

        // The first message is not JSON and must yield no event, and it must not keep the HAVE
        // message after it from arriving, so the list ends as just [HAVE].
        channel.onMessage(text("not json"));
        channel.onMessage(text("{\"event\":\"HAVE\"}"));

        assertEquals(List.of("HAVE"), events);
        channel.close();
    }

    private static org.webrtc.DataChannel.Buffer text(String s) {
        // The false flag marks the Buffer as text rather than binary, so onMessage treats its
        // bytes as a text message.
        return new org.webrtc.DataChannel.Buffer(ByteBuffer.wrap(s.getBytes()), false);
    }
}
