package com.galvilor.core.download;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Guarded suspension keyed by an id: {@link #get} waits until {@link #fireEvent} hands over a
 * value for the same key, or the timeout passes.
 */
public class GuardedObject<T> {

    private static final Map<Object, GuardedObject> waiting = new ConcurrentHashMap<>();

    private final Object key;
    private boolean fired;
    private T value;

    private GuardedObject(Object key) {
        this.key = key;
    }

    public static <T> GuardedObject<T> create(Object key) {
        GuardedObject<T> object = new GuardedObject<>(key);
        // A second create with the same key replaces the first waiter in the map; that first
        // waiter can then only time out.
        waiting.put(key, object);
        return object;
    }

    /**
     * Returns the value fired for this key, or null after timeoutMs.
     */
    public synchronized T get(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long left;
        // The loop guards against spurious wakeups. A timeoutMs of 0 or less returns at once.
        while (!fired && (left = end - System.currentTimeMillis()) > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Removes only if the key still maps to this object, so a newer waiter with the same key
        // stays.
        waiting.remove(key, this);
        return value;
    }

    @SuppressWarnings("unchecked")
    public static void fireEvent(Object key, Object value) {
        // The waiter is removed before locking, so a second fire for the same key finds nothing
        // and is ignored.
        GuardedObject object = waiting.remove(key);
        if (object != null) {
            synchronized (object) {
                object.value = value;
                object.fired = true;
                object.notifyAll();
            }
        }
    }

    /**
     * Drops every waiter; each one's get returns null at once.
     */
    public static void clear() {
        for (Object key : waiting.keySet()) {
            fireEvent(key, null);
        }
    }
}
