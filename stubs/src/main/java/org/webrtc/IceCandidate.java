// Stand-in for Google WebRTC's org.webrtc API, which ships as an Android AAR with native code;
// this copy works over loopback TCP, so a candidate names a TCP port on 127.0.0.1.
package org.webrtc;

public class IceCandidate {

    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
