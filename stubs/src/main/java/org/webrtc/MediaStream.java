// Stand-in for Google WebRTC's org.webrtc API, which ships as an Android AAR with native code;
// this copy works over loopback TCP and carries no media, so no stream is ever reported.
package org.webrtc;

public class MediaStream {
}
