/*
 * Runs TrackerClient against a local TrackerServer, for the announce HTTP calls and WebSocket
 * signaling, and a local origin HttpServer. The first test checks that two clients in one channel
 * connect and that one gets a segment from the other rather than from the origin. It also checks
 * that stopping, resuming and destroying a scheduler drop and restore the link. The other tests
 * check that an empty signal from an unknown peer throws nothing, and that a stats reply arriving
 * after stopP2p leaves no uncaught exception. Bodies must be registered with serve before loading,
 * and waits poll against deadlines.
 */
package com.galvilor.core.tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.Scheduler;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.utils.HttpHelper;
import com.galvilor.standin.TrackerServer;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerClientTest {

    private TrackerServer tracker;
    private HttpServer origin;
    /**
     * Concurrent maps, because the origin's handler writes them on server threads while the test
     * thread reads them.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        // The test takes the ports it uses from getHttpPort and getWsPort rather than from these
        // arguments.
        tracker = new TrackerServer(0, 0);
        tracker.start();
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            // A path never passed to serve gives a null body and the handler throws at
            // body.length, so every URL loaded must be served first.
            byte[] body = bodies.get(path);
            exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        origin.start();
    }

    @After
    public void tearDown() {
        origin.stop(0);
        tracker.stop();
    }

    private byte[] serve(String path, int size) {
        byte[] data = new byte[size];
        // Seeding Random with the path's hash gives the same bytes for a path on every run.
        new Random(path.hashCode()).nextBytes(data);
        bodies.put(path, data);
        return data;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + origin.getAddress().getPort() + path;
    }

    private int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    /** A player's request to the proxy, without headers. */
    private static AsyncHttpServerRequest playerRequest() {
        Headers headers = new Headers();
        return (AsyncHttpServerRequest) Proxy.newProxyInstance(TrackerClientTest.class.getClassLoader(),
                new Class<?>[]{AsyncHttpServerRequest.class},
                (proxy, method, args) -> method.getName().equals("getHeaders") ? headers : null);
    }

    /** Asks the scheduler for the segment as the proxy does, and waits for its bytes. */
    private static Segment load(Scheduler scheduler, Segment segment) throws InterruptedException {
        // The lock is held while loadSegment is called, and the wait releases it. The timed wait
        // rechecks the buffer every 100 ms, so the loop ends after ten seconds even if no notify
        // arrives; the caller must check the buffer itself.
        synchronized (segment) {
            scheduler.loadSegment(segment, playerRequest());
            long end = System.currentTimeMillis() + 10000;
            while (segment.getBuffer() == null && System.currentTimeMillis() < end) {
                segment.wait(100);
            }
        }
        return segment;
    }

    /**
     * Polls every 20 ms for up to 15 seconds, then asserts once more so that a timeout fails with
     * the label in what.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void twoPeersJoinAndOneGetsASegmentFromTheOther() throws Exception {
        // 200 KiB is more than twelve times the 16 KiB packet size set below.
        byte[] seg1 = serve("/s1.ts", 200 * 1024);
        serve("/s0.ts", 20 * 1024);
        P2pConfig config = new P2pConfig.Builder()
                .announce("http://127.0.0.1:" + tracker.getHttpPort())
                .wsSignalerAddr("ws://127.0.0.1:" + tracker.getWsPort())
                .packetSize(16 * 1024)
                .build();
        // setIsLive is static, so it is set before either client is created.
        TrackerClient.setIsLive(true);
        // Both clients use the same channel, so the tracker can hand each one the other as a peer.
        TrackerClient a = new TrackerClient("", "channel-011", config, null);
        TrackerClient b = new TrackerClient("", "channel-011", config, null);
        try {
            a.doChannelReq();
            // a's signaling has to be open before b joins, so that b's dial through signaling can
            // reach it.
            await("a's signaling opens", a::isConnected);
            // b joins, finds a among the channel's peers and dials it through signaling
            b.doChannelReq();
            assertNotNull(b.getPeerId());
            await("a and b connected", () -> a.getScheduler().getPeersNum() == 1 && b.getScheduler().getPeersNum() == 1);

            // a plays 0-1 over HTTP; b plays 0-0 over HTTP, then gets 0-1 from a
            Segment a1 = load(a.getScheduler(), new Segment("0-1", url("/s1.ts"), 10));
            assertArrayEquals(seg1, a1.getBuffer());
            load(b.getScheduler(), new Segment("0-0", url("/s0.ts"), 10));
            Segment b1 = load(b.getScheduler(), new Segment("0-1", url("/s1.ts"), 10));

            assertArrayEquals(seg1, b1.getBuffer());
            // Exactly one origin request for /s1.ts shows that b's copy came from a, not from the
            // origin.
            assertEquals(1, hits("/s1.ts"));
            // 200 matches the 200 * 1024-byte segment, so the test expects both counters to be in
            // KiB.
            await("b counts the P2P download", () -> b.getP2pDownloaded() == 200);
            await("a counts the upload", () -> a.getP2pUploaded() == 200);

            // b stops, a loses it; b resumes and connects to a again
            b.stopP2p();
            await("a lost b", () -> a.getScheduler().getPeersNum() == 0);
            b.resumeP2P();
            await("b back with a", () -> a.getScheduler().getPeersNum() == 1 && b.getScheduler().getPeersNum() == 1);

            // a's scheduler, destroyed alone, closes its channel to b
            a.getScheduler().destroy();
            await("b lost a again", () -> b.getScheduler().getPeersNum() == 0);
        } finally {
            // Both clients are stopped even when an assertion fails, so their connections do not
            // reach later tests.
            b.stopP2p();
            a.stopP2p();
        }
    }

    @Test
    public void signalWithoutDataFromAPeerWithoutChannelIsDropped() {
        TrackerClient.setIsLive(true);
        // A default config with no announce address is enough here, since the test only feeds a
        // signal in.
        TrackerClient client = new TrackerClient("", "channel-011", new P2pConfig.Builder().build(), null);
        try {
            // The message has no data field, and "gone" names no peer the client knows; the test
            // passes if nothing is thrown.
            client.handleSignal(JSON.parseObject("{\"action\":\"signal\",\"from_peer_id\":\"gone\"}"));
        } finally {
            client.stopP2p();
        }
    }

    @Test
    public void statsReplyAfterStopP2pThrowsNothing() throws Exception {
        // reported tells the test that the stats request has arrived; replied holds back that
        // request's reply until the client is stopped.
        CountDownLatch reported = new CountDownLatch(1);
        CountDownLatch replied = new CountDownLatch(1);
        HttpServer slowTracker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slowTracker.createContext("/", exchange -> {
            // Every request except stats gets a success body with a report_interval of 1; the
            // stats request gets "{}".
            byte[] body = "{\"ret\":0,\"data\":{\"id\":\"p1\",\"v\":\"1\",\"report_interval\":1,\"peers\":[]}}".getBytes();
            if (exchange.getRequestURI().getPath().endsWith("/stats")) {
                reported.countDown();
                try {
                    // Blocks the server thread for up to ten seconds until the test releases it.
                    replied.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                body = "{}".getBytes();
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        slowTracker.start();
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions not caught on any thread, including OkHttp callback threads, land in uncaught
        // instead of being lost.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        P2pConfig config = new P2pConfig.Builder()
                .announce("http://127.0.0.1:" + slowTracker.getAddress().getPort())
                .wsSignalerAddr("ws://127.0.0.1:" + tracker.getWsPort())
                .build();
        TrackerClient.setIsLive(true);
        TrackerClient client = new TrackerClient("", "channel-stats", config, null);
        try {
            client.doChannelReq();
            // Waits up to ten seconds for the client to send its /stats request after announcing.
            assertTrue(reported.await(10, TimeUnit.SECONDS));
            // The client is stopped while the stats reply is still held, so the reply arrives
            // after stopP2p.
            client.stopP2p();
            replied.countDown();
            // The OkHttp client is the one shared through HttpHelper, so zero running calls means
            // the stats call is no longer running.
            await("stats reply handled", () -> HttpHelper.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0);
            assertEquals(0, uncaught.size());
        } finally {
            // Restores the earlier default handler so that later tests run with it.
            Thread.setDefaultUncaughtExceptionHandler(before);
            slowTracker.stop(0);
        }
    }
}
