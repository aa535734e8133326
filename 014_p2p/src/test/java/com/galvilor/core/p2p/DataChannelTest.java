/*
 * Runs two connected peers against a local HTTP origin and tests the HTTP completion callback
 * together with peer loading. Loading a segment over HTTP through HttpSegmentCallback must store
 * it in a's cache, map its sn to its id, count the downloaded KB and announce it, so that b sees
 * it. b then fetches the segment from a with a timeout given per call, and a request for a segment
 * a lacks fails quickly. A failed HTTP load must still mark its segment complete, with no buffer.
 * Two further tests drive a DataChannel directly, with no transport, for PIECE_NOT_FOUND handling
 * and for a request that arrives during an upload.
 */
package com.galvilor.core.p2p;

import static com.galvilor.core.Poll.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.segment.HttpLoader;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.galvilor.core.tracking.TrackerClient;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 014's DataChannel and its HTTP completion callback, with the Scheduler this world borrows. */
@RunWith(RobolectricTestRunner.class)
public class DataChannelTest {

    private Origin origin;

    @Before
    public void setUp() throws Exception {
        origin = new Origin();
        TrackerClient.setIsLive(true);
    }

    @After
    public void tearDown() {
        origin.stop();
    }

    @Test
    public void httpCallbackFillsCachesAndAnnouncesThenThePeerDownloadsIt() throws Exception {
        // 150 KB, so the peer reply below spans three 64 KB chunks: 64, 64 and 22 KB.
        byte[] seg5 = origin.segment("/s5.ts", 150 * 1024);
        PeerPair pair = new PeerPair(new P2pConfig.Builder().build());
        pair.awaitConnected();

        // a loads 0-5 over HTTP through the callback
        Segment a5 = new Segment("0-5", origin.url("/s5.ts"), 4);
        // The test waits on the segment's monitor, so it expects the callback to notify on the
        // segment; wait gives up after ten seconds if that never comes.
        synchronized (a5) {
            // An empty header map is passed, so no extra request headers are sent.
            HttpLoader.loadSegment(a5, new HashMap<>(), new HttpSegmentCallback(pair.a.scheduler, a5, "0-5"));
            a5.wait(10000);
        }
        assertArrayEquals(seg5, a5.getBuffer());
        // Polls until b's channel has bit 5 set, which is how a's announcement shows up on b's
        // side.
        await("a caches and announces 5", () -> pair.b.channel().bitFieldHasSN(5L));
        assertTrue(pair.a.scheduler.segmentCache.contains("0-5"));
        assertEquals("0-5", pair.a.scheduler.snToSegId.get(5L));
        // 150 * 1024 bytes is counted as 150 KB.
        assertEquals(150, pair.a.scheduler.getHttpDownloaded());

        // b asks a directly, with its own timeout; the reply comes in 64 KB chunks
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // The final argument is this load's own timeout in milliseconds.
        pair.b.channel().loadSegmentFromPeer("0-5", 5, new SegmentLoaderCallback() {
            @Override
            public void onFailure(String segId) {
                results.add("failed " + segId);
            }

            @Override
            public void onResponse(byte[] data, String contentType) {
                results.add(data);
            }
        }, 5000);
        assertArrayEquals(seg5, (byte[]) results.poll(10, TimeUnit.SECONDS));

        // a segment a does not have fails at once with PIECE_NOT_FOUND
        await("b idle again", () -> pair.b.channel().isAvailable());
        pair.b.channel().loadSegmentFromPeer("0-6", 6, new SegmentLoaderCallback() {
            @Override
            public void onFailure(String segId) {
                results.add("failed " + segId);
            }

            @Override
            public void onResponse(byte[] data, String contentType) {
                results.add(data);
            }
        }, 5000);
        // The failure arrives within three seconds, well before the 5000 ms timeout, so it came
        // from a's reply and not from the timer.
        assertEquals("failed 0-6", results.poll(3, TimeUnit.SECONDS));
        // No second result, such as a response, follows in the next 200 ms.
        assertNull(results.poll(200, TimeUnit.MILLISECONDS));

        // a failed HTTP load completes the segment empty
        Segment missing = new Segment("0-7", origin.url("/s7.ts"), 4);
        // /s7.ts was never registered with origin.segment, so this HTTP load fails.
        synchronized (missing) {
            HttpLoader.loadSegment(missing, new HashMap<>(), new HttpSegmentCallback(pair.a.scheduler, missing, "0-7"));
            missing.wait(10000);
        }
        // The segment counts as completed even though it has no buffer.
        assertTrue(missing.isCompleted());
        assertNull(missing.getBuffer());

        pair.a.scheduler.destroy();
        pair.b.scheduler.destroy();
    }

    @Test
    public void pieceNotFoundEndsTheLoadAndItsTimeout() throws Exception {
        // A state listener that ignores every event, since this test checks only the load callback
        // and availability.
        DataChannel dc = new DataChannel("b", "a", false, new P2pConfig.Builder().build(), new DataChannelStateListener() {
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
        }, true);
        dc.connected = true;
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        dc.loadSegmentFromPeer("0-1", 1, new SegmentLoaderCallback() {
            @Override
            public void onFailure(String segId) {
                results.add("failed " + segId);
            }

            @Override
            public void onResponse(byte[] data, String contentType) {
                results.add(data);
            }
        }, 300);
        JSONObject notFound = new JSONObject();
        notFound.put("event", "PIECE_NOT_FOUND");
        notFound.put("seg_id", "0-1");
        notFound.put("sn", 1);
        dc.didReceiveJSONMessage(notFound);
        // Polled with no wait, so the failure must be reported before didReceiveJSONMessage
        // returns.
        assertEquals("failed 0-1", results.poll());
        assertTrue(dc.isAvailable());

        // a prefetch then waits for its answer past the load's timeout: the channel stays busy
        dc.sendRequestSegmentMsg(2, false);
        // Any timer left over from the first load would have fired by now, so the channel staying
        // busy shows the prefetch still holds it.
        Thread.sleep(600);
        assertFalse(dc.isAvailable());
        dc.dispose();
    }

    @Test
    public void requestWhileUploadingWaitsForTheAck() {
        // Built with a null state listener, so the upload and request handling tested here runs
        // with no listener set.
        DataChannel dc = new DataChannel("b", "a", false, new P2pConfig.Builder().build(), null, true);
        BlockingQueue<Long> served = new LinkedBlockingQueue<>();
        dc.setMsgListener((DataChannelMsgListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DataChannelMsgListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onDataChannelRequest")) {
                        // The third argument of onDataChannelRequest is the requested sn, boxed as
                        // a Long.
                        served.add((Long) args[2]);
                    }
                    return null;
                }));
        Segment segment = new Segment("0-1");
        segment.setBuffer(new byte[100]);
        dc.sendSegment(segment);

        JSONObject request = new JSONObject();
        request.put("event", "REQUEST");
        request.put("seg_id", "0-2");
        request.put("sn", 2);
        dc.didReceiveJSONMessage(request);
        assertNull(served.poll());
        JSONObject ack = new JSONObject();
        ack.put("event", "PIECE_ACK");
        ack.put("seg_id", "0-1");
        ack.put("sn", 1);
        ack.put("size", 100);
        dc.didReceiveJSONMessage(ack);
        // The acknowledgement of 0-1 releases the held request, which arrives with sn 2.
        assertEquals(Long.valueOf(2), served.poll());
        dc.dispose();
    }
}
