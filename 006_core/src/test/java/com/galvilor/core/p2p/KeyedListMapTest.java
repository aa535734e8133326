/*
 * Checks KeyedListMap, which maps a key to a list of distinct values. Adding a value twice keeps
 * one copy, in first-added order. Emptying a key's list leaves the key present until removeKey.
 * removeValueEverywhere deletes each key whose list held the value. A missing key reads as count 0
 * and an empty list.
 */
package com.galvilor.core.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class KeyedListMapTest {

    @Test
    public void keepsSeveralValuesPerKeyEachOnce() {
        KeyedListMap<String> map = new KeyedListMap<>();
        map.addValue("seg1", "peerA");
        map.addValue("seg1", "peerB");
        // The repeated peerA is ignored, so seg1 stays [peerA, peerB] and countValues gives 2.
        map.addValue("seg1", "peerA");
        map.addValue("seg2", "peerC");

        assertEquals(Arrays.asList("peerA", "peerB"), map.getValues("seg1"));
        assertEquals(2, map.countValues("seg1"));
        assertEquals("peerA", map.getFirstValue("seg1"));
        assertEquals(1, map.countValues("seg2"));
        assertEquals(0, map.countValues("seg3"));
        assertTrue(map.getValues("seg3").isEmpty());
    }

    @Test
    public void removesAValueAndKeepsTheKey() {
        KeyedListMap<String> map = new KeyedListMap<>();
        map.addValue("seg1", "peerA");
        map.addValue("seg1", "peerB");

        map.removeValue("seg1", "peerA");
        assertEquals(Arrays.asList("peerB"), map.getValues("seg1"));
        // Removing the last value leaves seg1 mapped to an empty list: containsKey stays true and
        // getFirstValue gives null.
        map.removeValue("seg1", "peerB");
        assertTrue(map.containsKey("seg1"));
        assertEquals(0, map.countValues("seg1"));
        assertNull(map.getFirstValue("seg1"));

        map.removeKey("seg1");
        assertFalse(map.containsKey("seg1"));
    }

    @Test
    public void removesEveryKeyWhoseListHoldsAValue() {
        KeyedListMap<Long> map = new KeyedListMap<>();
        map.addValue(1L, "peerA");
        map.addValue(1L, "peerB");
        map.addValue(2L, "peerA");
        map.addValue(3L, "peerB");
        // Key 4 holds no values, so removeValueEverywhere finds nothing to match there and leaves
        // it; key 1 goes even though it also holds peerB.
        map.putEmptyKey(4L);

        map.removeValueEverywhere("peerA");
        assertFalse(map.containsKey(1L));
        assertFalse(map.containsKey(2L));
        assertTrue(map.containsKey(3L));
        assertTrue(map.containsKey(4L));
    }
}
