/*
 * Tests 007's DataChannel in two ways. Two connected PeerPair sides with schedulers move a segment
 * from one side to the other. Single channels are fed JSON messages directly, to check that
 * PIECE_NOT_FOUND clears its request's timer and that a REQUEST arriving mid-upload waits for the
 * PIECE_ACK. Origin serves the segments and counts hits on each path; setUp marks TrackerClient as
 * live before each test, and tearDown stops the origin.
 */
package com.galvilor.core.p2p;

import static com.galvilor.core.Poll.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import com.galvilor.core.segment.Segment;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.galvilor.core.tracking.TrackerClient;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 007's DataChannel over its SimpleChannel (on the org.webrtc stand-in), driven by the Scheduler
 * this world borrows.
 */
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
    public void schedulerGetsSegmentFromThePeer() throws Exception {
        byte[] seg1 = origin.segment("/s1.ts", 300 * 1024);
        origin.segment("/s0.ts", 50 * 1024);
        // 16 KiB packets split the 300 KiB segment into 19 binary messages (300 / 16 = 18.75,
        // rounded up), so the transfer spans many packets.
        PeerPair pair = new PeerPair(new P2pConfig.Builder().packetSize(16 * 1024).build());
        pair.awaitConnected();

        // a plays 0-1 over HTTP and announces it with HAVE
        Segment a1 = PeerPair.load(pair.a.scheduler, new Segment("0-1", origin.url("/s1.ts"), 10));
        assertArrayEquals(seg1, a1.getBuffer());
        // b's channel must have recorded a's HAVE for SN 1 before b asks for that segment.
        await("b hears HAVE 1", () -> pair.b.channel().bitFieldHasSN(1L));

        // b plays 0-0 over HTTP, so 10 s are buffered, and then gets 0-1 from a
        PeerPair.load(pair.b.scheduler, new Segment("0-0", origin.url("/s0.ts"), 10));
        Segment b1 = PeerPair.load(pair.b.scheduler, new Segment("0-1", origin.url("/s1.ts"), 10));

        assertArrayEquals(seg1, b1.getBuffer());
        // One hit on /s1.ts, a's own fetch, shows that b's copy came from a.
        assertEquals(1, origin.hits("/s1.ts"));
        // The counters are in KiB; a counts the upload only after b's PIECE_ACK returns, so each
        // side is awaited on its own.
        await("b counts the P2P download", () -> pair.b.scheduler.getP2pDownloaded() == 300);
        await("a counts the upload once b acknowledged it", () -> pair.a.scheduler.getP2pUploaded() == 300);

        // a stops as its tracker client stops it: its channel closes, then its scheduler goes;
        // b loses the peer
        pair.a.channel().close();
        pair.a.scheduler.destroy();
        // b's peer count falling to 0 shows that a's close reached b.
        await("b lost a", () -> pair.b.scheduler.getPeersNum() == 0);
        pair.b.scheduler.destroy();
    }

    /** A request the peer answers PIECE_NOT_FOUND leaves no timer to end the next request. */
    @Test
    public void aPieceNotFoundEndsItsRequestsTimer() throws Exception {
        // A lone channel with no connected remote: what it sends goes nowhere, and the test feeds
        // it the incoming messages.
        DataChannel dc = new DataChannel("b", "a", false, new P2pConfig.Builder().build(), new PeerPair.Side("b", null), false);
        dc.loadSegmentFromPeer("0-1", 1, new SegmentLoaderCallback() {
            @Override
            public void onFailure(String segId) {
            }

            @Override
            public void onResponse(byte[] data, String contentType) {
            }
        }, 200);
        JSONObject notFound = new JSONObject();
        notFound.put("event", "PIECE_NOT_FOUND");
        notFound.put("seg_id", "0-1");
        notFound.put("sn", 1);
        // The PIECE_NOT_FOUND for 0-1 ends that request well before its 200 ms timer would fire.
        dc.didReceiveJSONMessage(notFound);

        // a prefetch of sn 2 goes out
        dc.sendRequestSegmentMsg(2, false);
        // By 500 ms the 200 ms timer of the first request would have fired; isDownloading still
        // being true shows that it did not end the request for SN 2.
        Thread.sleep(500);
        assertTrue(dc.isDownloading());
        dc.close();
    }

    @Test
    public void requestWhileUploadingWaitsForTheAck() {
        DataChannel dc = new DataChannel("b", "a", false, new P2pConfig.Builder().build(), new PeerPair.Side("b", null), false);
        BlockingQueue<Long> served = new LinkedBlockingQueue<>();
        // A dynamic proxy implements DataChannelMsgListener, and only onDataChannelRequest does
        // anything: it queues the sn argument, args[2], so the test sees whether and when the
        // request was passed on.
        dc.setMsgListener((DataChannelMsgListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DataChannelMsgListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onDataChannelRequest")) {
                        served.add((Long) args[2]);
                    }
                    return null;
                }));
        Segment segment = new Segment("0-1");
        segment.setBuffer(new byte[100]);
        // Sending 0-1 leaves the channel uploading until the peer acknowledges it.
        dc.sendSegment(segment);

        JSONObject request = new JSONObject();
        request.put("event", "REQUEST");
        request.put("seg_id", "0-2");
        request.put("sn", 2);
        dc.didReceiveJSONMessage(request);
        // The REQUEST for SN 2 arrives while 0-1 is still unacknowledged, so it is held and the
        // listener has heard nothing.
        assertNull(served.poll());
        JSONObject ack = new JSONObject();
        ack.put("event", "PIECE_ACK");
        ack.put("seg_id", "0-1");
        ack.put("sn", 1);
        ack.put("size", 100);
        // The PIECE_ACK for 0-1 with all 100 bytes ends the upload, and the held request is then
        // passed on with sn 2.
        dc.didReceiveJSONMessage(ack);
        assertEquals(Long.valueOf(2), served.poll());
        dc.close();
    }
}
