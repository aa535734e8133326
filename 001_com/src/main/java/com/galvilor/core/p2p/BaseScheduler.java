/*
 * Shared base for schedulers that keeps the peer data channels in a PeerChannelMap, keeps P2P and
 * HTTP traffic totals in kilobytes, and reports peer-list and traffic changes to the statistics
 * listener on the Android main thread. The constructor starts a self-repeating idle check on the
 * main handler, and destroy stops it before clearing the map. Channels enter through addPeer,
 * which makes this scheduler their message listener. They leave through breakOffPeer,
 * notifyPeersChange, closeAllPeers or destroy, and each of these reports the new id list.
 * Subclasses feed the counters through the add methods, and the decre methods take amounts back
 * off.
 */
package com.galvilor.core.p2p;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.utils.FixedThreadPool;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;

public abstract class BaseScheduler implements Scheduler, DataChannelMsgListener {

    private Runnable peerCheckTask;
    /**
     * Shared by every instance; the listener callbacks and the idle check are posted here, so they
     * run on the main thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    protected final P2pConfig config;
    protected P2pStatisticsListener listener;
    /**
     * Totals are in kilobytes, not bytes; the add methods convert, and the decre methods never let
     * a total drop below zero.
     */
    protected long p2pDownloaded;
    protected long p2pUploaded;
    protected long httpDownloaded;
    protected boolean shareOnly;

    public final Object lock = new Object();

    public PeerChannelMap peers;

    public BaseScheduler(P2pConfig config, P2pStatisticsListener listener) {
        this.config = config;
        this.listener = listener;

        // every 15 s, close peers idle for over 300 s while at least half of the allowed connections are in use
        peerCheckTask = new Runnable() {
            @Override
            public void run() {
                // The scan runs on the pool, off the main thread; peers is assigned below, before
                // the first run, which the handler delays by 15 s.
                FixedThreadPool.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        long now = System.currentTimeMillis();
                        for (DataChannel channel : peers.getChannels()) {
                            long idleSeconds = (now-channel.dataExchangeTs)/1000;
                            // With getMaxPeerConns() of 20 the bar is 20/2 = 10: at 10 or more
                            // peers, a channel last active 301 s ago gets a close message; at 9
                            // peers none is closed.
                            if (idleSeconds > 300 && peers.peerCount() >= config.getMaxPeerConns()/2) {
                                Logger.i("peer "+channel.remotePeerId+" idle for "+idleSeconds+", close it");
                                channel.sendMsgClose();
                            }
                        }
                    }
                });
                // Reposting itself keeps the check running every 15 s until destroy removes it.
                mainHandler.postDelayed(this, 15 * 1000);
            }
        };
        mainHandler.postDelayed(peerCheckTask, 15 * 1000);
        peers = new PeerChannelMap();
    }

    private void notifyPeers() {
        // The ids are copied now, on the calling thread, so the posted callback reports the peers
        // as they were at this change.
        final ArrayList<String> peerIds = peers.getPeerIds();
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPeers(peerIds);
                }
            });
        }
    }

    @Override
    public void setShareOnly(boolean enabled) {
        shareOnly = enabled;
    }

    @Override
    public void setP2pListener(P2pStatisticsListener listener) {
        this.listener = listener;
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
        // The check is stopped before the map is cleared, and the final notifyPeers reports an
        // empty list.
        mainHandler.removeCallbacks(peerCheckTask);
        peers.clear();
        notifyPeers();
    }

    @Override
    public void decreP2pDownloadedBy(long kiloBytes) {
        // Clamped at zero: 10 KB less 25 KB gives 0, not -15.
        if (p2pDownloaded >= kiloBytes) {
            p2pDownloaded -= kiloBytes;
        } else {
            p2pDownloaded = 0;
        }
    }

    @Override
    public void decreP2pUploadedBy(long kiloBytes) {
        if (p2pUploaded >= kiloBytes) {
            p2pUploaded -= kiloBytes;
        } else {
            p2pUploaded = 0;
        }
    }

    @Override
    public void decreHttpDownloadedBy(long kiloBytes) {
        if (httpDownloaded >= kiloBytes) {
            httpDownloaded -= kiloBytes;
        } else {
            httpDownloaded = 0;
        }
    }

    @Override
    public int getPeersNum() {
        return peers.peerCount();
    }

    @Override
    public void breakOffPeer(DataChannel channel) {
        // A null channel, as when notifyPeersChange gets an unknown id, changes nothing and sends
        // no notification.
        if (channel != null) {
            peers.removeChannel(channel.remotePeerId);
            notifyPeers();
        }
    }

    @Override
    public void notifyPeersChange(String remotePeerId) {
        breakOffPeer(peers.getChannel(remotePeerId));
    }

    @Override
    public void addPeer(final DataChannel channel, JSONArray initialPieces) {
        // put replaces any channel already stored under the same peer id.
        peers.addChannel(channel.remotePeerId, channel);
        channel.setMsgListener(this);
        // shareOnly is applied only here, so setShareOnly affects only channels added after it.
        if (shareOnly) {
            channel.shareOnly();
        }
        notifyPeers();
    }

    public boolean hasIdlePeers() {
        Logger.i("total peers " + getPeersNum());
        return peers.hasAvailableChannel();
    }

    /**
     * Loops over a copy, so removing each channel inside the loop does not disturb the iteration;
     * the listener is told once at the end.
     */
    public void closeAllPeers() {
        for (DataChannel channel : peers.getChannels()) {
            // The listener is detached before close, so this scheduler gets no callbacks from
            // closing channels; each one leaves the map here instead.
            channel.unregisterMsgListener();
            channel.close();
            peers.removeChannel(channel.remotePeerId);
        }
        notifyPeers();
    }

    @Override
    public void onDataChannelPieceAck(String remotePeerId, String segId, long sn, long size) {
        addP2pUploaded(size);
        Logger.i("Uploaded sn "+segId+" to "+remotePeerId);
    }

    @Override
    public void onDataChannelPiece(String remotePeerId,String segId, long sn) {
    }

    protected void addP2pDownloaded(long pieceSizeInBytes) {
        // Integer division drops the remainder: 1500 bytes count as 1 KB, a 1000-byte piece adds
        // nothing, and the listener gets the same kilobyte amount.
        final long pieceSize = pieceSizeInBytes/1024;
        p2pDownloaded += pieceSize;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onP2pDownloaded(pieceSize);
                }
            });
        }
    }

    protected void addP2pUploaded(long pieceSizeInBytes) {
        final long pieceSize = pieceSizeInBytes/1024;
        p2pUploaded += pieceSize;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onP2pUploaded(pieceSize);
                }
            });
        }
    }

    public void addHttpDownloaded(long bytes) {
        final long pieceSize = bytes/1024;
        httpDownloaded += pieceSize;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onHttpDownloaded(pieceSize);
                }
            });
        }
    }
}
