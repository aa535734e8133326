/*
 * Sends formatted log text to Android's Log.println only when the priority passes two floors, the
 * configured minimum and Log.INFO. A null tag is replaced with "GALVILOR", and a null message
 * throws.
 */
package com.galvilor.core.logger;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.orhanobut.logger.LogStrategy;

public class PriorityLogStrategy implements LogStrategy {

    private int minPriority;

    public PriorityLogStrategy(int minPriority) {
        this.minPriority = minPriority;
    }

    @Override
    public void log(int priority, @Nullable String tag, @NonNull String message) {
        if (message == null) {
          throw new NullPointerException();
        }
        if (tag == null) {
            tag = "GALVILOR";
        }
        // Both floors apply, so the effective threshold is the higher one; with minPriority
        // Log.DEBUG (3), a DEBUG message is still dropped because INFO is 4.
        if (priority >= minPriority && priority >= Log.INFO) {
            Log.println(priority, tag, message);
        }
    }
}
