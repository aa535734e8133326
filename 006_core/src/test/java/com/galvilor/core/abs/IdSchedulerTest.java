/*
 * Checks that a segment once fetched over HTTP by one peer is served to a second peer without
 * going to the origin again. The first client connects and loads the segment over HTTP. Then the
 * second connects, learns that the first holds the segment, and loads it from that peer. The
 * origin hit count of 1 and the byte counters prove where the data came from. waitFor polls
 * conditions that the connections and loads only settle later.
 */
package com.galvilor.core.abs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvilor.core.TestOrigin;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.segment.DashSegment;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.standin.TrackerServer;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * IdScheduler through the SDK's subclass SegIdScheduler, which TrackerClient gives a DASH stream;
 * the two peers connect over the tracker and signaling stand-in and the org.webrtc stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IdSchedulerTest {

    @Test
    public void loadsOverHttpThenASecondPeerLoadsFromTheFirst() throws Exception {
        TestOrigin origin = new TestOrigin();
        byte[] data = origin.media("/d/video/1.m4s", 64 * 1024);
        TrackerServer server = new TrackerServer(0, 0);
        server.start();
        TrackerClient.setCacheDir(Files.createTempDirectory("idscheduler").toFile());
        // a player with a full buffer lets the scheduler ask a peer before HTTP
        P2pConfig config = new P2pConfig.Builder()
                .announce("http://127.0.0.1:" + server.getHttpPort())
                .wsSignalerAddr("ws://127.0.0.1:" + server.getWsPort() + "/")
                .maxBufferSize(0)
                .playerInteractor(() -> 60000L)
                .build();
        TrackerClient first = new TrackerClient("free", "id1", config, null, "Unknown", "dash", false, false);
        TrackerClient second = new TrackerClient("free", "id1", config, null, "Unknown", "dash", false, false);
        IdScheduler firstScheduler = (IdScheduler) first.getScheduler();
        IdScheduler secondScheduler = (IdScheduler) second.getScheduler();
        try {
            first.doChannelReq();
            waitFor(first::isConnected);
            SegmentBase fromHttp = firstScheduler.loadSegment(segment(origin), new HashMap<>());
            assertArrayEquals(data, fromHttp.getBuffer());
            // The counters are expected in units of 1024 bytes, so the 65536-byte body reads as
            // 64.
            waitFor(() -> firstScheduler.bitField.contains("video/1.m4s") && firstScheduler.getHttpDownloaded() == 64);

            second.doChannelReq();
            waitFor(() -> secondScheduler.getPeersNum() == 1 && firstScheduler.getPeersNum() == 1
                    && secondScheduler.segmentPeerCounts.containsKey("video/1.m4s"));
            SegmentBase fromPeer = secondScheduler.loadSegment(segment(origin), new HashMap<>());
            assertArrayEquals(data, fromPeer.getBuffer());
            // There is still only one origin hit, so the second load came entirely from the first
            // peer.
            assertEquals(1, origin.hits("/d/video/1.m4s"));
            waitFor(() -> secondScheduler.getP2pDownloaded() == 64 && firstScheduler.getP2pUploaded() == 64);
            assertEquals(0, secondScheduler.getHttpDownloaded());
            waitFor(() -> secondScheduler.bitField.contains("video/1.m4s"));
        } finally {
            first.stopP2p();
            second.stopP2p();
            server.stop();
            origin.server.stop(0);
        }
    }

    private static SegmentBase segment(TestOrigin origin) {
        return new DashSegment(origin.url("/d/"), origin.url("/d/video/1.m4s"), null);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // There are at most 200 polls, 50 ms apart, so about 10 seconds pass before the final
        // assert fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
