/*
 * Exercises HLS segment caching with no tracker. A scheduler loads the same segment twice and must
 * hit the origin only once. A segment manager with a small memory and disk budget reports each
 * segment that leaves it to its listener, whether a newer segment pushed it out or it was removed
 * directly.
 */
package com.galvilor.core.hls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galvilor.core.TestOrigin;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.segment.HlsSegment;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.segment.SegmentManager;
import com.galvilor.core.tracking.TrackerClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HlsSchedulerTest {

    @Test
    public void secondLoadOfASegmentIsServedFromTheCache() throws Exception {
        TestOrigin origin = new TestOrigin();
        byte[] data = origin.media("/v/1.ts", 2048);
        TrackerClient.setCacheDir(Files.createTempDirectory("hls").toFile());
        // With no announce or signaler address, the scheduler has only HTTP to use.
        HlsScheduler scheduler = new HlsScheduler(new P2pConfig.Builder().build(), null, false);
        try {
            for (int i = 0; i < 2; i++) {
                // Each pass builds a new segment object with the same sequence number 1 and URL,
                // so the second pass must find the cached copy from those values, not from the
                // object.
                SegmentBase segment = scheduler.loadSegment(new HlsSegment(origin.url("/v/"), 1, origin.url("/v/1.ts"), null), new HashMap<>());
                assertNotNull(segment);
                assertArrayEquals(data, segment.getBuffer());
            }
            assertEquals(1, origin.hits("/v/1.ts"));
        } finally {
            scheduler.destroy();
            origin.server.stop(0);
        }
    }

    @Test
    public void evictionTellsTheListenerWhichSegmentLeft() throws Exception {
        File dir = Files.createTempDirectory("segments").toFile();
        final List<String> removed = new ArrayList<>();
        // one segment in memory, two of 1000 bytes fit on disk
        SegmentManager manager = new SegmentManager(1, 3000, dir);
        manager.setEventListener((sn, segId) -> removed.add(sn + " " + segId));
        for (int sn = 1; sn <= 3; sn++) {
            SegmentBase segment = SegmentBase.newSegment(sn, "seg" + sn);
            segment.setBuffer(new byte[1000]);
            manager.addSegment(segment.getSegId(), segment);
        }
        // Only the third add overflows: seg1 goes, and seg2 and seg3 stay.
        assertEquals(1, removed.size());
        assertEquals("1 seg1", removed.get(0));
        // seg2 is still found even though only one segment fits in memory.
        assertNotNull(manager.getSegment("seg2"));
        manager.removeSegment(3, "seg3");
        // A direct removal is reported the same way as an eviction, as "sn segId".
        assertEquals("3 seg3", removed.get(1));
        manager.destroy();
    }
}
