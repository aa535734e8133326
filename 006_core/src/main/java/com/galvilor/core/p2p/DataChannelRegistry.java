/*
 * Keeps the current DataChannel for each peer id in a concurrent map and hands out snapshots of
 * it. The snapshots are copies of all channels or ids, or filtered lists of channels that report
 * themselves available or available urgently, with one sorted urgent list. Every list is newly
 * built, so a caller can iterate it while peers are added or removed.
 */
package com.galvilor.core.p2p;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * DataChannel引用管理
 */
public class DataChannelRegistry {
    /**
     * A ConcurrentHashMap, so a null peer id passed to addChannel or removeChannel throws
     * NullPointerException. getChannel checks for null first and returns null instead.
     */
    private Map<String, DataChannel> channels;


    public DataChannelRegistry() {
        this.channels = new ConcurrentHashMap<>();
    }

    public int size() {
        return channels.size();
    }

    public void clear(){
        channels.clear();
    }

    public List<DataChannel> getAllChannels() {return new ArrayList<>(channels.values());}

    /**
     * Same as {@link #getAllChannels()}, under the name the schedulers use.
     */
    public List<DataChannel> getPeers() {
        return getAllChannels();
    }

    /**
     * Same as {@link #size()}, under the name the schedulers use.
     */
    public int getPeerCount() {
        return size();
    }

    /**
     * A null channel is ignored rather than stored, and an existing entry for the same peer id is
     * replaced.
     */
    public void addChannel(String peerId, DataChannel channel) {
        if (channel == null) {
            return;
        }
        channels.put(peerId, channel);
    }

    public ArrayList<String> getPeerIds() {
        return new ArrayList<>(channels.keySet());
    }

    public void removeChannel(String peerId) {
        channels.remove(peerId);
    }

    /**
     * Holds only the channels that are available urgently, ordered by DataChannel's own compareTo.
     * The list is empty if none qualify.
     */
    public ArrayList<DataChannel> getSortedChannels() {
        ArrayList<DataChannel> values = getUrgentChannels();
        Collections.sort(values);
        return values;
    }

    public DataChannel getChannel(String peerId){
        if (peerId == null) {
            return null;
        }
        return channels.get(peerId);
    }

    public ArrayList<DataChannel> getAvailableChannels() {
        ArrayList<DataChannel> values = new ArrayList<>(30);
        for (DataChannel v : channels.values()) {
            if (v.isAvailable()) {
                values.add(v);
            }
        }

        return values;
    }

    public ArrayList<DataChannel> getUrgentChannels() {
        ArrayList<DataChannel> values = new ArrayList<>(30);
        for (DataChannel v : channels.values()) {
            if (v.isAvailableUrgently()) {
                values.add(v);
            }
        }
        return values;
    }

    public boolean hasUrgentChannel() {
        // Returns false at once for an empty registry.
        if (channels.isEmpty()) return false;

        // Stops at the first urgent channel, so the log line is written only for channels checked
        // before it. A false result therefore logs every peer with its downloading flag.
        for (DataChannel v : channels.values()) {
            if (v.isAvailableUrgently()) {
                return true;
            }
            Logger.i(new StringBuilder("peer ").append(v.remotePeerId).append(" downloading ").append(v.isDownloading()).toString());
        }
        return false;
    }

}
