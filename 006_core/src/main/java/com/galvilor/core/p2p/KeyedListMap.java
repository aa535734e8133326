/*
 * Maps each key to a list of distinct strings, or to null to record a key that has no values.
 * Every method is synchronized on the instance. Lookups treat a missing key and a null list alike,
 * except hasEmptyKey, which is true only for a key stored through putEmptyKey.
 */
package com.galvilor.core.p2p;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 自定义HashMap类
 *
 */
public class KeyedListMap<T> {
    
    /**
     * A null list marks a key recorded by putEmptyKey. Other lists never hold duplicates because
     * addValue checks before appending.
     */
    private Map<T, List<String>> map;

    public KeyedListMap() {
        this.map = new HashMap<>();
    }

    public synchronized boolean containsKey(T key) {
        return map.containsKey(key);
    }

    public synchronized void removeValue(T key, String value) {
        if (!map.containsKey(key)) return;

        List<String> values = map.get(key);
        if (values == null) return;
        values.remove(value);
    }

    public synchronized int countValues(T key) {
        if (!map.containsKey(key)) {
            return 0;
        } else {
            List<String> values = map.get(key);
            return values == null ? 0 : values.size();
        }
    }

    /**
     * If the key is absent or holds the null marker, a new one-element list replaces it. Otherwise
     * the value is appended unless already present, so adding "a" twice to key k leaves ["a"].
     */
    public synchronized void addValue(T key, String newValue) {

        if (map.containsKey(key)) {
            List<String> values = map.get(key);
            if (values != null) {
                if (!values.contains(newValue)) values.add(newValue);
                return;
            }
        }

        List<String> values = new ArrayList<>();
        values.add(newValue);
        map.put(key, values);
    }

    // 记录key, 但不关联任何值
    public synchronized void putEmptyKey(T key) {
        // Replaces any existing list, discarding its values.
        map.put(key, null);
    }

    public synchronized boolean hasEmptyKey(T key) {
        return map.containsKey(key) && map.get(key) == null;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show in the map without taking
     * the lock. A missing or null-marked key yields a fresh list that is not stored.
     */
    public synchronized List<String> getValues(T key) {
        List<String> values = map.get(key);
        if (values == null) {
            return new ArrayList<>();
        } else {
            return values;
        }
    }

    public synchronized String getFirstValue(T key) {
        if (!map.containsKey(key)) {
            return null;
        }

        List<String> values = map.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * Removes whole keys, not just the value: each key whose list contains the value is dropped
     * together with its other values. Keys holding the null marker are kept.
     */
    public synchronized void removeValueEverywhere(String value) {
        Iterator<Map.Entry<T, List<String>>> it = map.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<T, List<String>> entry = it.next();
            if (entry.getValue() != null && entry.getValue().contains(value)) {
                it.remove(); // 避免直接使用map.remove(key),导致ConcurrentModificationException
            }
        }
    }

    public synchronized void removeKey(T key) {
        map.remove(key);
    }

}
