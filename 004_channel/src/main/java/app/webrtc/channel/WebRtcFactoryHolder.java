/*
 * Lazily builds a single holder, and with it a single PeerConnectionFactory from the default
 * builder, then returns that holder to every caller.
 */
package app.webrtc.channel;

import org.webrtc.PeerConnectionFactory;

/**
 * The one PeerConnectionFactory that every PeerChannel uses, made on first use.
 */
public class WebRtcFactoryHolder {

    /**
     * volatile makes the double-checked lock publish a fully built holder to threads that skip the
     * synchronized block.
     */
    private static volatile WebRtcFactoryHolder instance;
    private final PeerConnectionFactory factory;

    private WebRtcFactoryHolder() {
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    }

    public static WebRtcFactoryHolder getInstance() {
        if (instance == null) {
            synchronized (WebRtcFactoryHolder.class) {
                if (instance == null) {
                    instance = new WebRtcFactoryHolder();
                }
            }
        }
        return instance;
    }

    public PeerConnectionFactory getFactory() {
        return factory;
    }
}
