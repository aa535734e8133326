/*
 * Checks how a Scheduler's tracking of requested SNs follows its segment cache. Each put stores a
 * 10000-byte segment under the id seg plus its SN, and track fills the three tracking structures
 * as a pending request would. For VOD, an eviction clears the evicted SN and sends LOST over open
 * channels. For live, caching an SN clears it, and a later eviction leaves other SNs tracked.
 */
package app.webrtc.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.segment.Segment;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SegmentEvictionListenerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void evictedVodSegmentIsForgottenAndConnectedPeersAreTold() throws Exception {
        // one segment in memory, two on disk
        P2pConfig config = new P2pConfig.Builder().memoryCacheCountLimit(1).maxBufferSize(25000).build();
        // false selects VOD, so the 25000-byte disk buffer is used: two 10000-byte segments fit,
        // while a third would need 30000.
        Scheduler scheduler = new Scheduler(config, false, tmp.newFolder());
        PeerChannelTest.Peer[] peers = PeerChannelTest.pair("vod");
        // A peer without a channel that was never connected; it must send nothing when sn 1 is
        // evicted.
        PeerChannelTest.Peer idle = new PeerChannelTest.Peer();
        // peers[0] is the offerer, so its LOST message is read from peers[1], the answerer.
        scheduler.peerManager.addPeer("remote", peers[0]);
        scheduler.peerManager.addPeer("idle", idle);

        put(scheduler, 1);
        // VOD keeps tracking a cached segment.
        track(scheduler, 1);
        assertTrue(scheduler.requestingSns.contains(1L));
        put(scheduler, 2);
        track(scheduler, 2);
        // sn 1, the least recently used on disk, makes room for sn 3
        put(scheduler, 3);

        assertFalse(scheduler.requestTasks.containsKey(1L));
        assertFalse(scheduler.requestingSns.contains(1L));
        assertFalse(scheduler.requestedSns.contains(1L));
        assertTrue(scheduler.requestTasks.containsKey(2L));
        assertTrue(scheduler.requestingSns.contains(2L));
        assertTrue(scheduler.requestedSns.contains(2L));

        JSONObject lost = (JSONObject) peers[1].received.poll(5, TimeUnit.SECONDS);
        assertNotNull(lost);
        assertEquals("LOST", lost.getString("event"));
        assertEquals(1L, lost.getLongValue("sn"));
        // Exactly one LOST arrives, and nothing more within 200 ms.
        assertNull(peers[1].received.poll(200, TimeUnit.MILLISECONDS));
        peers[0].channel.close();
        peers[1].channel.close();
    }

    @Test
    public void liveSegmentIsForgottenOnceCachedAndEvictionsLeaveTheRest() throws Exception {
        P2pConfig config = new P2pConfig.Builder().memoryCacheCountLimit(1).build();
        // true selects live: there is no disk buffer, so memory, with its limit of one segment, is
        // the whole cache.
        Scheduler scheduler = new Scheduler(config, true, tmp.newFolder());
        track(scheduler, 1);
        track(scheduler, 2);

        // Caching sn 1 ends its tracking, unlike in VOD.
        put(scheduler, 1);
        assertFalse(scheduler.requestTasks.containsKey(1L));
        assertFalse(scheduler.requestingSns.contains(1L));
        assertFalse(scheduler.requestedSns.contains(1L));

        // sn 1 leaves memory, the only cache of a live stream; sn 2 is still tracked
        put(scheduler, 3);
        assertFalse(scheduler.segmentManager.containsSegment("seg1"));
        assertTrue(scheduler.requestTasks.containsKey(2L));
        assertTrue(scheduler.requestingSns.contains(2L));
        assertTrue(scheduler.requestedSns.contains(2L));
    }

    private static void track(Scheduler scheduler, long sn) {
        // An empty task, enough for the key to be present.
        scheduler.requestTasks.put(sn, () -> { });
        scheduler.requestingSns.add(sn);
        scheduler.requestedSns.add(sn);
    }

    private static void put(Scheduler scheduler, long sn) {
        Segment segment = new Segment(0, sn, "seg" + sn);
        byte[] data = new byte[10000];
        // Seeding with the SN fixes each segment's bytes across runs.
        new Random(sn).nextBytes(data);
        segment.setBuffer(data);
        scheduler.segmentManager.putSegment(segment.getSegId(), segment);
    }
}
