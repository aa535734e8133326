package com.galvilor.core.logger;

import android.content.Context;
import android.util.Log;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.CsvFormatStrategy;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

public class LoggerUtil {

    private static volatile boolean debug;

    private boolean enabled;
    private int level;

    public LoggerUtil(boolean enabled, int level) {
        this.enabled = enabled;
        this.level = level;
    }

    /**
     * This only adds an adapter that rejects every priority. Adapters added earlier stay
     * registered.
     */
    public static void closeLogger() {
        debug = false;
        Logger.addLogAdapter(new AndroidLogAdapter(){
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;
            }
        });
    }

    public void init(Context context) {
        debug = enabled && level <= Log.DEBUG;
        if (enabled) {
            FormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                    .showThreadInfo(true)  // Whether to show thread info or not
                    .methodCount(5)         // How many method lines to show
                    .methodOffset(5)        // Hides internal method calls up to offset
                    .logStrategy(new LogcatStrategy(level))        // Changes the log strategy to print out
                    .tag("GALVILOR")   // Global tag for every log
                    .build();

            Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy));
        } else {
            // When disabled, an adapter is still added, but it accepts no priority.
            Logger.addLogAdapter(new AndroidLogAdapter(){
                @Override
                public boolean isLoggable(int priority, String tag) {
                    return false;
                }
            });
        }
    }

    /**
     * True when init ran with logging enabled at a level that lets DEBUG messages through, so
     * callers can skip building debug messages otherwise.
     */
    public static boolean isDebug() {
        return debug;
    }

    /**
     * Adds CSV disk logging alongside any adapters already added. It does not replace them.
     */
    public void stdLog2File() {
        CsvFormatStrategy formatStrategy = CsvFormatStrategy.newBuilder().tag("GALVILOR LOGGER").build();
        Logger.addLogAdapter(new DiskLogAdapter(formatStrategy));
    }
}
