/*
 * Sends formatted lines to Android logcat, using a default tag when none is given. A line is kept
 * only if its priority reaches both the configured level and DEBUG.
 */
package com.galvilor.core.logger;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.orhanobut.logger.LogStrategy;

public class LogcatStrategy implements LogStrategy {

    private int level;

    public LogcatStrategy(int level) {
        this.level = level;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void log(int priority, @Nullable String tag, @NonNull String message) {
        if (message == null) {
            throw new NullPointerException();
        }
        if (tag == null) {
            tag = "GALVILOR";
        }
        // Both bounds apply: with level VERBOSE (2), a VERBOSE line is still dropped because DEBUG
        // is 3.
        if (priority >= level && priority >= Log.DEBUG) {
            Log.println(priority, tag, message);
        }
    }
}
