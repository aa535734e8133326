/*
 * Exercises SegmentCache in three setups: memory only, memory backed by a disk directory, and a
 * disk path that is a plain file. Each segment's buffer has the SN in its first byte, so the SN
 * and buffer read back show which segment came out. The memory limits (250 and 150 bytes) are
 * picked against 100-byte segments so that eviction happens at a known put.
 */
package com.galvilor.core.segment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SegmentCacheTest {

    /**
     * The assertions expect getSN to return sn from the id "0-sn" alone; size must be at least 1
     * for the first byte to be written.
     */
    private static Segment segment(long sn, int size) {
        Segment segment = new Segment("0-" + sn);
        byte[] data = new byte[size];
        data[0] = (byte) sn;
        segment.setBuffer(data);
        return segment;
    }

    @Test
    public void memoryOnlyEvictsLeastRecentlyUsedByBytes() {
        // no disk: neither a directory nor a disk size is needed
        SegmentCache cache = new SegmentCache(250, 0, false, null);
        cache.putSegment("0-1", segment(1, 100));
        cache.putSegment("0-2", segment(2, 100));
        // Reading 0-1 makes it the most recently used entry. When 0-3 brings the total to 300
        // bytes, over the 250 limit, 0-2 is dropped, which leaves 200 bytes.
        cache.getSegment("0-1");
        cache.putSegment("0-3", segment(3, 100));

        assertTrue(cache.hasSegment("0-1"));
        assertFalse(cache.hasSegment("0-2"));
        assertEquals(3, cache.getSegment("0-3").getSN());

        cache.clear();
        assertFalse(cache.hasSegment("0-1"));
    }

    @Test
    public void diskKeepsWhatMemoryDropped() throws Exception {
        File dir = Files.createTempDirectory("segcache").toFile();
        // With a 150-byte memory limit, the second 100-byte segment pushes the first out of
        // memory; the 10000-byte disk should still hold it.
        SegmentCache cache = new SegmentCache(150, 10000, true, dir);
        Segment first = segment(1, 100);
        cache.putSegment("0-1", first);
        cache.putSegment("0-2", segment(2, 100));

        // 0-1 is no longer in memory here, so the same SN and identical bytes show it came back
        // from disk.
        Segment back = cache.getSegment("0-1");
        assertEquals(1, back.getSN());
        assertArrayEquals(first.getBuffer(), back.getBuffer());
        assertTrue(cache.hasSegment("0-2"));
        assertNull(cache.getSegment("0-9"));

        // 38 segments of 1000 bytes make 38000 bytes, well over the 10000-byte disk limit, so the
        // oldest ones have to leave the disk as well.
        for (int sn = 3; sn <= 40; sn++) {
            cache.putSegment("0-" + sn, segment(sn, 1000));
        }
        // Polls for up to five seconds, allowing the disk side to evict some time after putSegment
        // has returned.
        long end = System.currentTimeMillis() + 5000;
        while (cache.hasSegment("0-3") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(cache.hasSegment("0-3"));
        assertEquals(40, cache.getSegment("0-40").getSN());

        // After clear, a segment is found neither by hasSegment nor by getSegment, so the disk
        // copies are gone as well as the memory ones.
        cache.clear();
        assertFalse(cache.hasSegment("0-40"));
        assertNull(cache.getSegment("0-40"));
    }

    @Test
    public void diskThatCannotOpenLeavesTheMemoryCache() throws Exception {
        // a plain file where the disk cache's directory should be
        File notADirectory = File.createTempFile("segcache", ".file");
        // A plain file is given where a directory is expected; the cache must still store and
        // return segments from memory.
        SegmentCache cache = new SegmentCache(250, 10000, true, notADirectory);
        cache.putSegment("0-1", segment(1, 100));
        assertTrue(cache.hasSegment("0-1"));
        assertEquals(1, cache.getSegment("0-1").getSN());
    }
}
