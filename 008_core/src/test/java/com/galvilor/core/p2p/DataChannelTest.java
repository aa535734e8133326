/*
 * Checks three behaviors of one DataChannel by calling its message handlers directly: a piece
 * reassembled from binary chunks, the timer of a request that PIECE_NOT_FOUND ends, and a peer's
 * request held back while an upload waits for its ack. JUnit builds a new instance, and so a new
 * channel, for each test, and tearDown closes it.
 */
package com.galvilor.core.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.segment.SegmentLoaderCallback;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A DataChannel fed the messages a peer sends; what it sends back goes nowhere, as no peer is
 * connected.
 */
@RunWith(RobolectricTestRunner.class)
public class DataChannelTest {

    private final DataChannel dc = new DataChannel("b", "a", false, new P2pConfig.Builder().build(), null, false);

    @After
    public void tearDown() {
        dc.close();
    }

    private static JSONObject msg(String event, String segId, long sn) {
        JSONObject msg = new JSONObject();
        msg.put("event", event);
        msg.put("seg_id", segId);
        msg.put("sn", sn);
        return msg;
    }

    @Test
    public void loadedBufferHoldsOnlyTheBytesReceived() {
        JSONObject piece = msg("PIECE", "0-1", 1);
        piece.put("size", 70000);
        piece.put("attachments", 2);
        // The header announces 70000 bytes, sent as two binary attachments.
        dc.didReceiveJSONMessage(piece);
        dc.didReceiveBinaryMessage(ByteBuffer.wrap(new byte[65536]));
        dc.didReceiveBinaryMessage(ByteBuffer.wrap(new byte[4464]));

        // 65536 + 4464 = 70000, so the buffer holds exactly the bytes that arrived, not two full
        // 65536-byte chunks.
        assertEquals(70000, dc.getLoadedBuffer().length);
    }

    /** A request the peer answers PIECE_NOT_FOUND leaves no timer to end the next request. */
    @Test
    public void aPieceNotFoundEndsItsRequestsTimer() throws Exception {
        // The callback does nothing; only the channel's timer state is under test.
        dc.loadSegmentFromPeer("0-1", 1, new SegmentLoaderCallback() {
            @Override
            public void onFailure(String segId) {
            }

            @Override
            public void onResponse(byte[] data, String contentType) {
            }
        }, 200);
        dc.didReceiveJSONMessage(msg("PIECE_NOT_FOUND", "0-1", 1));

        // a prefetch of sn 2 goes out
        dc.sendRequestSegmentMsg(2, false);
        // The sleep runs past the 200 given to the first request, so a timer left over from it
        // would have fired by now and ended the prefetch.
        Thread.sleep(500);
        assertTrue(dc.isDownloading());
    }

    @Test
    public void requestWhileUploadingWaitsForTheAck() {
        List<Long> served = new CopyOnWriteArrayList<>();
        // A dynamic proxy plays the listener: it records the sn argument of each
        // onDataChannelRequest and returns null from every method, which fits these void methods.
        dc.setMsgListener((DataChannelMsgListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DataChannelMsgListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onDataChannelRequest")) {
                        served.add((Long) args[2]);
                    }
                    return null;
                }));
        // a segment that left the cache sends nothing, and no ack comes for it
        dc.sendSegment(null);
        dc.didReceiveJSONMessage(msg("REQUEST", "0-1", 1));
        assertEquals(Arrays.asList(1L), served);

        Segment segment = new Segment("0-1");
        segment.setBuffer(new byte[100]);
        // A 100-byte upload now waits for its ack.
        dc.sendSegment(segment);

        dc.didReceiveJSONMessage(msg("REQUEST", "0-2", 2));
        // The request for sn 2 is held back and not yet passed to the listener.
        assertEquals(1, served.size());
        JSONObject ack = msg("PIECE_ACK", "0-1", 1);
        ack.put("size", 100);
        dc.didReceiveJSONMessage(ack);
        // The ack for the 100 bytes releases the held request for sn 2.
        assertEquals(Arrays.asList(1L, 2L), served);
    }
}
