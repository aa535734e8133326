package com.galvilor.core.abs;

import com.galvilor.core.p2p.KeyedListMap;

/**
 * The peers asked for each segment id and not answered yet, shared by the id schedulers.
 */
class PeerRequestRegistry {

    /**
     * Static, so a single map is shared by every scheduler in the process.
     */
    private static final KeyedListMap<String> requests = new KeyedListMap<>();

    private PeerRequestRegistry() {
    }

    static void addRequest(String segId, String peerId) {
        requests.addValue(segId, peerId);
    }

    static void removeRequest(String segId) {
        // Drops every peer for the id, unlike removeRequestPeer, which drops only one.
        requests.removeKey(segId);
    }

    static int getRequestCount(String segId) {
        return requests.countValues(segId);
    }

    static void removeRequestPeer(String segId, String peerId) {
        requests.removeValue(segId, peerId);
    }

    static boolean hasRequest(String segId) {
        return requests.containsKey(segId);
    }
}
