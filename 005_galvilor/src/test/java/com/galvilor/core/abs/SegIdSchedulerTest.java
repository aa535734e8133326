/*
 * Runs two tracker clients of one DASH channel against a local tracker server and a local origin.
 * A segment fetched over HTTP by the first peer must reach the second over P2P, with a single
 * origin hit. Peers match segments by an id relative to the /d/ base. With a memory cache of one
 * segment, a second load evicts the first, and the other peer must see that in its record of the
 * first peer's bit field. The finally block stops both clients, the tracker and the origin so no
 * ports or threads are left running.
 */
package com.galvilor.core.abs;

import static com.galvilor.core.Poll.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvilor.core.TestOrigin;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.segment.DashSegment;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.standin.TrackerServer;

import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SegIdSchedulerTest {

    @Test
    public void dashPeersShareASegmentByIdAndHearWhenItLeavesTheCache() throws Exception {
        TestOrigin origin = new TestOrigin();
        byte[] data = origin.media("/d/video/1.m4s", 64 * 1024);
        origin.media("/d/video/2.m4s", 1024);
        TrackerServer server = new TrackerServer(0, 0);
        server.start();
        // The cache directory is static on TrackerClient, so it is set before either client is
        // built.
        TrackerClient.setCacheDir(Files.createTempDirectory("segid").toFile());
        // room for one segment; a player with a full buffer lets the scheduler wait for a peer
        P2pConfig config = new P2pConfig.Builder()
                .announce("http://127.0.0.1:" + server.getHttpPort())
                .wsSignalerAddr("ws://127.0.0.1:" + server.getWsPort() + "/")
                .maxBufferSize(0)
                .memoryCacheCountLimit(1)
                .playerInteractor(() -> 60000L)
                .build();
        TrackerClient first = new TrackerClient("free", "dash1", config, null, "Unknown", "dash", false, false);
        TrackerClient second = new TrackerClient("free", "dash1", config, null, "Unknown", "dash", false, false);
        try {
            first.doChannelReq();
            await("first joins", first::isConnected);
            // The first peer has no neighbour yet, so this load goes to the origin and makes the
            // one hit counted below.
            SegmentBase fromHttp = first.getScheduler().loadSegment(segment(origin, 1), new HashMap<>());
            assertArrayEquals(data, fromHttp.getBuffer());

            second.doChannelReq();
            await("peers connect", () -> second.getScheduler().getPeersNum() == 1 && first.getScheduler().getPeersNum() == 1);
            SegmentBase fromPeer = second.getScheduler().loadSegment(segment(origin, 1), new HashMap<>());
            assertArrayEquals(data, fromPeer.getBuffer());
            assertEquals(1, origin.hits("/d/video/1.m4s"));
            // The counters are in KB: 64 * 1024 bytes read as 64, on both the downloading and the
            // uploading side.
            await("P2P counted", () -> second.getScheduler().getP2pDownloaded() == 64 && first.getScheduler().getP2pUploaded() == 64);

            // loading segment 2 evicts segment 1 from the first peer: the second hears LOST and HAVE
            DataChannel firstPeer = (DataChannel) second.getScheduler().getPeers().get(0);
            // The key is the segment path after the /d/ base, as segment() builds the URLs.
            assertTrue(firstPeer.bitFieldHas("video/1.m4s"));
            first.getScheduler().loadSegment(segment(origin, 2), new HashMap<>());
            // This waits on the second peer's record of the first peer, which changes only when
            // the first peer tells it so.
            await("LOST 1, HAVE 2", () -> !firstPeer.bitFieldHas("video/1.m4s") && firstPeer.bitFieldHas("video/2.m4s"));
        } finally {
            first.stopP2p();
            second.stopP2p();
            server.stop();
            origin.server.stop(0);
        }
    }

    /**
     * The base URL is /d/ and the full URL is /d/video/n.m4s; the third argument is left null.
     */
    private static SegmentBase segment(TestOrigin origin, int n) {
        return new DashSegment(origin.url("/d/"), origin.url("/d/video/" + n + ".m4s"), null);
    }
}
