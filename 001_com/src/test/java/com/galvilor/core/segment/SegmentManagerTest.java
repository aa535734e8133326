/*
 * Checks SegmentManager's two tiers: segments pushed out of memory stay readable from disk, a disk
 * read brings a segment back into memory, and the least recently used disk entry is evicted when a
 * new segment needs room. The observer hears every removal from either tier, in order, so the
 * whole sequence is checked as one list.
 */
package com.galvilor.core.segment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SegmentManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsSegmentsInMemoryAndOnDiskAndReportsEvictions() throws Exception {
        // one segment in memory, two on disk
        SegmentManager manager = new SegmentManager(1, 25000, tmp.newFolder());
        final List<String> removed = new CopyOnWriteArrayList<>();
        manager.setObserver(new SegmentManager.Observer() {
            @Override
            public void onMemorySegmentRemoved(long sn) {
                removed.add("memory " + sn);
            }

            @Override
            public void onDiskSegmentRemoved(long sn) {
                removed.add("disk " + sn);
            }
        });
        Segment s0 = segment(0);
        Segment s1 = segment(1);
        Segment s2 = segment(2);

        manager.putSegment(s0.getSegId(), s0);
        manager.putSegment(s1.getSegId(), s1);
        // s0 left memory when s1 arrived ("memory 0"); reading it back loads it from disk into
        // memory, pushing s1 out of memory ("memory 1") and making s0 the more recently used disk
        // entry.
        Segment fromDisk = manager.getSegment(s0.getSegId());
        // Putting s2 pushes s0 out of memory ("memory 0") and, with the disk holding two, drops s1
        // from disk ("disk 1").
        manager.putSegment(s2.getSegId(), s2);

        assertArrayEquals(s0.getBuffer(), fromDisk.getBuffer());
        // s1, the least recently used on disk, made room for s2
        assertEquals(Arrays.asList("memory 0", "memory 1", "memory 0", "disk 1"), removed);
        assertFalse(manager.containsSegment(s1.getSegId()));
        assertTrue(manager.containsSegment(s0.getSegId()));
        assertArrayEquals(s2.getBuffer(), manager.getSegment(s2.getSegId()).getBuffer());
    }

    private static Segment segment(long sn) {
        Segment segment = new Segment(0, sn, "http://h/v/seg" + sn + ".ts?t=1", 4f);
        byte[] data = new byte[10000];
        // Seeding Random with sn gives each segment different but repeatable bytes, so a segment
        // read back under the wrong id fails the array comparisons.
        new Random(sn).nextBytes(data);
        segment.setBuffer(data);
        return segment;
    }
}
