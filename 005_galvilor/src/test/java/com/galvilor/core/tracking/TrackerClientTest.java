/*
 * Runs HLS tracker clients against a local tracker server and a local origin. In the first test,
 * two peers of one channel join. Segment 7 passes from the peer that fetched it over HTTP to the
 * other over P2P. Segment 8, which no peer has, comes over HTTP, and the remaining peer drops the
 * one that stops. In the second test, the announce address points at an origin that returns a
 * fixed channel reply marked rejected. The client must ask once and stay unconnected.
 */
package com.galvilor.core.tracking;

import static com.galvilor.core.Poll.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvilor.core.TestOrigin;
import com.galvilor.core.hls.HlsPredictor;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.segment.HlsSegment;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.standin.TrackerServer;

import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerClientTest {

    @Test
    public void peersOfAChannelShareSegmentsAndDropAPeerThatLeaves() throws Exception {
        TestOrigin origin = new TestOrigin();
        byte[] data = origin.media("/v/7.ts", 64 * 1024);
        byte[] other = origin.media("/v/8.ts", 1024);
        TrackerServer server = new TrackerServer(0, 0);
        server.start();
        // The cache directory is static and set before the clients are built; both clients share
        // it here.
        TrackerClient.setCacheDir(Files.createTempDirectory("tracker").toFile());
        P2pConfig config = new P2pConfig.Builder()
                .announce("http://127.0.0.1:" + server.getHttpPort())
                .wsSignalerAddr("ws://127.0.0.1:" + server.getWsPort() + "/")
                .maxBufferSize(0)
                .build();
        TrackerClient first = new TrackerClient("free", "ch1", config, null, "Unknown", "hls", false, false);
        TrackerClient second = new TrackerClient("free", "ch1", config, null, "Unknown", "hls", false, false);
        try {
            first.doChannelReq();
            await("first joins", first::isConnected);
            // The first peer is alone, so 7.ts costs one origin hit.
            SegmentBase fromHttp = first.getScheduler().loadSegment(segment(origin), new HashMap<>());
            assertArrayEquals(data, fromHttp.getBuffer());

            second.doChannelReq();
            // Both sides must count each other before the second peer loads, or the load would go
            // to the origin.
            await("peers connect", () -> second.getScheduler().getPeersNum() == 1 && first.getScheduler().getPeersNum() == 1);
            // a player with a full buffer lets the scheduler wait for a peer
            HlsPredictor.getInstance().reset();
            HlsPredictor.getInstance().addDurationMs(60000);
            SegmentBase fromPeer = second.getScheduler().loadSegment(segment(origin), new HashMap<>());
            assertArrayEquals(data, fromPeer.getBuffer());
            // There is still one hit, so the second load came over P2P.
            assertEquals(1, origin.hits("/v/7.ts"));
            // 64 KB of segment 7, counted in KB on both sides.
            await("P2P counted", () -> second.getScheduler().getP2pDownloaded() == 64 && first.getScheduler().getP2pUploaded() == 64);

            // no peer has segment 8: it comes over HTTP
            SegmentBase fromHttpAgain = second.getScheduler().loadSegment(
                    new HlsSegment(origin.url("/v/"), 8, origin.url("/v/8.ts"), null), new HashMap<>());
            assertArrayEquals(other, fromHttpAgain.getBuffer());
            // No peer offers segment 8, so its single hit is this load by the second peer.
            assertEquals(1, origin.hits("/v/8.ts"));

            // The first peer is stopped inside the test; the finally block stops it again for runs
            // where an earlier assertion failed.
            first.stopP2p();
            await("second drops first", () -> second.getScheduler().getPeersNum() == 0);
        } finally {
            first.stopP2p();
            second.stopP2p();
            server.stop();
            origin.server.stop(0);
        }
    }

    @Test
    public void aRejectedChannelRequestLeavesP2pOff() throws Exception {
        TestOrigin tracker = new TestOrigin();
        // The fixed channel answer has ret 0, rejected set to true and an empty peer list.
        tracker.text("/channel", "application/json",
                "{\"ret\":0,\"data\":{\"id\":\"p1\",\"rejected\":true,\"warn\":\"no quota\",\"report_interval\":10,\"peers\":[]}}");
        // This tracker server provides only the WebSocket signaling address here.
        TrackerServer signaler = new TrackerServer(0, 0);
        signaler.start();
        P2pConfig config = new P2pConfig.Builder()
                .announce(tracker.url(""))
                .wsSignalerAddr("ws://127.0.0.1:" + signaler.getWsPort() + "/")
                .maxBufferSize(0)
                .build();
        TrackerClient client = new TrackerClient("free", "ch2", config, null, "Unknown", "hls", false, false);
        client.doChannelReq();
        // A fixed wait lets the channel request be made and answered.
        Thread.sleep(500);
        assertEquals(1, tracker.hits("/channel"));
        // The answer arrived, yet rejected keeps the client out of P2P.
        assertFalse(client.isConnected());
        client.stopP2p();
        signaler.stop();
        tracker.server.stop(0);
    }

    private static SegmentBase segment(TestOrigin origin) {
        return new HlsSegment(origin.url("/v/"), 7, origin.url("/v/7.ts"), null);
    }
}
