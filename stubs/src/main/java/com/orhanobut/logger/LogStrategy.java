// Stand-in for the Orhanobut Logger library (com.orhanobut.logger), which no registry here serves.
package com.orhanobut.logger;

/** Writes one formatted line somewhere. */
public interface LogStrategy {
    void log(int priority, String tag, String message);
}
