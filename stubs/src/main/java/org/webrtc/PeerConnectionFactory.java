// Stand-in for Google WebRTC's org.webrtc API, which ships as an Android AAR with native code;
// this copy works over loopback TCP and needs no native library.
package org.webrtc;

/**
 * Unlike real WebRTC, needs no prior initialize() call.
 */
public class PeerConnectionFactory {

    public static class Builder {

        private Builder() {
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    private PeerConnectionFactory() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /** ICE servers in the configuration are ignored: peers only ever meet on 127.0.0.1. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }
}
