/*
 * Fills SegmentCaches with 60 KB segments and checks which sns the cache's listener hears of as
 * removed. With memory only, or with a disk that cannot open, the listener hears what memory
 * drops; with a working disk it hears only the disk's evictions. Each cache gets a fresh folder or
 * file from the TemporaryFolder rule, and every reported sn is collected in removed.
 */
package com.galvilor.core.segment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SegmentCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Long> removed = Collections.synchronizedList(new ArrayList<Long>());

    @Test
    public void diskEvictsOldestAndTellsListener() throws Exception {
        // 100 KB in memory in front of 150 KB on disk, 60 KB segments.
        SegmentCache cache = newCache(100 * 1024, 150 * 1024, true);
        // Memory goes from 60 KB to 120 KB, over its 100 KB, so each put drops the older entry;
        // the disk holds 1 and 2 (120 KB) until 3 brings it to 180 KB, over its 150 KB.
        byte[] second = put(cache, 1, 2, 3);

        // Memory dropped 1 and 2, which the disk still held; the disk evicted 1 to take 3.
        assertEquals(Collections.singletonList(1L), removed);
        assertFalse(cache.contains("0-1"));
        assertTrue(cache.contains("0-2"));
        // Memory now holds only 3, so sn 2's bytes must come back from disk unchanged.
        assertArrayEquals(second, cache.getSegment("0-2").getBuffer());

        cache.clear();
        // clear empties the disk as well as memory.
        assertNull(cache.getSegment("0-2"));
    }

    /** A disk cache that cannot open leaves the cache in memory, which tells of what it drops. */
    @Test
    public void diskThatCannotOpenLeavesMemory() throws Exception {
        // tmp.newFile() gives a regular file where a directory is expected.
        SegmentCache cache = newCache(100 * 1024, 150 * 1024, true, tmp.newFile());
        byte[] second = put(cache, 1, 2);

        // With memory in charge, dropping 1 for 2 (120 KB > 100 KB) reaches the listener.
        assertEquals(Collections.singletonList(1L), removed);
        assertFalse(cache.contains("0-1"));
        assertArrayEquals(second, cache.getSegment("0-2").getBuffer());
        cache.clear();
    }

    @Test
    public void memoryOnlyEvictsOldestAndTellsListener() throws Exception {
        // The disk is disabled and given 0 bytes, so only memory is used.
        SegmentCache cache = newCache(100 * 1024, 0, false);
        put(cache, 1, 2);

        // 60 + 60 = 120 KB exceeds the 100 KB limit, so 1 is evicted and reported.
        assertEquals(Collections.singletonList(1L), removed);
        assertFalse(cache.contains("0-1"));
        assertTrue(cache.contains("0-2"));
    }

    private SegmentCache newCache(int memoryBytes, long diskBytes, boolean diskEnabled) throws Exception {
        return newCache(memoryBytes, diskBytes, diskEnabled, tmp.newFolder());
    }

    private SegmentCache newCache(int memoryBytes, long diskBytes, boolean diskEnabled, File dir) {
        SegmentCache cache = new SegmentCache(memoryBytes, diskBytes, diskEnabled, dir);
        cache.setListener(new SegmentCache.SegmentCacheListener() {
            @Override
            public void onEntryAdded(long sn) {
            }

            @Override
            public void onEntryRemoved(long sn) {
                removed.add(sn);
            }
        });
        return cache;
    }

    /**
     * Puts 60 KB segments with the given sns and returns the second one's data.
     */
    private static byte[] put(SegmentCache cache, long... sns) {
        byte[] second = null;
        for (long sn : sns) {
            Segment segment = new Segment("0-" + sn);
            byte[] data = new byte[60 * 1024];
            // Seeding with the sn makes each segment's bytes distinct and repeatable.
            new Random(sn).nextBytes(data);
            segment.setBuffer(data);
            cache.put(segment.getSegId(), segment);
            // Needs at least two sns, since sns[1] is read; the check compares values, so a later
            // repeat of that sn would overwrite second.
            if (sn == sns[1]) {
                second = data;
            }
        }
        return second;
    }
}
