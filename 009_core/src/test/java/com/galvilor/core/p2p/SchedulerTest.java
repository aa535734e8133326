package com.galvilor.core.p2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.segment.SegmentCache;
import com.galvilor.core.tracking.TrackerClient;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Two peers, each with 009's Scheduler, joined by 007's DataChannels over the org.webrtc stand-in;
 * the test hands their signals across as the tracker's signaling would.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

    private final P2pConfig config = new P2pConfig.Builder().build();
    private final Map<String, byte[]> bodies = new HashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private HttpServer origin;
    /**
     * Holds back signal relays until both channels are assigned. The first signal can come while
     * dcB is still null.
     */
    private final CountDownLatch paired = new CountDownLatch(1);
    private DataChannel dcA;
    private DataChannel dcB;
    private Scheduler a;
    private Scheduler b;

    @After
    public void tearDown() {
        dcA.close();
        dcB.close();
        a.destroy();
        b.destroy();
        origin.stop(0);
    }

    @Test
    public void peerGetsSegmentFromOtherPeerElseOverHttp() throws Exception {
        startOrigin();
        // Live: memory caches only, and no prefetch timer to race the test's requests.
        TrackerClient.setIsLive(true);
        a = new Scheduler(config, null);
        b = new Scheduler(config, null);
        dcA = new DataChannel("a", "b", true, config, new Peer(a, true), false);
        dcB = new DataChannel("b", "a", false, config, new Peer(b, false), false);
        // Both channels now exist, so the relays waiting in onDataChannelSignal may go on.
        paired.countDown();
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for each scheduler to have the other as a peer and for B's channel to
        // be usable.
        while ((a.getPeersNum() == 0 || b.getPeersNum() == 0 || !dcB.isAvailable()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(dcB.isAvailable());

        // A loads sn 1 over HTTP and tells B it has it.
        assertArrayEquals(bodies.get("/1.ts"), load(a, 1));
        end = System.currentTimeMillis() + 5000;
        // Waits until A's announcement of sn 1 reaches B, seen as an entry in B's
        // pendingRequestCounts. A load before that would go to HTTP.
        while (!b.pendingRequestCounts.containsKey(1L) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The buffer estimate (one CBTimer per process, shared here) now holds 10 s, more than
        // the 5 s this Scheduler wants, so B asks its peer first and gets sn 1 from A.
        assertArrayEquals(bodies.get("/1.ts"), load(b, 1));
        // Still one origin hit for /1.ts: B's copy came from A.
        assertEquals(1, hits.get("/1.ts").get());
        end = System.currentTimeMillis() + 5000;
        // The p2p count is updated after the segment is handed over, so it is polled.
        while (b.getP2pDownloaded() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The 100 * 1024-byte segment counts as 100 whole KB.
        assertEquals(100, b.getP2pDownloaded());

        // No peer has sn 2: HTTP.
        assertArrayEquals(bodies.get("/2.ts"), load(b, 2));
        assertEquals(1, hits.get("/2.ts").get());

        // A announced sn 3 but has lost it: A answers PIECE_NOT_FOUND and B falls back to HTTP.
        b.onDataChannelHaveSN("a", 3);
        assertArrayEquals(bodies.get("/3.ts"), load(b, 3));
        assertEquals(1, hits.get("/3.ts").get());
        // After the PIECE_NOT_FOUND, B's channel to A no longer records sn 3.
        assertFalse(dcB.bitFieldHasSN(3L));

        // A segment that leaves the cache after loadSegment saw it there comes over HTTP.
        b.segmentCache = new SegmentCache(1024 * 1024, 0, false, null) {
            @Override
            public Segment getSegment(String key) {
                return null;
            }
        };
        b.segmentCache.put("0-2", new Segment("0-2"));
        assertArrayEquals(bodies.get("/2.ts"), load(b, 2));
        // The second load of sn 2 is the origin's second hit for /2.ts.
        assertEquals(2, hits.get("/2.ts").get());

        // LOST and PIECE_NOT_FOUND from a peer b does not hold, as one already removed, are dropped
        b.onDataChannelLostSN("c", 1);
        b.onDataChannelPieceNotFound("c", "0-1", 1);
    }

    private byte[] load(Scheduler scheduler, long sn) throws InterruptedException {
        // The 10 s duration is what fills the shared buffer estimate once A's load succeeds.
        Segment segment = new Segment("0-" + sn, "http://127.0.0.1:" + origin.getAddress().getPort() + "/" + sn + ".ts", 10f);
        scheduler.loadSegment(segment, new HashMap<String, String>());
        long end = System.currentTimeMillis() + 10000;
        synchronized (segment) {
            // Waits on the segment's monitor, which both callbacks notify. The 50 ms timeout
            // rechecks in case the notify came before the wait. A failed load returns null after
            // 10 s.
            while (segment.getBuffer() == null && System.currentTimeMillis() < end) {
                segment.wait(50);
            }
        }
        return segment.getBuffer();
    }

    private void startOrigin() throws Exception {
        for (int sn = 1; sn <= 3; sn++) {
            byte[] data = new byte[100 * 1024];
            // Seeded by sn, so each body is fixed and differs from the others.
            new Random(sn).nextBytes(data);
            bodies.put("/" + sn + ".ts", data);
        }
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counts every request per path, to tell HTTP loads from peer loads.
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = bodies.get(path);
            exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        origin.start();
    }

    /**
     * Wires one side's channel as the TrackerClient does.
     */
    private class Peer implements DataChannelStateListener {
        private final Scheduler scheduler;
        private final boolean isA;

        Peer(Scheduler scheduler, boolean isA) {
            this.scheduler = scheduler;
            this.isA = isA;
        }

        private DataChannel self() {
            return isA ? dcA : dcB;
        }

        @Override
        public void onDataChannelSignal(String peerId, JSONObject signal) {
            try {
                paired.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            (isA ? dcB : dcA).receiveSignal(signal);
        }

        @Override
        public void onDataChannelOpen(String peerId) {
            // On open the scheduler handshakes the channel. The peer's bitfield arrives later.
            scheduler.handshakePeer(self());
        }

        @Override
        public void onDataChannelClose(String peerId) {
            scheduler.notifyPeersChange(peerId);
        }

        @Override
        public void onDataChannelFail(String peerId) {
            scheduler.notifyPeersChange(peerId);
        }

        @Override
        public void onDataChannelBitField(String peerId, JSONArray bitField) {
            // initBitField comes first, so the channel already holds the peer's sns when the
            // scheduler adds it.
            self().initBitField(bitField);
            scheduler.addPeer(self(), bitField);
        }
    }
}
