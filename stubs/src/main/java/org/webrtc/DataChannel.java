// Stand-in for Google WebRTC's org.webrtc API, which ships as an Android AAR with native code;
// this copy works over loopback TCP: the channel's messages are frames on its connection's socket.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

    public static class Init {
        public boolean ordered = true;
        public int maxRetransmits = -1;
        public boolean negotiated;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final PeerConnection connection;
    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(PeerConnection connection, String label) {
        this.connection = connection;
        this.label = label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    /** Frames are written straight to the socket, so nothing is ever left queued. */
    public long bufferedAmount() {
        return 0;
    }

    /** Sends the buffer's remaining bytes as one message. Returns false unless the channel is open. */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN || buffer == null || buffer.data == null) return false;
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return connection.sendFrame(buffer.binary, bytes);
    }

    /** Closes the channel and its socket, so the remote side sees the connection end. */
    public void close() {
        // Unlike WebRTC, where closing a channel leaves the peer connection up, this ends the
        // whole connection's transport.
        if (markClosed()) {
            connection.post(this::notifyStateChange);
            connection.hangUp();
        }
    }

    public void dispose() {
        close();
    }

    /** Runs on the signaling thread once the connection has joined. */
    void open() {
        synchronized (this) {
            if (state != State.CONNECTING) return;
            state = State.OPEN;
        }
        notifyStateChange();
    }

    /** Returns false if the channel was already closed. */
    synchronized boolean markClosed() {
        if (state == State.CLOSED) return false;
        state = State.CLOSED;
        return true;
    }

    /** Runs on the signaling thread. */
    void deliver(Buffer buffer) {
        Observer o = observer;
        if (state == State.OPEN && o != null) {
            o.onMessage(buffer);
        }
    }

    /** Runs on the signaling thread. */
    void notifyStateChange() {
        Observer o = observer;
        if (o != null) {
            o.onStateChange();
        }
    }
}
