// Stand-in for Preconditions of AndroidVideoCache (com.danikula.videocache), renamed; no registry serves it.
package com.galvilor.core.utils;

public class Preconditions {

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
