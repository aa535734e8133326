package com.galvilor.core.p2p;

import org.webrtc.PeerConnection;

/**
 * SDK settings, made with {@link Builder}.
 */
public class P2pConfig {

    private final String wsSignalerAddr;
    private final boolean signalCompressed;
    private final PeerConnection.RTCConfiguration webRTCConfig;

    private P2pConfig(Builder builder) {
        wsSignalerAddr = builder.wsSignalerAddr;
        signalCompressed = builder.signalCompressed;
        webRTCConfig = builder.webRTCConfig;
    }

    /**
     * Signaling WebSocket address, without query.
     */
    public String getWsSignalerAddr() {
        return wsSignalerAddr;
    }

    public boolean isSignalCompressed() {
        return signalCompressed;
    }

    /**
     * Null means the built-in STUN list.
     */
    public PeerConnection.RTCConfiguration getWebRTCConfig() {
        return webRTCConfig;
    }

    public static class Builder {
        private String wsSignalerAddr;
        private boolean signalCompressed;
        private PeerConnection.RTCConfiguration webRTCConfig;

        public Builder wsSignalerAddr(String wsSignalerAddr) {
            this.wsSignalerAddr = wsSignalerAddr;
            return this;
        }

        public Builder signalCompressed(boolean signalCompressed) {
            this.signalCompressed = signalCompressed;
            return this;
        }

        public Builder webRTCConfig(PeerConnection.RTCConfiguration webRTCConfig) {
            this.webRTCConfig = webRTCConfig;
            return this;
        }

        public P2pConfig build() {
            return new P2pConfig(this);
        }
    }
}
