package app.webrtc.channel;

/**
 * What a {@link PeerChannel} reports to; PeerChannel calls it as a {@link PeerSession}.
 */
public interface PeerListener {
}
