/*
 * Concurrent table of data channels keyed by remote peer id, backed by a ConcurrentHashMap. The
 * list getters return fresh copies, so callers may add or remove entries while looping over a
 * result.
 */
package com.galvilor.core.p2p;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PeerChannelMap {

    private Map<String, DataChannel> channels;

    public PeerChannelMap() {
        this.channels = new ConcurrentHashMap<>();
    }

    public int peerCount() {
        return channels.size();
    }

    public void clear() {
        channels.clear();
    }

    public List<DataChannel> getChannels() {
        // A copy, so closeAllPeers and the idle check can iterate it while channels are being
        // removed.
        return new ArrayList<>(channels.values());
    }

    public void addChannel(String remotePeerId, DataChannel channel) {
        channels.put(remotePeerId, channel);
    }

    public ArrayList<String> getPeerIds() {
        return new ArrayList<>(channels.keySet());
    }

    public void removeChannel(String remotePeerId) {
        channels.remove(remotePeerId);
    }

    public DataChannel getChannel(String remotePeerId) {
        return channels.get(remotePeerId);
    }

    /**
     * Collects every channel whose isAvailable() is true at call time; an empty map gives an empty
     * list.
     */
    public ArrayList<DataChannel> getAvailableChannels() {
        ArrayList<DataChannel> availablePeers = new ArrayList<>(30);
        for (DataChannel channel : channels.values()) {
            if (channel.isAvailable()) {
                availablePeers.add(channel);
            }
        }
        return availablePeers;
    }

    public boolean hasAvailableChannel() {
        // An empty map means no available channel; otherwise the first available channel ends the
        // scan.
        if (channels.isEmpty()) return false;

        for (DataChannel channel : channels.values()) {
            if (channel.isAvailable()) {
                return true;
            }
        }
        return false;
    }


}
