/*
 * Runs two connected peers whose schedulers load segments from a local HTTP origin, and checks
 * that a peer gets a segment from the other peer rather than the origin. It also checks that, in
 * live mode, evicting a segment from memory removes its sequence number from the scheduler's
 * bookkeeping, and that stopping one peer shows up on the other. A second test checks that the
 * scheduler takes messages about a peer it does not know, and a late response after destroy,
 * without counting them. Origin is created before each test and stopped after it.
 */
package com.galvilor.core.p2p;

import static com.galvilor.core.Poll.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvilor.core.segment.Segment;
import com.galvilor.core.tracking.TrackerClient;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 013's Scheduler, DataChannel and SimpleChannel between two peers on the org.webrtc stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

    private Origin origin;

    @Before
    public void setUp() throws Exception {
        origin = new Origin();
        // The live flag is set through a static call, so it is set before each test and stays set
        // for any test that runs after in the same process.
        TrackerClient.setIsLive(true);
    }

    @After
    public void tearDown() {
        origin.stop();
    }

    @Test
    public void peerServesASegmentAndLiveEvictionsLeaveTheBookkeeping() throws Exception {
        byte[][] data = new byte[4][];
        for (int sn = 0; sn < 4; sn++) {
            data[sn] = origin.segment("/s" + sn + ".ts", 100 * 1024);
        }
        // live: memory only, room for two segments
        PeerPair pair = new PeerPair(new P2pConfig.Builder()
                .memoryCacheLimit(250 * 1024)
                .packetSize(16 * 1024)
                .dcDownloadTimeout(5000)
                .build());
        // With a 250 KB memory limit, two 100 KB segments fit and a third forces one out.
        pair.awaitConnected();

        PeerPair.load(pair.a.scheduler, new Segment("0-1", origin.url("/s1.ts"), 10));
        // Waiting until b knows that a has sn 1 makes b's later load of 0-1 go to a; the single
        // origin hit asserted below confirms it.
        await("b hears HAVE 1", () -> pair.b.channel().bitFieldHasSN(1L));
        // b takes 0-0 from the origin first, so its memory holds 0-0 and 0-1 when 0-2 arrives.
        PeerPair.load(pair.b.scheduler, new Segment("0-0", origin.url("/s0.ts"), 10));
        Segment b1 = PeerPair.load(pair.b.scheduler, new Segment("0-1", origin.url("/s1.ts"), 10));

        assertArrayEquals(data[1], b1.getBuffer());
        assertEquals(1, origin.hits("/s1.ts"));
        // Counted in KB: a 100 * 1024-byte segment adds 100.
        await("b counts the P2P download", () -> pair.b.scheduler.getP2pDownloaded() == 100);
        assertTrue(pair.b.scheduler.haveSNs.contains(1L));

        // a third segment pushes the oldest out of b's cache, and b forgets it has it
        PeerPair.load(pair.b.scheduler, new Segment("0-2", origin.url("/s2.ts"), 10));
        await("b has 2", () -> pair.b.scheduler.haveSNs.contains(2L));
        // 0-0, the least recently used, leaves both the have-set and the sn to id map, while sn 1
        // stays.
        assertFalse(pair.b.scheduler.haveSNs.contains(0L));
        assertFalse(pair.b.scheduler.snToSegId.containsKey(0L));
        assertTrue(pair.b.scheduler.haveSNs.contains(1L));

        // b stops as its tracker client stops it: its channel closes, then its scheduler goes;
        // a loses the peer
        pair.b.channel().close();
        pair.b.scheduler.destroy();
        // a's peer count must reach zero once b's channel is closed and b's scheduler destroyed.
        await("a lost b", () -> pair.a.scheduler.getPeersNum() == 0);
        pair.a.scheduler.destroy();
    }

    @Test
    public void messagesFromAPeerNoLongerThereAreDropped() {
        // A scheduler with no peers, so every message below names an unknown peer and must return
        // without throwing.
        Scheduler scheduler = new Scheduler(new P2pConfig.Builder().build(), null);
        scheduler.onDataChannelRequest("gone", "0-1", 1, false);
        scheduler.onDataChannelLostSN("gone", 1);
        scheduler.onDataChannelPieceNotFound("gone", "0-1", 1);

        // a peer's reply that completes after destroy
        scheduler.destroy();
        // A 1024-byte response after destroy would add 1 KB if it were counted; the total must
        // stay 0.
        scheduler.onDataChannelResponse("gone", "0-1", ByteBuffer.wrap(new byte[1024]));
        assertEquals(0, scheduler.getP2pDownloaded());
    }
}
