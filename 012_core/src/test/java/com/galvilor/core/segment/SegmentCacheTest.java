/*
 * Tests the segment cache in three setups. The first uses memory only and checks that eviction
 * follows least-recent use, measured in bytes. The second adds a disk tier in a temporary folder,
 * which gives back segments that memory dropped and evicts the oldest entries once its own limit
 * is passed. The third points the disk tier at a path it cannot open, and memory caching still
 * works. The helper marks each buffer's first byte with its sequence number so that a segment read
 * back can be matched to the one stored.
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
     * Builds a segment with id "0-" plus sn and a buffer of size bytes whose first byte holds the
     * low byte of sn; size must be at least 1 or the write to index 0 throws.
     */
    private static Segment segment(long sn, int size) {
        Segment segment = new Segment(0, sn, "0-" + sn);
        byte[] data = new byte[size];
        data[0] = (byte) sn;
        segment.setBuffer(data);
        return segment;
    }

    @Test
    public void memoryEvictsLeastRecentlyUsedByBytes() {
        // Only the first limit is nonzero and disk is off, so memory alone is tested; 250 bytes
        // fits two 100-byte buffers but not three.
        SegmentCache cache = new SegmentCache(250, 0, false, null);
        cache.put("0-1", segment(1, 100));
        cache.put("0-2", segment(2, 100));
        // Reading 0-1 makes it the most recently used, so the third put must push out 0-2 rather
        // than 0-1.
        cache.getSegment("0-1");
        cache.put("0-3", segment(3, 100));

        assertTrue(cache.contains("0-1"));
        assertFalse(cache.contains("0-2"));
        assertTrue(cache.contains("0-3"));
        assertEquals(3, cache.getSegment("0-3").getSN());

        cache.clear();
        assertFalse(cache.contains("0-1"));
    }

    @Test
    public void diskKeepsWhatMemoryDropped() throws Exception {
        File dir = Files.createTempDirectory("segcache").toFile();
        // 150 bytes of memory fits one 100-byte segment, so the second put moves the first out of
        // memory while the disk tier, limited to 10000, keeps it.
        SegmentCache cache = new SegmentCache(150, 10000, true, dir);
        Segment first = segment(1, 100);
        cache.put("0-1", first);
        cache.put("0-2", segment(2, 100));

        // memory holds only 0-2 now; 0-1 comes back from disk, deserialized
        Segment back = cache.getSegment("0-1");
        assertEquals(1, back.getSN());
        assertArrayEquals(first.getBuffer(), back.getBuffer());
        assertTrue(cache.contains("0-2"));
        // An id that was never stored gives null rather than an exception.
        assertNull(cache.getSegment("0-9"));

        // the disk limit evicts the oldest entries too
        for (int sn = 3; sn <= 40; sn++) {
            // 38 segments of 1000 bytes make 38000 bytes, well past the 10000 disk limit, so 0-3,
            // the oldest of them, must be evicted.
            cache.put("0-" + sn, segment(sn, 1000));
        }
        // Polls for up to five seconds, since the test allows disk eviction to finish after put
        // has returned.
        long end = System.currentTimeMillis() + 5000;
        while (cache.contains("0-3") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(cache.contains("0-3"));
        assertEquals(40, cache.getSegment("0-40").getSN());

        cache.clear();
        assertFalse(cache.contains("0-40"));
        assertNull(cache.getSegment("0-40"));
        // clear also removes the disk tier's journal file from the folder.
        assertFalse(new File(dir, "journal").exists());
    }

    @Test
    public void diskThatCannotOpenLeavesMemory() throws Exception {
        // the folder's path is a plain file, so the disk cache cannot open there
        File notADir = File.createTempFile("segcache", ".file");
        // Disk is requested but cannot open, yet the puts and reads below must still succeed from
        // memory.
        SegmentCache cache = new SegmentCache(150, 10000, true, notADir);
        cache.put("0-1", segment(1, 100));

        assertTrue(cache.contains("0-1"));
        assertEquals(1, cache.getSegment("0-1").getSN());
        assertNull(cache.getSegment("0-2"));
    }
}
