// Stand-in for the Orhanobut Logger library (com.orhanobut.logger), which no registry here serves.
package com.orhanobut.logger;

import android.util.Log;

/** Prefixes the thread name and the caller's stack lines, then hands the lines to its LogStrategy (logcat by default). */
public class PrettyFormatStrategy implements FormatStrategy {

    private final boolean showThreadInfo;
    private final int methodCount;
    private final int methodOffset;
    private final LogStrategy logStrategy;
    private final String tag;

    private PrettyFormatStrategy(Builder builder) {
        showThreadInfo = builder.showThreadInfo;
        methodCount = builder.methodCount;
        methodOffset = builder.methodOffset;
        logStrategy = builder.logStrategy != null ? builder.logStrategy : Log::println;
        tag = builder.tag;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public void log(int priority, String onceOnlyTag, String message) {
        // Unlike the library, this draws no box border and does not split messages over 4000 bytes
        // into chunks.
        String logTag = onceOnlyTag != null && !onceOnlyTag.equals(tag) ? tag + "-" + onceOnlyTag : tag;
        if (showThreadInfo) {
            logStrategy.log(priority, logTag, "Thread: " + Thread.currentThread().getName());
        }
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int start = Math.min(trace.length, firstCallerIndex(trace) + methodOffset);
        for (int i = Math.min(trace.length, start + methodCount) - 1; i >= start; i--) {
            StackTraceElement e = trace[i];
            logStrategy.log(priority, logTag, e.getClassName() + "." + e.getMethodName()
                    + " (" + e.getFileName() + ":" + e.getLineNumber() + ")");
        }
        for (String line : message.split("\n")) {
            logStrategy.log(priority, logTag, line);
        }
    }

    /** Index of the first stack frame outside this library. */
    private static int firstCallerIndex(StackTraceElement[] trace) {
        for (int i = 1; i < trace.length; i++) {
            if (!trace[i].getClassName().startsWith(Logger.class.getPackage().getName())) {
                return i;
            }
        }
        return trace.length;
    }

    public static class Builder {
        private boolean showThreadInfo = true;
        private int methodCount = 2;
        private int methodOffset = 0;
        private LogStrategy logStrategy;
        private String tag = "PRETTY_LOGGER";

        public Builder showThreadInfo(boolean val) {
            showThreadInfo = val;
            return this;
        }

        public Builder methodCount(int val) {
            methodCount = val;
            return this;
        }

        public Builder methodOffset(int val) {
            methodOffset = val;
            return this;
        }

        public Builder logStrategy(LogStrategy val) {
            logStrategy = val;
            return this;
        }

        public Builder tag(String val) {
            tag = val;
            return this;
        }

        public PrettyFormatStrategy build() {
            return new PrettyFormatStrategy(this);
        }
    }
}
