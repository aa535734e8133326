package app.sn.scheduler;

import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.segment.SegmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The peers of the current SnScheduler, found in the map its BaseScheduler keeps, and the
 * observer that cleans the scheduler's records when its cache drops a segment.
 */
class PeerManager implements SegmentManager.Observer {

    /**
     * The most recently made scheduler; the static lookups answer from its peers.
     */
    private static volatile SnScheduler current;

    private final SnScheduler scheduler;

    PeerManager(SnScheduler scheduler) {
        this.scheduler = scheduler;
        // Each new scheduler replaces the previous one for the static lookups, even while the
        // older one is still running.
        current = scheduler;
    }

    /**
     * Connected peers that are neither downloading nor choked.
     */
    static ArrayList<DataChannel> getAvailablePeers() {
        // Read the volatile field once, so the null check and the lookup use the same scheduler.
        SnScheduler s = current;
        return s == null ? new ArrayList<DataChannel>() : s.peers.getAvailableChannels();
    }

    static List<DataChannel> getAllPeers() {
        SnScheduler s = current;
        return s == null ? new ArrayList<DataChannel>() : s.peers.getChannels();
    }

    static DataChannel getPeer(String peerId) {
        SnScheduler s = current;
        return s == null ? null : s.peers.getChannel(peerId);
    }

    /**
     * Live streams keep segments in memory only, so a segment leaving memory is gone.
     */
    @Override
    public void onMemorySegmentRemoved(long sn) {
        // Only live streams forget a segment here; a VOD segment is forgotten only when it leaves
        // the disk.
        if (scheduler.live) {
            forget(sn);
        }
    }

    /**
     * A VOD segment leaving the disk cache is gone: peers are told, and prefetching pauses near
     * it.
     */
    @Override
    public void onDiskSegmentRemoved(long sn) {
        if (scheduler.live) {
            return;
        }
        scheduler.lastCheckSN = sn;
        forget(sn);
        // Only connected peers get the LOST message; the others are skipped.
        for (DataChannel peer : scheduler.peers.getChannels()) {
            if (peer.connected) {
                peer.sendMsgLost(sn);
            }
        }
    }

    private void forget(long sn) {
        // All three are keyed by sn. Removing an sn that is absent changes nothing.
        scheduler.receivedSNs.remove(sn);
        scheduler.snToSegId.remove(sn);
        scheduler.snPeerCounts.remove(sn);
    }
}
