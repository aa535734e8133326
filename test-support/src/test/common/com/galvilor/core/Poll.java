package com.galvilor.core;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/** Waits up to 10 s for a condition that other threads bring about. */
public final class Poll {

    private Poll() {
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Checks once more after the deadline, so a condition met during the last sleep still
        // passes.
        assertTrue(what, condition.getAsBoolean());
    }
}
