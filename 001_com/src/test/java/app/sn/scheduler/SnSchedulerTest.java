package app.sn.scheduler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvilor.core.TestOrigin;
import com.galvilor.core.hls.HlsPredictor;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.PeerLink;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.tracking.TrackerClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnSchedulerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final P2pConfig config = new P2pConfig.Builder().build();
    private TestOrigin origin;
    private SnScheduler scheduler;
    private PeerLink link;

    @Before
    public void setUp() throws Exception {
        origin = new TestOrigin();
        TrackerClient.setCacheDir(tmp.newFolder());
        TrackerClient.setIsLive(false);
        HlsPredictor.getInstance().reset();
        scheduler = new SnScheduler(config, null);
    }

    @After
    public void tearDown() {
        if (link != null) {
            link.close();
        }
        scheduler.destroy();
        origin.server.stop(0);
    }

    @Test
    public void loadsSegmentOverHttp() throws Exception {
        byte[] data = origin.media("/v/seg1.ts", 5000);
        Segment segment = new Segment(0, 1, origin.url("/v/seg1.ts"), 4f);

        scheduler.loadSegment(segment, new HashMap<String, String>());

        assertArrayEquals(data, awaitBuffer(segment));
        assertEquals(1, origin.hits("/v/seg1.ts"));
    }

    @Test
    public void loadsSegmentFromConnectedPeer() throws Exception {
        origin.media("/v/seg5.ts", 5000);
        byte[] peerData = new byte[70000];
        new Random(5).nextBytes(peerData);
        link = new PeerLink(config, scheduler, Collections.singletonMap(5L, peerData));
        assertTrue(link.awaitConnected(10000));
        // 20 s of buffer ahead, so the scheduler may ask a peer
        HlsPredictor.getInstance().addDuration(20);
        Segment segment = new Segment(0, 5, origin.url("/v/seg5.ts"), 4f);

        scheduler.loadSegment(segment, new HashMap<String, String>());

        assertArrayEquals(peerData, awaitBuffer(segment));
        assertEquals(0, origin.hits("/v/seg5.ts"));
    }

    @Test
    public void closeAllPeersEmptiesPeerMap() throws Exception {
        link = new PeerLink(config, scheduler, Collections.singletonMap(5L, new byte[100]));
        assertTrue(link.awaitConnected(10000));

        scheduler.closeAllPeers();

        assertEquals(0, scheduler.getPeersNum());
    }

    @Test
    public void ignoresMessagesFromRemovedPeer() {
        // a peer that has already left still has LOST and PIECE_NOT_FOUND messages on the way
        scheduler.onDataChannelLostSN("gone", 3);
        scheduler.onDataChannelPieceNotFound("gone", "seg-3", 3);
    }

    @Test
    public void handshakeCopiesWhileSegmentsArrive() throws Exception {
        DataChannel dc = new DataChannel("local", "remote", false, config, null, false, "ch");
        Thread loader = new Thread(() -> {
            for (long sn = 1; sn <= 100000; sn++) {
                scheduler.markReceived(sn);
            }
        });
        loader.start();

        while (loader.isAlive()) {
            scheduler.handshakePeer(dc);
        }
        dc.close();
    }

    static byte[] awaitBuffer(Segment segment) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (segment) {
            while (segment.getBuffer() == null && System.currentTimeMillis() < end) {
                segment.wait(100);
            }
        }
        return segment.getBuffer();
    }
}
