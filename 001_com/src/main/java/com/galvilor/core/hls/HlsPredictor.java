/*
 * Estimates how many milliseconds of added media are still ahead of wall-clock time since the last
 * reset, through one lazily created shared instance. Callers reset, then add each duration as it
 * becomes known. getAvailableDurationMs subtracts the elapsed time and restarts the count once the
 * total has fallen behind.
 */
package com.galvilor.core.hls;

import com.orhanobut.logger.Logger;

public class HlsPredictor {

    private long startTimeMs = 0;
    private long durationMs = 0;

    private volatile static HlsPredictor instance;

    private HlsPredictor() {

    }

    public static HlsPredictor getInstance() {
        if (instance == null) {
            synchronized (HlsPredictor.class) {
                if (instance == null) {
                    instance = new HlsPredictor();
                }
            }
        }
        return instance;
    }

    public void reset() {
        Logger.i("HlsPredictor reset");
        startTimeMs = System.currentTimeMillis();
        durationMs = 0;
    }

    public void addDuration(float duration) {
        // Seconds are converted and truncated: 4.5f adds 4500 ms, and 0.0005f adds 0.
        durationMs += (long) (duration * 1000);
    }

    public void addDurationMs(long duration) {
        durationMs += duration;
    }

    public long getAvailableDurationMs() {
        long elapsed = System.currentTimeMillis() - startTimeMs;
        // Example: reset, addDuration(6), then 2500 ms later gives 3500. A negative result resets
        // the start to now.
        long available = durationMs - elapsed;
        if (available < 0) {
            reset();
            available = 0;
        }
        return available;
    }

    public float getAvailableDuration() {
        return (float) (getAvailableDurationMs() / 1000.0);
    }

}
