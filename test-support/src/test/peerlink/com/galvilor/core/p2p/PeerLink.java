/*
 * Connects a local and a remote DataChannel in one process by passing each side's signals straight
 * to the other's receiveSignal. Once open, the remote side answers with metadata listing the sn
 * keys of its data map. It then serves each request from that map or reports the piece missing.
 * The local side reports open, close and metadata to the scheduler. Tests build the link, wait
 * with awaitConnected, and call close at the end.
 */
package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Two DataChannels over the org.webrtc stand-in, their signals handed across as a signaling
 * server would. The local channel is wired to a scheduler as the tracker wires it; the remote one
 * announces and serves the given data by sn.
 */
public class PeerLink {

    /**
     * Volatile because channel callbacks on other threads read these fields after the constructor
     * assigns them.
     */
    public volatile DataChannel local;
    public volatile DataChannel remote;
    /**
     * Opened at the end of the constructor, so a signal raised while remote is being built waits
     * until local exists.
     */
    private final CountDownLatch paired = new CountDownLatch(1);
    private final Scheduler scheduler;

    public PeerLink(P2pConfig config, final Scheduler scheduler, final Map<Long, byte[]> remoteData) {
        this.scheduler = scheduler;
        remote = new DataChannel("remote", "local", false, config, new Listener() {
            @Override
            public void onDataChannelSignal(String peerId, JSONObject signal) {
                awaitPaired();
                local.receiveSignal(signal);
            }

            @Override
            public void onDataChannelOpen(String peerId) {
                // Sends a copy of the key set, so later changes to the map do not alter the
                // announced set.
                remote.sendMetaData(new HashSet<>(remoteData.keySet()));
            }
        }, false, "ch");
        remote.setMsgListener(new MsgListener() {
            @Override
            public void onDataChannelRequest(String peerId, String segId, long sn, boolean urgent) {
                byte[] data = remoteData.get(sn);
                if (data != null) {
                    // Found data is sent whole under the requested segId and sn; an sn absent from
                    // the map gets a not-found reply instead.
                    remote.sendBuffer(data, segId, 0, sn);
                } else {
                    remote.sendPieceNotFound(segId, sn);
                }
            }
        });
        local = new DataChannel("local", "remote", true, config, new Listener() {
            @Override
            public void onDataChannelSignal(String peerId, JSONObject signal) {
                awaitPaired();
                remote.receiveSignal(signal);
            }

            @Override
            public void onDataChannelOpen(String peerId) {
                scheduler.handshakePeer(local);
            }

            @Override
            public void onDataChannelClose(String peerId) {
                scheduler.breakOffPeer(local);
            }

            @Override
            public void onDataChannelMetaData(String peerId, JSONArray field) {
                // The bitfield goes into the channel before the scheduler is told of the peer, so
                // the channel already holds it when addPeer runs.
                local.initBitField(field);
                scheduler.addPeer(local, field);
            }
        }, false, "ch");
        // Released only once both channels exist; until then either listener's signal callback
        // blocks in awaitPaired.
        paired.countDown();
    }

    /**
     * Waits until the scheduler holds the local channel as an idle peer.
     */
    public boolean awaitConnected(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Requires exactly one peer in the scheduler and an available local channel, polling
            // every 20 ms. On timeout it returns false instead of throwing.
            if (scheduler.getPeersNum() == 1 && local.isAvailable()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public void close() {
        local.close();
        remote.close();
    }

    private void awaitPaired() {
        try {
            // Waits at most 5 s; an interrupt becomes an AssertionError because the listener
            // methods cannot throw InterruptedException.
            paired.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Empty implementations of every callback, so the anonymous listeners above override only the
     * events they use.
     */
    private static class Listener implements DataChannelListener {
        @Override
        public void onDataChannelSignal(String peerId, JSONObject signal) {
        }

        @Override
        public void onDataChannelOpen(String peerId) {
        }

        @Override
        public void onDataChannelClose(String peerId) {
        }

        @Override
        public void onDataChannelFail(String peerId) {
        }

        @Override
        public void onDataChannelMetaData(String peerId, JSONArray field) {
        }
    }

    /**
     * Same no-op pattern for channel messages; only onDataChannelRequest is overridden, for the
     * remote side.
     */
    private static class MsgListener implements DataChannelMsgListener {
        @Override
        public void onDataChannelRequest(String peerId, String segId, long sn, boolean urgent) {
        }

        @Override
        public void onDataChannelHaveSN(String peerId, long sn) {
        }

        @Override
        public void onDataChannelLostSN(String peerId, long sn) {
        }

        @Override
        public void onDataChannelPieceAck(String peerId, String segId, long sn, long size) {
        }

        @Override
        public void onDataChannelPieceNotFound(String peerId, String segId, long sn) {
        }

        @Override
        public void onDataChannelResponse(String peerId, int level, long sn, String segId, byte[] data) {
        }

        @Override
        public void onDataChannelPiece(String peerId, String segId, long sn) {
        }

        @Override
        public void onDataChannelDownloadError(String peerId, String segId, long sn) {
        }
    }
}
