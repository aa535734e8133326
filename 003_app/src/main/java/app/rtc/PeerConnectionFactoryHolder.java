/*
 * Lazily creates a single PeerConnectionFactory per process using double-checked locking and hands
 * the same one to every caller.
 */
package app.rtc;

import org.webrtc.PeerConnectionFactory;

/**
 * The one PeerConnectionFactory that every PeerChannel uses, made on first use.
 */
public class PeerConnectionFactoryHolder {

    /**
     * volatile makes the unlocked read in getInstance see a fully built holder.
     */
    private static volatile PeerConnectionFactoryHolder instance;
    private final PeerConnectionFactory factory;

    private PeerConnectionFactoryHolder() {
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    }

    public static PeerConnectionFactoryHolder getInstance() {
        // The unlocked check skips the lock once the holder exists; the second check under the
        // lock lets only one thread build the factory.
        if (instance == null) {
            synchronized (PeerConnectionFactoryHolder.class) {
                if (instance == null) {
                    instance = new PeerConnectionFactoryHolder();
                }
            }
        }
        return instance;
    }

    public PeerConnectionFactory getFactory() {
        return factory;
    }
}
