// Stand-in for Google WebRTC's org.webrtc API, which ships as an Android AAR with native code;
// this copy works over loopback TCP. Constraints are accepted and ignored.
package org.webrtc;

public class MediaConstraints {
}
