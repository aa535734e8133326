// Stand-in for the Orhanobut Logger library (com.orhanobut.logger), which no registry here serves.
package com.orhanobut.logger;

/** Shapes a message and hands it to a LogStrategy. */
public interface FormatStrategy {
    void log(int priority, String tag, String message);
}
