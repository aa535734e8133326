// Stand-in for the Orhanobut Logger library (com.orhanobut.logger), which no registry here serves.
package com.orhanobut.logger;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Formats a message with its arguments and hands it to every adapter that accepts its priority. */
public final class Logger {

    private static final List<LogAdapter> adapters = new CopyOnWriteArrayList<>();

    private Logger() {
    }

    public static void addLogAdapter(LogAdapter adapter) {
        adapters.add(adapter);
    }

    public static void d(String message, Object... args) {
        log(Log.DEBUG, message, args);
    }

    /** Logs the object's string form at debug level, unformatted. */
    public static void d(Object object) {
        // Arrays give type and hash here; the library prints their elements.
        log(Log.DEBUG, String.valueOf(object));
    }

    public static void i(String message, Object... args) {
        log(Log.INFO, message, args);
    }

    public static void w(String message, Object... args) {
        log(Log.WARN, message, args);
    }

    public static void e(String message, Object... args) {
        log(Log.ERROR, message, args);
    }

    public static void wtf(String message, Object... args) {
        log(Log.ASSERT, message, args);
    }

    private static void log(int priority, String message, Object... args) {
        String text = message == null ? "null" : args == null || args.length == 0 ? message : String.format(message, args);
        for (LogAdapter adapter : adapters) {
            if (adapter.isLoggable(priority, null)) {
                adapter.log(priority, null, text);
            }
        }
    }
}
