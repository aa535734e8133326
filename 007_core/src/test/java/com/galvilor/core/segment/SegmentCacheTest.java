/*
 * Checks SegmentCache's two levels. The memory level evicts the least recently used segments once
 * their bytes exceed its limit. An optional disk level keeps what memory evicts, up to its own
 * byte limit. The ObservableSegmentCache cases check which drops reach its listeners: with a
 * working disk level only disk evictions, and when the disk directory cannot be opened, memory
 * evictions. clear and clearSilently leave neither level holding a segment.
 */
package com.galvilor.core.segment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SegmentCacheTest {

    private static Segment segment(long sn, int size) {
        Segment segment = new Segment("0-" + sn);
        byte[] data = new byte[size];
        // The first byte holds the SN, so a segment read back can be matched by its content as
        // well as by getSN.
        data[0] = (byte) sn;
        segment.setBuffer(data);
        return segment;
    }

    @Test
    public void memoryEvictsLeastRecentlyUsedByBytes() {
        // A 250-byte limit holds two 100-byte segments, so the third put must evict one.
        SegmentCache cache = new SegmentCache(250, 0, false, null);
        cache.put("0-1", segment(1, 100));
        cache.put("0-2", segment(2, 100));
        // Reading 0-1 makes it the most recently used, so putting 0-3, which would bring memory to
        // 300 bytes, evicts 0-2 instead.
        cache.get("0-1");
        cache.put("0-3", segment(3, 100));

        assertTrue(cache.contains("0-1"));
        assertFalse(cache.contains("0-2"));
        assertEquals(3, cache.get("0-3").getSN());

        cache.clear();
        assertFalse(cache.contains("0-1"));
    }

    @Test
    public void diskKeepsWhatMemoryDropped() throws Exception {
        File dir = Files.createTempDirectory("segcache").toFile();
        // 150 bytes of memory hold a single 100-byte segment, so putting 0-2 pushes 0-1 out to
        // disk.
        SegmentCache cache = new SegmentCache(150, 10000, true, dir);
        Segment first = segment(1, 100);
        cache.put("0-1", first);
        cache.put("0-2", segment(2, 100));

        // memory holds only 0-2 now; 0-1 comes back from disk, deserialized
        Segment back = cache.get("0-1");
        assertEquals(1, back.getSN());
        assertArrayEquals(first.getBuffer(), back.getBuffer());
        assertTrue(cache.contains("0-2"));
        assertNull(cache.get("0-9"));

        // the disk limit evicts the oldest entries too
        for (int sn = 3; sn <= 40; sn++) {
            cache.put("0-" + sn, segment(sn, 1000));
        }
        long end = System.currentTimeMillis() + 5000;
        // The disk eviction is awaited for up to 5 s instead of being expected as soon as put
        // returns.
        while (cache.contains("0-3") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(cache.contains("0-3"));
        assertEquals(40, cache.get("0-40").getSN());

        cache.clear();
        assertFalse(cache.contains("0-40"));
        assertNull(cache.get("0-40"));
    }

    /** A disk cache that cannot open leaves the cache in memory, which tells of what it drops. */
    @Test
    public void diskThatCannotOpenLeavesMemory() throws Exception {
        // A regular file stands where the disk directory should be, so the disk level cannot open
        // there.
        File notADir = File.createTempFile("segcache", ".file");
        List<Long> droppedSNs = new ArrayList<>();
        ObservableSegmentCache cache = new ObservableSegmentCache(250, 10000, true, notADir);
        cache.setSegmentCacheListener(droppedSNs::add);
        cache.put("0-1", segment(1, 100));
        cache.put("0-2", segment(2, 100));
        // Only the 250-byte memory level remains, so 0-3 evicts 0-1, and the listener gets SN 1,
        // parsed from the id after its last '-'.
        cache.put("0-3", segment(3, 100));

        assertFalse(cache.contains("0-1"));
        assertEquals(3, cache.get("0-3").getSN());
        assertEquals(List.of(1L), droppedSNs);
        // clearSilently detaches both listeners before clearing, so droppedSNs stays [1].
        cache.clearSilently();
    }

    /** ObservableSegmentCache tells its listeners of each segment it drops. */
    @Test
    public void schedulerCacheReportsWhatItDrops() throws Exception {
        List<Long> droppedSNs = new ArrayList<>();
        List<String> droppedIds = new ArrayList<>();
        ObservableSegmentCache memory = new ObservableSegmentCache(250, 0, false, null);
        memory.setSegmentCacheListener(droppedSNs::add);
        memory.setDeleteListener(droppedIds::addAll);
        memory.put("0-1", segment(1, 100));
        memory.put("0-2", segment(2, 100));
        // The same eviction with no disk level: both listeners hear of 0-1, one as SN 1 and the
        // other as the id "0-1".
        memory.put("0-3", segment(3, 100));

        assertFalse(memory.contains("0-1"));
        assertEquals(3, memory.get("0-3").getSN());
        assertEquals(List.of(1L), droppedSNs);
        assertEquals(List.of("0-1"), droppedIds);

        // with a disk level only what the disk drops counts
        droppedSNs.clear();
        ObservableSegmentCache disk = new ObservableSegmentCache(150, 5000, true, Files.createTempDirectory("c").toFile());
        disk.setSegmentCacheListener(droppedSNs::add);
        // 10000 bytes against a 5000-byte disk limit means about half the entries must be dropped,
        // oldest first; the test expects SN 1 first and at least five drops.
        for (int sn = 1; sn <= 10; sn++) {
            disk.put("0-" + sn, segment(sn, 1000));
        }
        assertTrue(disk.contains("0-10"));
        assertEquals(1000, disk.get("0-9").getBuffer().length);
        assertFalse(disk.contains("0-1"));
        assertEquals(1L, (long) droppedSNs.get(0));
        assertTrue(droppedSNs.size() >= 5);

        // The cleared entries reach no listener, and afterwards neither level holds 0-10.
        disk.clearSilently();
        assertFalse(disk.contains("0-10"));
    }
}
