package com.galvilor.core.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared worker pool.
 */
public class FixedThreadPool {

    private static final FixedThreadPool instance = new FixedThreadPool();
    private final ExecutorService executor = Executors.newFixedThreadPool(8, r -> {
        Thread t = new Thread(r, "galvilor-worker");
        t.setDaemon(true);
        return t;
    });

    public static FixedThreadPool getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
