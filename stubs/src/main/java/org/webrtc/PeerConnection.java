// Stand-in for Google WebRTC's org.webrtc API, which ships as an Android AAR with native code;
// this copy works over loopback TCP: the offerer listens on 127.0.0.1 and the answerer dials it.
package org.webrtc;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * One peer of a data-only session. The answerer dials the port named in the offerer's candidate
 * and names the offer's and the answer's session ids; the offerer joins only if both match what
 * it was given. Every observer call runs on this connection's own signaling thread.
 */
public class PeerConnection {

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        default void onAddStream(MediaStream stream) {
        }
        default void onRemoveStream(MediaStream stream) {
        }
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        public final List<String> urls;

        private IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;

            private Builder(String uri) {
                this.uri = uri;
            }

            public IceServer createIceServer() {
                return new IceServer(Collections.singletonList(uri));
            }
        }
    }

    /** ICE servers are kept but never used: peers only meet on 127.0.0.1. */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final int ANSWER_WAIT_MS = 30000;
    private static final SecureRandom random = new SecureRandom();

    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> daemon("webrtc-signaling", r));
    private final List<String> labels = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private int remotePort;
    private ServerSocket serverSocket;
    private Socket socket;
    private volatile DataOutputStream out;
    private DataChannel channel;
    private boolean dialing;
    private boolean hungUp;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /** Only the first channel is carried; the labels travel in the offer. */
    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel dc = new DataChannel(this, label);
        labels.add(label);
        if (closed) {
            dc.markClosed();
        } else if (channel == null) {
            channel = dc;
        }
        return dc;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.OFFER);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.ANSWER);
    }

    /**
     * Unlike WebRTC, neither this nor setRemoteDescription reports a signaling state change. This
     * stub never calls onSignalingChange, onRenegotiationNeeded, onIceConnectionReceivingChange or
     * onIceCandidatesRemoved.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error;
        synchronized (this) {
            error = check(sdp);
            if (error == null) {
                localDescription = sdp;
                notifyAll();
            }
        }
        report(sdpObserver, error);
        if (error == null) {
            post(() -> gather(sdp));
        }
        maybeDial();
    }

    /** Candidate lines inside the description count as if added with addIceCandidate. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error;
        synchronized (this) {
            error = check(sdp);
            if (error == null) {
                remoteDescription = sdp;
                for (String candidate : values(sdp, "a=candidate:")) {
                    addCandidate("candidate:" + candidate);
                }
                notifyAll();
            }
        }
        report(sdpObserver, error);
        maybeDial();
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /** Unlike real WebRTC, a candidate is also kept when it comes before the remote description. */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (closed || candidate == null || candidate.sdp == null || !addCandidate(candidate.sdp)) return false;
        }
        maybeDial();
        return true;
    }

    public void close() {
        DataChannel dc;
        synchronized (this) {
            if (closed) return;
            closed = true;
            closeQuietly(serverSocket);
            closeQuietly(socket);
            dc = channel;
            notifyAll();
        }
        if (dc != null && dc.markClosed()) {
            post(dc::notifyStateChange);
        }
        post(() -> observer.onIceConnectionChange(IceConnectionState.CLOSED));
    }

    public void dispose() {
        close();
        signalingThread.shutdown();
    }

    void post(Runnable task) {
        try {
            signalingThread.execute(task);
        } catch (RejectedExecutionException e) {
            // Disposed: nobody listens any more.
        }
    }

    boolean sendFrame(boolean binary, byte[] bytes) {
        DataOutputStream o = out;
        if (o == null) return false;
        // Each message travels as one frame: a flag byte (1 for binary, 0 for text), a four-byte
        // big-endian length, then the payload. The ordered and maxRetransmits options of
        // DataChannel.Init are not applied.
        ByteBuffer frame = ByteBuffer.allocate(5 + bytes.length);
        frame.put((byte) (binary ? 1 : 0)).putInt(bytes.length).put(bytes);
        try {
            synchronized (o) {
                o.write(frame.array());
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The data channel was closed locally: drop the transport without reporting a failure. */
    synchronized void hangUp() {
        // Unlike WebRTC, where closing a data channel leaves the peer connection up, this drops
        // the whole transport. Setting hungUp stops fail from then reporting an ICE failure.
        hungUp = true;
        closeQuietly(serverSocket);
        closeQuietly(socket);
    }

    private String check(SessionDescription sdp) {
        return closed ? "PeerConnection is closed" : sessionId(sdp) == null ? "Invalid SDP" : null;
    }

    private void report(SdpObserver sdpObserver, String error) {
        post(() -> {
            if (error == null) {
                sdpObserver.onSetSuccess();
            } else {
                sdpObserver.onSetFailure(error);
            }
        });
    }

    private void create(SdpObserver sdpObserver, SessionDescription.Type type) {
        post(() -> {
            String error = null;
            String sdp = null;
            synchronized (this) {
                boolean offer = type == SessionDescription.Type.OFFER;
                if (closed) {
                    error = "PeerConnection is closed";
                } else if (!offer && (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER)) {
                    error = "No remote offer to answer";
                } else if (offer && serverSocket == null) {
                    // Unlike WebRTC, creating an offer opens a listening TCP socket on loopback,
                    // and later offers reuse it. A real offer only describes the session.
                    try {
                        ServerSocket server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
                        serverSocket = server;
                        daemon("webrtc-accept", () -> acceptLoop(server)).start();
                    } catch (IOException e) {
                        error = "Cannot listen: " + e.getMessage();
                    }
                }
                if (error == null) {
                    sdp = buildSdp(offer);
                }
            }
            if (error == null) {
                sdpObserver.onCreateSuccess(new SessionDescription(type, sdp));
            } else {
                sdpObserver.onCreateFailure(error);
            }
        });
    }

    /** Runs on the signaling thread: emits this side's one host candidate. */
    private void gather(SessionDescription sdp) {
        String line;
        synchronized (this) {
            if (closed) return;
            // Only the offerer listens, so only its candidate carries a usable port. The
            // answerer's is an active TCP candidate on the conventional port 9, which addCandidate
            // skips. Real gathering yields more candidates, and of more kinds.
            line = serverSocket != null && sdp.type == SessionDescription.Type.OFFER
                    ? "candidate:1 1 tcp 2122260223 127.0.0.1 " + serverSocket.getLocalPort() + " typ host"
                    : "candidate:1 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active";
            if (localDescription == sdp) {
                String eol = sdp.description.contains("\r\n") ? "\r\n" : "\n";
                String text = sdp.description.endsWith("\n") ? sdp.description : sdp.description + eol;
                localDescription = new SessionDescription(sdp.type, text + "a=" + line + eol);
            }
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceCandidate(new IceCandidate("data", 0, line));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /** Holds the lock. Remembers the first passive port, which only the answerer dials. */
    private boolean addCandidate(String line) {
        String[] f = line.trim().split("\\s+");
        if (f.length < 8 || !f[0].startsWith("candidate:") || !"typ".equals(f[6])) return false;
        try {
            int port = Integer.parseInt(f[5]);
            if (port > 0 && remotePort == 0 && !line.contains("tcptype active")) {
                remotePort = port;
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Dials once the answerer holds the remote offer, its own answer and a port to dial. */
    private void maybeDial() {
        int port;
        String hello;
        synchronized (this) {
            if (closed || dialing || remotePort == 0 || remoteDescription == null || localDescription == null
                    || localDescription.type != SessionDescription.Type.ANSWER) {
                return;
            }
            dialing = true;
            port = remotePort;
            hello = "join " + sessionId(remoteDescription) + " " + sessionId(localDescription);
        }
        post(() -> observer.onIceConnectionChange(IceConnectionState.CHECKING));
        daemon("webrtc-dial", () -> dial(port, hello)).start();
    }

    private void dial(int port, String hello) {
        Socket s = null;
        try {
            s = new Socket(InetAddress.getLoopbackAddress(), port);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream o = new DataOutputStream(s.getOutputStream());
            // A hello naming the offer's and the answer's session ids, answered by "ok", stands in
            // for the ICE connectivity checks and the DTLS handshake.
            o.writeUTF(hello);
            if ("ok".equals(in.readUTF()) && join(s, in, o, false)) return;
        } catch (IOException e) {
            // Refused or dropped: the check failed.
        }
        closeQuietly(s);
        fail(null, IceConnectionState.FAILED);
    }

    /** Offerer side: joins only an answerer naming our offer and the answer we were given. */
    private void acceptLoop(ServerSocket server) {
        while (true) {
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                return;
            }
            try {
                s.setSoTimeout(ANSWER_WAIT_MS);
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                String[] hello = in.readUTF().split(" ");
                SessionDescription offer;
                SessionDescription answer;
                synchronized (this) {
                    long end = System.currentTimeMillis() + ANSWER_WAIT_MS;
                    long left;
                    while (!closed && (localDescription == null || remoteDescription == null)
                            && (left = end - System.currentTimeMillis()) > 0) {
                        wait(left);
                    }
                    offer = localDescription;
                    answer = remoteDescription;
                }
                if (hello.length == 3 && "join".equals(hello[0]) && hello[1].equals(sessionId(offer))
                        && answer != null && answer.type == SessionDescription.Type.ANSWER && hello[2].equals(sessionId(answer))
                        && join(s, in, new DataOutputStream(s.getOutputStream()), true)) {
                    return;
                }
            } catch (IOException | InterruptedException | RuntimeException e) {
                // Dropped below.
            }
            closeQuietly(s);
        }
    }

    private boolean join(Socket s, DataInputStream in, DataOutputStream o, boolean offerer) throws IOException {
        DataChannel dc;
        synchronized (this) {
            if (closed || hungUp || socket != null) return false;
            if (offerer) {
                o.writeUTF("ok");
                closeQuietly(serverSocket);
            } else {
                List<String> offered = values(remoteDescription, "a=dc-label:");
                // The offer's first a=dc-label line announces the channel, rather than WebRTC's
                // in-band open message. The answerer learns of it only from the SDP, and a channel
                // the answerer created itself is not carried.
                channel = offered.isEmpty() ? null : new DataChannel(this, offered.get(0));
            }
            s.setTcpNoDelay(true);
            s.setSoTimeout(0);
            socket = s;
            out = o;
            dc = channel;
        }
        post(() -> {
            if (offerer) {
                observer.onIceConnectionChange(IceConnectionState.CHECKING);
            }
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            if (dc != null) {
                if (!offerer) {
                    observer.onDataChannel(dc);
                }
                dc.open();
            }
        });
        daemon("webrtc-reader", () -> readLoop(s, in, dc)).start();
        return true;
    }

    private void readLoop(Socket s, DataInputStream in, DataChannel dc) {
        try {
            while (true) {
                boolean binary = in.readBoolean();
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                if (dc != null) {
                    post(() -> dc.deliver(new DataChannel.Buffer(ByteBuffer.wrap(bytes), binary)));
                }
            }
        } catch (IOException | RuntimeException e) {
            closeQuietly(s);
        }
        // Both states are posted back to back, whereas real ICE may sit in DISCONNECTED and
        // recover.
        fail(dc, IceConnectionState.DISCONNECTED, IceConnectionState.FAILED);
    }

    /** The transport ended without a local close: the channel closes, then ICE reports the states. */
    private void fail(DataChannel dc, IceConnectionState... states) {
        synchronized (this) {
            if (closed || hungUp) return;
        }
        post(() -> {
            if (dc != null && dc.markClosed()) {
                dc.notifyStateChange();
            }
            for (IceConnectionState state : states) {
                observer.onIceConnectionChange(state);
            }
        });
    }

    /** Holds the lock. Only the offer lists the data channel labels. */
    private String buildSdp(boolean offer) {
        // This is a minimal SDP with no ICE credentials or fingerprint. a=dc-label is this stub's
        // own line, not a WebRTC attribute, so descriptions made by the real library carry no
        // channel label here.
        StringBuilder sdp = new StringBuilder("v=0\r\n")
                .append("o=- ").append(random.nextLong() & Long.MAX_VALUE).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\nt=0 0\r\na=group:BUNDLE data\r\n")
                .append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\n");
        for (String label : offer ? labels : Collections.<String>emptyList()) {
            sdp.append("a=dc-label:").append(label).append("\r\n");
        }
        return sdp.toString();
    }

    /** The session id is the second field of the o= line. */
    private static String sessionId(SessionDescription sdp) {
        List<String> origin = values(sdp, "o=");
        String[] f = origin.isEmpty() || sdp.type == null ? new String[0] : origin.get(0).split(" ");
        return f.length > 1 ? f[1] : null;
    }

    /** The rest of each line starting with the prefix. */
    private static List<String> values(SessionDescription sdp, String prefix) {
        List<String> result = new ArrayList<>();
        for (String line : sdp == null || sdp.description == null ? new String[0] : sdp.description.split("\r?\n")) {
            if (line.startsWith(prefix)) {
                result.add(line.substring(prefix.length()));
            }
        }
        return result;
    }

    private static Thread daemon(String name, Runnable task) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        return t;
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // Already closed.
        }
    }
}
