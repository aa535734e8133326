// Stand-in for Google WebRTC's org.webrtc API, which ships as an Android AAR with native code;
// this copy works over loopback TCP.
package org.webrtc;

/** Receives the outcome of creating or applying a session description, on the signaling thread. */
public interface SdpObserver {

    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
