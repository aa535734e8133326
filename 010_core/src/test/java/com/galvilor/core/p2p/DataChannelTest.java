/*
 * Tests one DataChannel without a connection by feeding it the remote peer's JSON and binary
 * messages directly. The tests cover queuing a request while an upload waits for its ack, a
 * PIECE_NOT_FOUND ending one pending request, and the assembled buffer after a partial piece. Each
 * test gets a fresh channel, and tearDown closes it.
 */
package com.galvilor.core.p2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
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
 * One DataChannel fed the remote peer's messages directly, as its SimpleChannel hands them on.
 */
@RunWith(RobolectricTestRunner.class)
public class DataChannelTest {

    /**
     * This channel is not the initiator and uses the default config with no listener, so each test
     * attaches what it needs.
     */
    private final DataChannel dc = new DataChannel("a", "b", false, new P2pConfig.Builder().build(), null, false);

    @After
    public void tearDown() {
        dc.close();
    }

    private void receive(String json) {
        dc.didReceiveJSONMessage(JSON.parseObject(json));
    }

    @Test
    public void requestWhileUploadingWaitsForTheAck() {
        List<Long> served = new CopyOnWriteArrayList<>();
        // The proxy records only the sn, the third argument, of each onDataChannelRequest, and
        // every other callback does nothing.
        dc.setMsgListener((DataChannelMsgListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DataChannelMsgListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onDataChannelRequest")) {
                        served.add((Long) args[2]);
                    }
                    return null;
                }));
        // a segment that left the cache sends nothing, and no ack comes for it
        dc.sendSegment(null);
        // No upload is waiting for an ack, so this request reaches the listener at once.
        receive("{\"event\":\"REQUEST\",\"seg_id\":\"0-1\",\"sn\":1,\"urgent\":true}");
        assertEquals(Arrays.asList(1L), served);

        Segment segment = new Segment("0-1");
        segment.setBuffer(new byte[100]);
        // This upload stays unacknowledged, so the request that follows is held back.
        dc.sendSegment(segment);

        receive("{\"event\":\"REQUEST\",\"seg_id\":\"0-2\",\"sn\":2,\"urgent\":true}");
        // Sn 2 is held and has not been served.
        assertEquals(1, served.size());
        // The ack for sn 1 releases the held request, which then reaches the listener.
        receive("{\"event\":\"PIECE_ACK\",\"seg_id\":\"0-1\",\"sn\":1,\"size\":100}");
        assertEquals(Arrays.asList(1L, 2L), served);
    }

    @Test
    public void pieceNotFoundEndsTheTimeoutOfThatRequest() throws Exception {
        List<String> failed = new CopyOnWriteArrayList<>();
        dc.loadSegmentFromPeer("0-1", 1, new SegmentLoaderCallback() {
            @Override
            public void onResponse(byte[] data, String contentType) {
            }

            @Override
            public void onFailure(String reason) {
                failed.add(reason);
            }
        }, 300);
        // PIECE_NOT_FOUND fails the load at once, with the segId as the reason.
        receive("{\"event\":\"PIECE_NOT_FOUND\",\"seg_id\":\"0-1\",\"sn\":1}");
        assertEquals(Arrays.asList("0-1"), failed);

        // a prefetch of sn 2 goes out on the same channel and is still under way after 300 ms
        dc.sendRequestSegmentMsg(2, false);
        // 600 ms is twice the 300 given to the first load, so its timer would have fired by now
        // had the not-found not ended it.
        Thread.sleep(600);
        assertTrue(dc.isDownloading());
    }

    @Test
    public void loadedBufferHoldsOnlyTheReceivedBytes() {
        // The header announces 40000 bytes in three attachments, but only two 16000-byte pieces
        // follow.
        receive("{\"event\":\"PIECE\",\"seg_id\":\"0-3\",\"sn\":3,\"size\":40000,\"attachments\":3}");
        byte[] first = new byte[16000];
        byte[] second = new byte[16000];
        Arrays.fill(first, (byte) 1);
        Arrays.fill(second, (byte) 2);
        dc.didReceiveBinaryMessage(ByteBuffer.wrap(first));
        dc.didReceiveBinaryMessage(ByteBuffer.wrap(second));

        byte[] both = Arrays.copyOf(first, 32000);
        System.arraycopy(second, 0, both, 16000, 16000);
        // Only the 32000 bytes received, in order, are returned, and not a 40000-byte buffer with
        // a zero tail.
        assertArrayEquals(both, dc.getLoadedBuffer());
    }
}
