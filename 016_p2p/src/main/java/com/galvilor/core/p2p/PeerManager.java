package com.galvilor.core.p2p;

import java.util.ArrayList;

/**
 * The scheduler's peers by id: 001's PeerChannelMap under the names 016 calls.
 */
class PeerManager extends PeerChannelMap {

    int size() {
        return peerCount();
    }

    boolean hasIdlePeers() {
        return hasAvailableChannel();
    }

    void addPeer(String peerId, DataChannel dc) {
        addChannel(peerId, dc);
    }

    void removePeer(String peerId) {
        removeChannel(peerId);
    }

    DataChannel getPeer(String peerId) {
        return getChannel(peerId);
    }

    /**
     * The peer ids.
     */
    ArrayList<String> getPeers() {
        return getPeerIds();
    }

    ArrayList<DataChannel> getAllDataChannels() {
        return new ArrayList<>(getChannels());
    }

    /**
     * Only the channels available for a request.
     */
    ArrayList<DataChannel> getDataChannelList() {
        return getAvailableChannels();
    }
}
