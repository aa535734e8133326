package app.webrtc.channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A scheduler's peers by remote peer id.
 */
class PeerManager {

    /**
     * A second addPeer with the same id replaces the earlier session.
     */
    private final Map<String, PeerSession> peers = new ConcurrentHashMap<>();

    void addPeer(String peerId, PeerSession peer) {
        peers.put(peerId, peer);
    }

    /**
     * A snapshot, so callers can iterate while peers come and go.
     */
    List<PeerSession> getPeers() {
        return new ArrayList<>(peers.values());
    }
}
