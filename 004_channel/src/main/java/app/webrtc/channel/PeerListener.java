package app.webrtc.channel;

/**
 * What a {@link PeerChannel} reports to; PeerChannel calls it as a {@link DataChannel2}.
 */
public interface PeerListener {
}
