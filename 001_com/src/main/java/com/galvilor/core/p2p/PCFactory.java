package com.galvilor.core.p2p;

import org.webrtc.PeerConnectionFactory;

/**
 * Holds the one PeerConnectionFactory that every peer channel uses. It is made on first use.
 * With Google WebRTC, PeerConnectionFactory.initialize must have run before that.
 */
public class PCFactory {

    /**
     * Volatile, so a thread that sees the field set also sees the fully built factory in it.
     */
    private static volatile PCFactory instance;

    private final PeerConnectionFactory factory;

    private PCFactory() {
        // If this throws, instance stays null and the next getInstance tries again.
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    }

    public static PCFactory getInstance() {
        if (instance == null) {
            synchronized (PCFactory.class) {
                if (instance == null) {
                    instance = new PCFactory();
                }
            }
        }
        return instance;
    }

    public PeerConnectionFactory getFactory() {
        return factory;
    }
}
