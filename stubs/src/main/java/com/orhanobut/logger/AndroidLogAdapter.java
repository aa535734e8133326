// Stand-in for the Orhanobut Logger library (com.orhanobut.logger), which no registry here serves.
package com.orhanobut.logger;

/** Prints every priority to logcat, through its format strategy. */
public class AndroidLogAdapter implements LogAdapter {

    private final FormatStrategy formatStrategy;

    public AndroidLogAdapter() {
        this(PrettyFormatStrategy.newBuilder().build());
    }

    public AndroidLogAdapter(FormatStrategy formatStrategy) {
        this.formatStrategy = formatStrategy;
    }

    @Override
    public boolean isLoggable(int priority, String tag) {
        return true;
    }

    @Override
    public void log(int priority, String tag, String message) {
        formatStrategy.log(priority, tag, message);
    }
}
