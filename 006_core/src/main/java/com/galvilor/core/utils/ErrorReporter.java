package com.galvilor.core.utils;

import com.orhanobut.logger.Logger;

/**
 * Receives internal errors; for now it writes them to the log.
 */
public class ErrorReporter {

    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static final ErrorReporter instance = new ErrorReporter();

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void report(EngineException e) {
        // Only logged; nothing is rethrown or sent anywhere else.
        Logger.e("engine error: " + UtilFunc.getStackTrace(e));
    }
}
