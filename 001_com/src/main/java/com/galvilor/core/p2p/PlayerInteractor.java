package com.galvilor.core.p2p;

/**
 * Implemented by the host app's player.
 */
public interface PlayerInteractor {

    /**
     * How far the player has buffered ahead, in ms.
     */
    long onBufferedDuration();
}
