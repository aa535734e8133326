package com.galvilor.core.utils;

import com.orhanobut.logger.Logger;

/**
 * Passes the engine's internal errors on to the log.
 */
public class EventDispatcher {

    /**
     * Created when the class loads. dispatchException only logs; nothing is rethrown.
     */
    private static final EventDispatcher instance = new EventDispatcher();

    public static EventDispatcher getInstance() {
        return instance;
    }

    public void dispatchException(EngineException e) {
        Logger.e("engine exception: " + UtilFunc.getStackTrace(e));
    }
}
