/*
 * Provides the shared bookkeeping for a peer-to-peer scheduler whose subclasses load segments or
 * pieces. It keeps the connected data channels in a PeerRegistry, counts P2P download, P2P upload
 * and HTTP download totals in kilobytes, and tracks per-key reference counts and a blacklist.
 * Channels enter through addPeer, which also registers this object as their message listener, and
 * leave through breakOffPeer or destroy; each of these posts the current peer id list to the
 * statistics listener on the main thread. A repeating main-thread task, started in the constructor
 * and cancelled by destroy, hands an idle-peer sweep to a thread pool once a minute.
 */
package com.galvilor.core.p2p;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.utils.FixedThreadPool;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Base scheduler
 */
public abstract class AbstractScheduler<T> implements Scheduler<T>, DataChannelMsgListener {

    protected final P2pConfig config;

    /**
     * Kept in kilobytes: the record methods divide each byte count by 1024 before adding it.
     */
    protected long p2pDownloaded; // KB
    protected long p2pUploaded;
    protected long httpDownloaded;
    protected P2pStatisticsListener p2pListener;

    public Map<T, Integer> refCounts; // piece/number of peers holding it

    public HashSet<T> blacklist;

    protected boolean shareOnly;

    private Runnable cleanupTask;
    /**
     * Static, so every scheduler instance posts its callbacks and its cleanup task through the
     * same main-looper handler.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public PeerRegistry peers;
    /**
     * When true, a have message also marks the key in that channel's local bitfield, so later
     * notifications for the same key skip that peer.
     */
    public boolean bitFieldSync;

    public final Object lock = new Object();

    public AbstractScheduler(P2pConfig config, P2pStatisticsListener p2pListener, boolean enableBitFieldSync) {
        this.config = config;
        this.p2pListener = p2pListener;
        bitFieldSync = enableBitFieldSync;
        // every minute, close peers idle for more than 240 s while at least half of the max connections are in use
        cleanupTask = new Runnable() {
            @Override
            public void run() {
                // The sweep itself runs on the pool rather than the main thread; only the
                // rescheduling below happens on the main looper.
                FixedThreadPool.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        long currTs = System.currentTimeMillis();
                        int availablePeers = peers.getPeerCount();
                        for (DataChannel channel : peers.getChannels()) {
                            // Idle time in whole seconds since the channel last exchanged data.
                            long diffs = (currTs - channel.dataExchangeTs) / 1000;
                            // availablePeers drops by one per closed channel, so closing stops
                            // once the count falls below half the limit: with a limit of 10 and 6
                            // idle peers, two are closed (6 and then 5 pass the check against 5)
                            // and the third sees 4. Integer division makes a limit of 9 give a
                            // threshold of 4.
                            if (diffs > 240L && availablePeers >= config.getMaxPeerConns()/2) {
                                availablePeers--;
                                Logger.i("peer " + channel.remotePeerId + " idle for " + diffs + ", close it");
                                // Marked disconnected before the close message so the notify
                                // methods skip it; the registry entry is not removed here.
                                channel.connected = false;
                                channel.sendMsgClose();
                            }
                        }
                    }
                });

                // Re-posting itself keeps the sweep repeating every 60 s until destroy removes it.
                mainHandler.postDelayed(this, 60000L);
            }
        };
        // The first run comes 60 s later, after peers below has been assigned, so the task never
        // sees it unset.
        mainHandler.postDelayed(cleanupTask, 60000L);

        peers = new PeerRegistry();
    }

    private void notifyPeersChanged() {
        // Ids are copied now, so the listener sees the registry as it was at this call, not as it
        // is when the post runs.
        final ArrayList<String> peerIds = peers.getPeerIds();
        if (p2pListener != null) mainHandler.post(new Runnable() {
            @Override
            public void run() {
                p2pListener.onPeers(peerIds);
            }
        });
    }

    @Override
    public void setShareOnly(boolean shareOnly) {
        this.shareOnly = shareOnly;
    }

    @Override
    public void setP2pListener(P2pStatisticsListener p2pListener) {
        this.p2pListener = p2pListener;
    }

    @Override
    public long getP2pDownloaded() {
        return p2pDownloaded;
    }

    @Override
    public long getP2pUploaded() {
        return p2pUploaded;
    }

    @Override
    public long getHttpDownloaded() {
        return httpDownloaded;
    }

    @Override
    public void destroy() {
        Logger.i("BtScheduler destroy");
        // Stops future sweeps; the registry is then emptied and an empty peer list reported.
        mainHandler.removeCallbacks(cleanupTask);
        peers.clear();
        notifyPeersChanged();
    }

    @Override
    public void decreP2pDownloadedBy(long bytes) {
        // Clamped at zero, so subtracting more than the total leaves 0 rather than a negative
        // count.
        if (p2pDownloaded >= bytes) {
            p2pDownloaded -= bytes;
        } else {
            p2pDownloaded = 0;
        }
    }

    @Override
    public void decreP2pUploadedBy(long bytes) {
        if (p2pUploaded >= bytes) {
            p2pUploaded -= bytes;
        } else {
            p2pUploaded = 0;
        }
    }

    @Override
    public void decreHttpDownloadedBy(long bytes) {
        if (httpDownloaded >= bytes) {
            httpDownloaded -= bytes;
        } else {
            httpDownloaded = 0;
        }
    }

    @Override
    public int getPeersNum() {
        return peers.getPeerCount();
    }

    @Override
    public void requestPeers() {
        Logger.i("request more peers from peers");
        List<DataChannel> cons = peers.getChannels();
        for (DataChannel channel : cons) {
            channel.sendMsgGetPeers();
        }
    }

    @Override
    public List<DataChannel> getPeers() {
        return peers.getChannels();
    }

    @Override
    public void breakOffPeer(final DataChannel<T> channel) {
        // A null channel is ignored; the channel is only removed from the registry, not closed.
        if (channel == null) return;
        peers.removeChannel(channel.remotePeerId);
        notifyPeersChanged();
    }

    @Override
    public void addPeer(final DataChannel<T> channel, JSONArray bitField) {
        // A second channel with the same remote id replaces the first in the registry.
        peers.addChannel(channel.remotePeerId, channel);
        channel.setMsgListener(this);
        // Share-only mode reaches a channel only here, so setShareOnly affects channels added
        // after it is called.
        if (shareOnly) channel.shareOnly();
        notifyPeersChanged();
    }

    public boolean hasIdlePeers() {
        Logger.i("total peers " + getPeersNum());
        return peers.hasAvailableChannel();
    }

    public void closeAllPeers() {
        List<DataChannel> cons = peers.getChannels();
        // Channels are detached and closed but stay in the registry, so getPeersNum still counts
        // them after this call.
        for (DataChannel channel : cons) {
            channel.unregisterMsgListener();
            channel.close();
        }
        notifyPeersChanged();
    }

    @Override
    public void onDataChannelPiece(String peerId, String message, long totalSize) {

    }

    @Override
    public void onDataChannelPieceAck(String peerId, String segId, long sn, long bytes) {
        // The byte count from the acknowledgement is what gets recorded as uploaded.
        recordP2pUploaded(bytes);
        Logger.i("Uploaded seg " + segId + " to " + peerId);
    }

    protected void recordP2pDownloaded(long bytes, final int speed) {
        // Integer division drops the remainder: 1500 bytes adds 1 KB and 1023 bytes adds 0.
        final long downloaded = bytes / 1024;
        p2pDownloaded += downloaded;
        if (p2pListener != null)
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    p2pListener.onP2pDownloaded(downloaded);
                }
            });
    }

    protected void recordP2pUploaded(long bytes) {
        final long uploaded = bytes / 1024;
        p2pUploaded += uploaded;
        if (p2pListener != null)
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    p2pListener.onP2pUploaded(uploaded);
                }
            });
    }

    public void recordHttpDownloaded(long bytes) {
        final long downloaded = bytes / 1024;
        httpDownloaded += downloaded;
        if (p2pListener != null)
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    p2pListener.onHttpDownloaded(downloaded);
                }
            });
    }

    protected void addRef(T key) {
        // A missing key starts at 1; a key mapped to null is left unchanged.
        if (!refCounts.containsKey(key)) {
            refCounts.put(key, 1);
        } else {
            Integer count = refCounts.get(key);
            if (count == null) return;
            refCounts.put(key, count + 1);
        }
    }

    /**
     * The entry is removed when the last reference goes, and unknown keys are ignored.
     */
    protected void releaseRef(T key) {
        if (refCounts.containsKey(key)) {
            Integer count = refCounts.get(key);
            if (count == null) return;
            if (count == 1) refCounts.remove(key);
            else {
                refCounts.put(key, count - 1);
            }
        }
    }

    public void notifyPeersOfPiece(long pieceIndex, String hashName) {
        Logger.i("notifyAllPeers " + pieceIndex);
        List<DataChannel> cons = peers.getChannels();
        for (DataChannel channel : cons) {
            // Disconnected peers, and peers already marked as holding the piece, get no message.
            if (channel.connected && !channel.bitFieldHas(pieceIndex)) {
                // With sync off the bitfield is not touched here, so another call for the same
                // index sends again unless the field changes elsewhere.
                if (bitFieldSync) {
                    channel.sendMsgHave(pieceIndex, hashName);
                    channel.bitFieldAdd(pieceIndex);
                } else {
                    channel.sendMsgHave(pieceIndex, hashName);
                }
            }
        }
    }

    public void notifyPeersOfSegment(String segId) {
        Logger.i("notifyAllPeers " + segId);
        List<DataChannel> cons = peers.getChannels();
        for (DataChannel channel : cons) {
            if (channel.connected && !channel.bitFieldHas(segId)) {
                if (bitFieldSync) {
                    // -1 fills the piece index slot, with the segment id passed where the hash
                    // name goes.
                    channel.sendMsgHave(-1L, segId);
                    channel.bitFieldAdd(segId);
                } else {
                    channel.sendMsgHave(-1L, segId);
                }
            }
        }
    }

    public void addToBlacklist(final T key) {
        // Duplicate keys are ignored. The piece's ref count is dropped entirely.
        if (blacklist.contains(key)) return;
        blacklist.add(key);

        refCounts.remove(key);
    }
}
