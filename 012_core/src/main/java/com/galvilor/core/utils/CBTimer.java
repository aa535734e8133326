package com.galvilor.core.utils;

/**
 * Estimates how many seconds of media the player has buffered ahead of its playhead: the span
 * of media delivered since the base time, minus the time that has passed since then.
 * Schedulers read it before each load, move the base time forward, and grow the span by the
 * duration of each segment they deliver; a seek resets the span.
 */
public class CBTimer {

    /**
     * One instance per process. Every method is synchronized on it, so the base time and span
     * change together.
     */
    private static final CBTimer instance = new CBTimer();

    private long baseTimeMs = now();
    private float availableSpan;

    public static CBTimer getInstance() {
        return instance;
    }

    private static long now() {
        // nanoTime in milliseconds: it is monotonic, so changes to the wall clock do not move the
        // estimate.
        return System.nanoTime() / 1000000L;
    }

    /**
     * Seconds of media buffered now; never negative.
     */
    public synchronized float getBufferTime() {
        // A span of 12 s with the base time set 5 s ago gives 7 s. Once 12 s have passed it gives
        // 0.
        float elapsed = (now() - baseTimeMs) / 1000f;
        return Math.max(0f, availableSpan - elapsed);
    }

    /**
     * Makes now the time from which playback is counted.
     */
    public synchronized void updateBaseTime() {
        baseTimeMs = now();
    }

    /**
     * Sets the span to the buffer measured at the base time.
     */
    public synchronized void updateAvailableSpanWithBufferTime(float bufferTime) {
        availableSpan = bufferTime;
    }

    /**
     * Adds the duration of a segment just delivered to the player.
     */
    public synchronized void updateAvailableSpanWithSegmentDuration(float segmentDuration) {
        availableSpan += segmentDuration;
    }

    /**
     * Sets the span after a seek, usually to 0.
     */
    public synchronized void resetAvailableSpan(float span) {
        availableSpan = span;
    }
}
