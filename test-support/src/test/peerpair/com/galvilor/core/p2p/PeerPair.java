package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.segment.Segment;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Two peers, "a" and "b", each a Scheduler with a DataChannel to the other, wired as a tracker
 * client wires them (handshake on open, addPeer on the bitfield), with their signals handed
 * across directly instead of through a signaling server.
 */
public class PeerPair {

    public final Side a;
    public final Side b;

    public PeerPair(P2pConfig config) {
        a = new Side("a", new Scheduler(config, null));
        b = new Side("b", new Scheduler(config, null));
        a.other = b;
        b.other = a;
        // b is built first because a is the initiator (true) and may signal at once.
        b.dc = new DataChannel("b", "a", false, config, b, true);
        a.dc = new DataChannel("a", "b", true, config, a, true);
    }

    /** Waits until each scheduler has the other as a peer. */
    public void awaitConnected() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Both sides must hold a peer; either side alone is not enough.
        while ((a.scheduler.getPeersNum() < 1 || b.scheduler.getPeersNum() < 1) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Checked again after the deadline, so a connection made during the last sleep still
        // passes.
        if (a.scheduler.getPeersNum() < 1 || b.scheduler.getPeersNum() < 1) {
            throw new AssertionError("peers did not connect");
        }
    }

    /** Asks the scheduler for the segment as a proxy does, and waits for its bytes. */
    public static Segment load(Scheduler scheduler, Segment segment) throws InterruptedException {
        // The request is made while holding the segment's monitor. A notify on the segment then
        // cannot slip in between the request and the wait.
        synchronized (segment) {
            scheduler.loadSegment(segment, new HashMap<>());
            long end = System.currentTimeMillis() + 10000;
            // Rechecks at least every 100 ms. After 10 s the segment comes back with a null
            // buffer, and callers must check it.
            while (segment.getBuffer() == null && System.currentTimeMillis() < end) {
                segment.wait(100);
            }
        }
        return segment;
    }

    /** One peer: its scheduler, its channel, and the channel's connection events. */
    public static class Side implements DataChannelStateListener {
        public final String id;
        public final Scheduler scheduler;
        public final List<String> events = new CopyOnWriteArrayList<>();
        volatile DataChannel dc;
        Side other;

        Side(String id, Scheduler scheduler) {
            this.id = id;
            this.scheduler = scheduler;
        }

        public DataChannel channel() {
            return dc;
        }

        @Override
        public void onDataChannelSignal(String remotePeerId, JSONObject signal) {
            long end = System.currentTimeMillis() + 5000;
            // Spins up to 5 s until the other side's channel field is assigned by the PeerPair
            // constructor.
            while (other.dc == null && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            other.dc.receiveSignal(signal);
        }

        @Override
        public void onDataChannelOpen(String remotePeerId) {
            events.add("open");
            scheduler.handshakePeer(dc);
        }

        @Override
        public void onDataChannelClose(String remotePeerId) {
            events.add("close");
            // Close and fail are handled alike; only the recorded event tells them apart.
            scheduler.notifyPeersChange(remotePeerId);
        }

        @Override
        public void onDataChannelFail(String remotePeerId) {
            events.add("fail");
            scheduler.notifyPeersChange(remotePeerId);
        }

        @Override
        public void onDataChannelBitField(String remotePeerId, JSONArray bitField) {
            // The bitfield is set on the channel before the scheduler takes the peer.
            dc.initBitField(bitField);
            scheduler.addPeer(dc, bitField);
        }
    }
}
