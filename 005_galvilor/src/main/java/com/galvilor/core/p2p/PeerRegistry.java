/*
 * Holds the connected data channels in a concurrent map keyed by remote peer id and answers count,
 * lookup and availability queries for the scheduler. List results are fresh copies, so callers can
 * iterate them and send messages while channels are added or removed.
 */
package com.galvilor.core.p2p;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PeerRegistry {

    /**
     * ConcurrentHashMap rejects null keys and values, so a channel with a null remote id cannot be
     * added.
     */
    private Map<String, DataChannel> channels;

    public PeerRegistry() {
        channels = new ConcurrentHashMap<>();
    }

    public int getPeerCount() { return channels.size(); }

    public void clear() { channels.clear(); }

    public List<DataChannel> getChannels() {
        return new ArrayList<>(channels.values());
    }

    public void addChannel(String remotePeerId, DataChannel channel) {
        channels.put(remotePeerId, channel);
    }

    public ArrayList<String> getPeerIds() {
        return new ArrayList<>(channels.keySet());
    }

    public void removeChannel(String peerId) {
        channels.remove(peerId);
    }

    public ArrayList<DataChannel> getSortedAvailableChannels() {
        ArrayList<DataChannel> availableChannels = getAvailableChannels();
        // Ordering comes from DataChannel's own compareTo.
        Collections.sort(availableChannels); // ascending order
        return availableChannels;
    }

    public DataChannel getChannel(String peerId) {
        return channels.get(peerId);
    }

    public ArrayList<DataChannel> getAvailableChannels() {
        ArrayList<DataChannel> availableChannels = new ArrayList<>(30);
        for (DataChannel channel : channels.values()) {
            if (channel.isAvailable()) {
                availableChannels.add(channel);
            }
        }
        return availableChannels;
    }

    public boolean hasAvailableChannel() {
        // Returns at the first available channel, and an empty map gives false without iterating.
        if (channels.isEmpty()) return false;
        for (DataChannel channel : channels.values()) {
            if (channel.isAvailable()) {
                return true;
            }
        }
        return false;
    }
}
