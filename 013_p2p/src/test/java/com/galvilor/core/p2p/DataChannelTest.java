/*
 * Tests a DataChannel with no transport behind it. Each test marks the channel connected by hand
 * where it needs to and calls the receive methods itself, acting as the remote peer. The tests
 * check three things. A PIECE_NOT_FOUND reply fails the pending load and frees the channel without
 * leaving its timeout armed. A PIECE reply for a segment other than the one being loaded is
 * ignored. A REQUEST that arrives during an upload is held back until that upload's PIECE_ACK.
 * NO_EVENTS lets the channel be built where state events do not matter.
 */
package com.galvilor.core.p2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.segment.SegmentLoaderCallback;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 013's DataChannel, fed the remote peer's messages by the test. */
@RunWith(RobolectricTestRunner.class)
public class DataChannelTest {

    /**
     * A state listener that ignores every event, since these tests check only load callbacks and
     * forwarded requests.
     */
    static final DataChannelStateListener NO_EVENTS = new DataChannelStateListener() {
        @Override
        public void onDataChannelSignal(String remotePeerId, JSONObject signal) {
        }

        @Override
        public void onDataChannelOpen(String remotePeerId) {
        }

        @Override
        public void onDataChannelClose(String remotePeerId) {
        }

        @Override
        public void onDataChannelFail(String remotePeerId) {
        }

        @Override
        public void onDataChannelBitField(String remotePeerId, JSONArray bitField) {
        }
    };

    @Test
    public void pieceNotFoundEndsTheLoadAndItsTimeout() throws Exception {
        // A download timeout of 300 ms keeps the wait short; the sleep below is set to outlast it.
        DataChannel dc = new DataChannel("b", "a", false, new P2pConfig.Builder().dcDownloadTimeout(300).build(), NO_EVENTS, true);
        // Setting the flag directly lets loadSegmentFromPeer send its request without an open
        // connection.
        dc.connected = true;
        // A thread-safe list, so a callback arriving on another thread could append to it while
        // the test reads.
        List<String> results = new CopyOnWriteArrayList<>();
        dc.loadSegmentFromPeer("0-1", 1, new SegmentLoaderCallback() {
            @Override
            public void onFailure(String segId) {
                results.add("failed " + segId);
            }

            @Override
            public void onResponse(byte[] data, String contentType) {
                results.add("response");
            }
        });
        JSONObject notFound = new JSONObject();
        notFound.put("event", "PIECE_NOT_FOUND");
        notFound.put("seg_id", "0-1");
        notFound.put("sn", 1);
        // The reply carries the same seg_id and sn as the pending load.
        dc.didReceiveJSONMessage(notFound);
        // Checked with no wait, so the failure must be reported before didReceiveJSONMessage
        // returns, and exactly once.
        assertEquals(Collections.singletonList("failed 0-1"), results);
        assertTrue(dc.isAvailable());

        // a prefetch then waits for its answer past the load's timeout: the channel stays busy
        dc.sendRequestSegmentMsg(2, false);
        // 600 ms is twice the 300 ms timeout, so any timer left over from the first load would
        // have fired before the check.
        Thread.sleep(600);
        assertFalse(dc.isAvailable());
        dc.dispose();
    }

    @Test
    public void aLateReplyToAnEarlierRequestDoesNotAnswerTheLoad() throws Exception {
        // The default config is used, since no timeout is reached here.
        DataChannel dc = new DataChannel("b", "a", false, new P2pConfig.Builder().build(), NO_EVENTS, true);
        dc.connected = true;
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        dc.loadSegmentFromPeer("0-2", 2, new SegmentLoaderCallback() {
            @Override
            public void onFailure(String segId) {
                results.add("failed " + segId);
            }

            @Override
            public void onResponse(byte[] data, String contentType) {
                results.add(data);
            }
        });
        // the reply to a request for 0-1 that timed out comes first, then the one for 0-2
        for (int sn = 1; sn <= 2; sn++) {
            JSONObject piece = new JSONObject();
            piece.put("event", "PIECE");
            piece.put("seg_id", "0-" + sn);
            piece.put("sn", sn);
            piece.put("size", 3);
            piece.put("attachments", 1);
            // The header says 3 bytes in 1 attachment; the binary message that follows carries the
            // 3 bytes, each equal to sn.
            dc.didReceiveJSONMessage(piece);
            dc.didReceiveBinaryMessage(ByteBuffer.wrap(new byte[]{(byte) sn, (byte) sn, (byte) sn}));
        }
        // Only 0-2's bytes, {2,2,2}, reach onResponse; the 0-1 piece is not taken as the answer.
        assertArrayEquals(new byte[]{2, 2, 2}, (byte[]) results.poll());
        // Nothing else was queued: the stale piece produced neither a response nor a failure.
        assertEquals(null, results.poll());
        dc.dispose();
    }

    @Test
    public void requestWhileUploadingWaitsForTheAck() {
        DataChannel dc = new DataChannel("b", "a", false, new P2pConfig.Builder().build(), NO_EVENTS, true);
        BlockingQueue<Long> served = new LinkedBlockingQueue<>();
        // A dynamic proxy implements the message listener and records only the third argument of
        // onDataChannelRequest, the requested sn as a Long; every other method just returns null.
        dc.setMsgListener((DataChannelMsgListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DataChannelMsgListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onDataChannelRequest")) {
                        served.add((Long) args[2]);
                    }
                    return null;
                }));
        Segment segment = new Segment("0-1");
        segment.setBuffer(new byte[100]);
        // Starts an upload of segment 0-1 with a 100-byte buffer, which keeps the channel waiting
        // for the remote side's acknowledgement.
        dc.sendSegment(segment);

        JSONObject request = new JSONObject();
        request.put("event", "REQUEST");
        request.put("seg_id", "0-2");
        request.put("sn", 2);
        dc.didReceiveJSONMessage(request);
        // The request is not passed on while the upload is unacknowledged.
        assertNull(served.poll());
        JSONObject ack = new JSONObject();
        ack.put("event", "PIECE_ACK");
        ack.put("seg_id", "0-1");
        ack.put("sn", 1);
        // The ack names the uploaded segment, with its sn and its 100-byte size.
        ack.put("size", 100);
        dc.didReceiveJSONMessage(ack);
        // The acknowledgement releases the held request, which reaches the listener with sn 2.
        assertEquals(Long.valueOf(2), served.poll());
        dc.dispose();
    }
}
