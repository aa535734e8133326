package com.galvilor.core.utils;

/**
 * An internal error passed on to the app.
 */
public class EngineException extends Exception {

    public EngineException(Throwable cause) {
        super(cause);
    }

    public EngineException(String message) {
        super(message);
    }
}
