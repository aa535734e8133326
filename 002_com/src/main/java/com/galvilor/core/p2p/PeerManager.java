package com.galvilor.core.p2p;

import java.util.HashMap;
import java.util.Map;

/**
 * The peers of a scheduler, kept as PeerChannelMap keeps them, with the speed figures that the
 * HLS scheduler reports.
 */
public class PeerManager extends PeerChannelMap {

    public static final int P2P_UPLOADED = 0;
    public static final int P2P_DOWNLOADED = 1;

    /**
     * This class only ever swaps in a whole new map. volatile makes the new map visible to readers
     * at once.
     */
    private volatile Map<String, Integer> dcStatusMap = new HashMap<>();

    /**
     * Takes a snapshot of each peer's measured download speed for getDcStatusMap.
     */
    public void updateAllDcStatus() {
        // Built separately and then assigned, so readers never see a half-filled map.
        Map<String, Integer> status = new HashMap<>();
        for (DataChannel channel : getChannels()) {
            // Two channels with the same remotePeerId keep the weight of the later one.
            status.put(channel.remotePeerId, channel.getWeight());
        }
        dcStatusMap = status;
    }

    /**
     * Peer id to its download speed in bytes per ms, as of the last updateAllDcStatus.
     */
    public Map<String, Integer> getDcStatusMap() {
        return dcStatusMap;
    }

    /**
     * Summed over the peers, in bytes per ms. A channel measures only what it downloads, so the
     * upload speed is 0.
     */
    public long getSpeed(int kind) {
        // Any kind other than P2P_DOWNLOADED, including P2P_UPLOADED, gives 0.
        long speed = 0;
        if (kind == P2P_DOWNLOADED) {
            for (DataChannel channel : getChannels()) {
                speed += channel.getWeight();
            }
        }
        return speed;
    }

    public long getTotalSpeed() {
        // This equals getSpeed(P2P_DOWNLOADED), because the upload part is always 0.
        return getSpeed(P2P_UPLOADED) + getSpeed(P2P_DOWNLOADED);
    }
}
