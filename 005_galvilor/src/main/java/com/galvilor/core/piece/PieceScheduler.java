/*
 * Schedules the loading of numbered pieces. It serves each piece from a size-limited disk cache
 * (PieceManager) when it can, otherwise from a peer data channel whose bitfield has the SN, and
 * otherwise over HTTP. loadPiece blocks on a GuardedObject keyed by the piece id, and each loader
 * path ends by firing that id with the piece or with null. A piece that is obtained is cached,
 * recorded in pieceIdBySN, added to the blacklist (the SN set sent to peers at handshake) and
 * announced to peers. refCounts counts the peers that advertise each SN not yet held, and
 * peerIdBySN with sequenceLatch lets loadPiece wait for an SN that is already being fetched from a
 * peer.
 */
package com.galvilor.core.piece;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.download.GuardedObject;
import com.galvilor.core.p2p.AbstractScheduler;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.LoaderCallback;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.p2p.PeerRegistry;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.EngineException;
import com.galvilor.core.utils.EventDispatcher;
import com.galvilor.core.utils.FixedThreadPool;
import com.galvilor.core.utils.ProxyHttpHelper;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class PieceScheduler extends AbstractScheduler<Long> {

    protected long endSN = -1;
    protected long lastSN;
    /**
     * Set by loadPiece to the SN of the piece most recently requested.
     */
    protected volatile long currentSN;
    /**
     * destroy sets this to null on a pool thread while loaders still read it, so each user tests
     * it for null first, and puts repeat that test inside the lock.
     */
    private volatile PieceManager pieceManager;
    /**
     * Maps an SN to the id of the peer it is being requested from. An entry is removed when that
     * peer responds, reports the piece not found or reports an error, and each of those removals
     * counts down sequenceLatch.
     */
    protected HashMap<Long, String> peerIdBySN;
    /**
     * Non-null only while loadPiece is waiting on an in-flight peer request; the finally block in
     * loadPiece sets it back to null.
     */
    private CountDownLatch sequenceLatch;
    /**
     * Maps each SN this node has obtained to its piece id, so that a peer request carrying only an
     * SN can be found in the cache.
     */
    Map<Long, String> pieceIdBySN;

    public PieceScheduler(P2pConfig config, P2pStatisticsListener listener) {
        super(config, listener, false);
        endSN = TrackerClient.getEndSN();
        long maxBytes = config.getMaxBufferSize();
        blacklist = new HashSet<>();
        peers = new PeerRegistry();
        refCounts = new ConcurrentHashMap<>();
        pieceIdBySN = new ConcurrentHashMap<>();
        peerIdBySN = new HashMap<>();
        Logger.d("scheduler cacheDir: " + TrackerClient.getCacheDir());
        pieceManager = new PieceManager(maxBytes, TrackerClient.getCacheDir());
        // Registering this observer means SNs evicted from disk are removed from the held set and
        // reported to peers as lost.
        pieceManager.addObserver(new PieceRemovalObserver(this));
        notifyPeersChanged();
    }

    /**
     * Full HTTP load. On success it wakes the waiter and caches the piece if absent; unless the SN
     * is already in the blacklist, it also marks the SN as held, announces it and counts the bytes
     * as HTTP traffic. On failure it fires null, so the waiter gets no piece.
     */
    void loadPieceHttp(final Piece piece, Map<String, String> headers) {
        HttpLoader.enqueueLoad(piece, headers, new PieceLoaderCallback() {
            @Override
            public void onFailure(String segId, boolean trackerUnavailable) {
                Logger.w("PieceHttpLoader GuardedObject fireEvent null "+ segId);
                GuardedObject.fireEvent(segId, null);
            }

            @Override
            public void onResponse(Piece p) {
                Logger.d("GuardedObject fireEvent "+ p.getPieceId());
                GuardedObject.fireEvent(p.getPieceId(), p);

                pieceIdBySN.put(piece.getSN(), piece.getPieceId());

                if (pieceManager != null && !pieceManager.contains(piece.getPieceId())) {
                    // add to cache
                    synchronized (lock) {
                        if (pieceManager != null) {
                            pieceManager.put(piece.getPieceId(), piece);
                        }
                    }
                }
                // An SN that is already held is not announced or counted a second time.
                if (blacklist.contains(piece.getSN()))
                    return;

                lastSN = piece.getSN();
                notifySN(piece.getSN());
                notifyPeersOfPiece(piece.getSN(), piece.getPieceId());
                recordHttpDownloaded(p.getBuffer().length);
            }
        });
    }

    /**
     * preloadBuffer holds bytes already received from a peer; only the rest is fetched, and the
     * two parts are joined in order. For example, 300 preloaded bytes plus 700 from HTTP give a
     * 1000-byte buffer, yet only 700 are recorded as HTTP traffic.
     */
    final void loadPieceRangeHttp(final byte[] preloadBuffer, final Piece piece, Map<String, String> headers) {
        HttpLoader.enqueueRangeLoad(piece, headers, preloadBuffer.length, new PieceRangeLoaderCallback() {
            @Override
            public void onFailure(String segId, boolean trackerUnavailable) {
                Logger.w("PieceHttpLoader range request GuardedObject fireEvent null "+ segId);
                GuardedObject.fireEvent(segId, null);
            }

            @Override
            public void onResponse(byte[] data) {
                Logger.d("receive piece from http size %d segId %s", data.length, piece.getPieceId());
                byte[] buffer = UtilFunc.mergeBytes(preloadBuffer, data);
                piece.setBuffer(buffer);

                GuardedObject.fireEvent(piece.getPieceId(), piece);

                pieceIdBySN.put(piece.getSN(), piece.getPieceId());

                if (pieceManager != null && !pieceManager.contains(piece.getPieceId())) {
                    // add to cache
                    synchronized (lock) {
                        if (pieceManager != null) {
                            pieceManager.put(piece.getPieceId(), piece);
                        }
                    }
                }
                if (blacklist.contains(piece.getSN()))
                    return;

                lastSN = piece.getSN();
                notifySN(piece.getSN());
                notifyPeersOfPiece(piece.getSN(), piece.getPieceId());
                recordHttpDownloaded(data.length);
            }
        });
    }

    /**
     * Marking an SN as held means adding it to the inherited blacklist.
     */
    private void notifySN(long sn) {
        super.addToBlacklist(sn);
    }

    /**
     * Serves a cached piece by firing it from a pool thread after a 100 ms pause, while the caller
     * of loadPiece waits in g.get. If pieceManager has become null by then, nothing is fired.
     */
    private void playCachedPiece(final Piece piece) {
        Logger.i("hit cache "+ piece.getPieceId());
        lastSN = piece.getSN();
        FixedThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (pieceManager != null) {
                    Piece playPiece = pieceManager.get(piece.getPieceId());
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    GuardedObject.fireEvent(playPiece.getPieceId(), playPiece);
                }
            }
        });
    }

    /**
     * Cancels every call on the shared client's dispatcher, then clears the cache through the
     * subclass. After that, a pool thread clears PieceManager and sets it to null, and from then
     * on the null checks elsewhere skip caching and serving.
     */
    @Override
    public void destroy() {
        super.destroy();
        Logger.i("PieceScheduler destroy");
        Logger.w("cancelAllRequests");
        ProxyHttpHelper.getInstance().getOkHttpClient().dispatcher().cancelAll();
        clearCache();
        FixedThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (pieceManager != null) {
                    pieceManager.clear();
                    pieceManager = null;
                }
            }
        });
    }

    @Override
    public boolean isSequential() {
        return true;
    }

    protected abstract void notifyPeersChanged();

    protected abstract void clearCache();

    /**
     * Blocks until the piece arrives or config.getDownloadTimeout passes, and returns whatever the
     * chosen path fired. The order is: the cache first; then, for an SN already being fetched from
     * a peer, a wait of up to 3000 ms followed by the cache, a resume from the peer's partial
     * data, or HTTP; otherwise a peer advertising the SN, and failing that, HTTP.
     */
    @Override
    public Piece loadPiece(final Piece piece, final Map<String, String> headers) {
        currentSN = piece.getSN();
        GuardedObject g = GuardedObject.create(piece.getPieceId());
        if (pieceManager != null && pieceManager.contains(piece.getPieceId())) {
            // hit cache
            playCachedPiece(piece);
        } else {
            // miss cache
            final long sn = piece.getSN();
            final String pieceId = piece.getPieceId();
            // The sequenceLatch == null test lets only one caller wait at a time; a second call
            // that finds the latch already set goes straight to the peer-or-HTTP branch.
            if (peerIdBySN.containsKey(sn) && sequenceLatch == null) {
                Logger.i("waiting for requesting sn " + sn);
                sequenceLatch = new CountDownLatch(1);
                try {
                    long timeout = 3000;
                    Logger.i("latch await for " + timeout);
                    // The wait ends early when a response, not-found or error for any in-flight SN
                    // counts down the latch. After 3000 ms it continues anyway.
                    sequenceLatch.await(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    sequenceLatch = null;
                }
                // The peer may have delivered the piece during the wait, so the cache is checked
                // again before any HTTP request is made.
                if (pieceManager != null && pieceManager.contains(pieceId)) {
                    playCachedPiece(piece);
                    return (Piece) g.get(config.getDownloadTimeout());
                }

                DataChannel target = null;
                String peerId = peerIdBySN.get(sn);
                if (peerId != null) {
                    target = peers.getChannel(peerId);
                }
                byte[] partialBuffer = new byte[0];
                if (target != null) {
                    try {
                        partialBuffer = target.getLoadedBuffer();
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventDispatcher.getInstance().dispatchException(new EngineException(e));
                    }
                }

                // Resumes from the peer's partial bytes only if the channel is still on this SN
                // and holds some data; otherwise the channel is checked for choking and the full
                // piece is loaded over HTTP.
                if (target != null && target.getCurrentBufSN() == sn && partialBuffer.length > 0) {
                    Logger.i("miss cache, target has loaded partial");
                    loadPieceRangeHttp(partialBuffer, piece, headers);
                } else {
                    Logger.i("miss cache turn to http piece " + pieceId);
                    if (target != null)
                        target.checkIfNeedChoke();
                    loadPieceHttp(piece, headers);
                }
            } else {
                DataChannel target = null;
                // Peers are searched only when some are idle and refCounts shows that at least one
                // advertises the SN; the first channel in getSortedAvailableChannels order whose
                // bitfield has the SN is chosen.
                if (hasIdlePeers() && refCounts.containsKey(sn)) {
                    for (DataChannel channel : peers.getSortedAvailableChannels()) {
                        if (channel.bitFieldHas(sn)) {
                            target = channel;
                            Logger.i("found sn %d from peer %s", sn, target.remotePeerId);
                            break;
                        }
                    }
                }

                if (target != null) {
                    long timeout = config.getDcDownloadTimeout();
                    Logger.i("request ts from peer %s timeout %d", target.remotePeerId, timeout);

                    // P2pLoaderCallback either fires the guard with the peer's bytes or hands the
                    // piece back to the HTTP loaders.
                    LoaderCallback callback = new P2pLoaderCallback(this, target, piece, headers);
                    target.loadBufferFromPeer(piece.getPieceId(), piece.getSN(), callback, timeout);
                } else {
                    Logger.i("no target, loadPieceByHttp " + pieceId);
                    loadPieceHttp(piece, headers);
                }
            }
        }

        return (Piece) g.get(config.getDownloadTimeout());
    }

    @Override
    public SegmentBase loadSegment(SegmentBase seg, Map<String, String> headers) {
        Logger.e("loadSegment not implemented");
        return null;
    }

    /**
     * Serves a peer's request from the cache. A null segId is resolved through pieceIdBySN. If the
     * cache reports the id but get returns null, the peer gets not-found and notifyPieceRemoved
     * lets the observers drop the SN. The request is ignored when the peer is unknown or the cache
     * has been destroyed.
     */
    @Override
    public void onDataChannelRequest(final String peerId, String segId, final long sn, final boolean fromFirst) {
        Logger.d("onDataChannelRequest " + sn + " thread: " + Thread.currentThread().getName());
        DataChannel target = peers.getChannel(peerId);
        if (target == null || pieceManager == null) {
            return;
        }
        if (segId == null) {
            segId = pieceIdBySN.get(sn);
        }
        if (segId != null && pieceManager.contains(segId)) {
            Piece piece;
            if ((piece = pieceManager.get(segId)) != null) {
                target.sendBuffer(piece.getBuffer(), piece.getPieceId(), piece.getSN());
            } else {
                target.sendPieceNotFound(segId, sn);
                Logger.i("notify piece removed " + sn);
                pieceManager.notifyPieceRemoved(sn, segId);
            }
        } else {
            target.sendPieceNotFound(segId, sn);
        }
    }

    @Override
    public void handshakePeer(DataChannel<Long> dc) {
        if (dc != null) {
            // Sends a copy of the held set taken at the moment of handshake.
            dc.sendMetaData(new HashSet<>(blacklist), true);
        }
    }

    /**
     * Each SN the departing peer had in its bitmap loses one reference.
     */
    @Override
    public void breakOffPeer(DataChannel<Long> dc) {
        super.breakOffPeer(dc);
        if (dc != null) {
            for (Long sn : dc.getBitmap()) {
                releaseRef(sn);
            }
        }
    }

    @Override
    public void onDataChannelLostSN(String peerId, long sn, String pieceId) {
        Logger.d("dc %s lost %d", peerId, sn);
        DataChannel target = peers.getChannel(peerId);
        target.bitFieldRemove(sn);
        releaseRef(sn);
    }

    @Override
    public void onDataChannelPieceAck(String peerId, String segId, long sn, long size) {
        super.onDataChannelPieceAck(peerId, segId, sn, size);
        // do nothing
    }

    /**
     * Clears any in-flight record for the SN, wakes a waiting loadPiece, and stops counting this
     * peer as a source for the SN.
     */
    @Override
    public void onDataChannelPieceNotFound(String peerId, String segId, long sn) {
        DataChannel target = peers.getChannel(peerId);
        Logger.i("piece %d not found", sn);
        if (peerIdBySN.containsKey(sn)) {
            peerIdBySN.remove(sn);
            CountDownLatch latch = sequenceLatch;
            if (latch != null) {
                latch.countDown();
            }
        }
        target.bitFieldRemove(sn);

        releaseRef(sn);
    }

    /**
     * data lists the SNs the new peer holds; SNs already held here are not counted.
     */
    @Override
    public void addPeer(DataChannel<Long> dc, JSONArray data) {
        super.addPeer(dc, data);
        // add peer's pieces in one batch
        for (int i = 0; i < data.size(); i++) {
            Long sn = data.getLong(i);
            if (!blacklist.contains(sn))
                addRef(sn);
        }
    }

    @Override
    public void onDataChannelHaveSN(String peerId, long sn, String pieceId) {
        Logger.d("dc %s have %d", peerId, sn);
        DataChannel target = peers.getChannel(peerId);
        if (target != null) {
            target.bitFieldAdd(sn);
            // As in addPeer, held SNs get no reference count.
            if (!blacklist.contains(sn)) {
                addRef(sn);
            }
        }
    }

    /**
     * Acts only when the piece is not already cached. It marks the SN as held and announces it
     * before caching the piece under the lock, then records the id, clears the in-flight entry,
     * wakes a waiter and records the P2P bytes and speed. A duplicate response changes nothing,
     * not even peerIdBySN.
     */
    @Override
    public void onDataChannelResponse(String peerId, long sn, String pieceId, byte[] buffer, int speed) {
        if (pieceManager != null && !pieceManager.contains(pieceId)) {
            Piece piece = new Piece(sn, buffer);
            notifySN(sn);
            notifyPeersOfPiece(sn, pieceId);
            synchronized (lock) {
                if (pieceManager != null) {
                    pieceManager.put(pieceId, piece);
                }
            }
            Logger.d("cacheManager add piece %s", pieceId);

            pieceIdBySN.put(sn, pieceId);
            if (peerIdBySN.containsKey(sn)) {
                peerIdBySN.remove(sn);
                CountDownLatch latch = sequenceLatch;
                if (latch != null) {
                    latch.countDown();
                }
            }

            // report
            recordP2pDownloaded(buffer.length, speed);
        }
    }

    /**
     * An error only clears the in-flight entry and wakes a waiting loadPiece; the reference counts
     * stay as they were.
     */
    @Override
    public void onDataChannelDownloadError(String peerId, String pieceId, long sn) {
        Logger.w("datachannel download error " + sn + " from " + peerId);
        if (peerIdBySN.containsKey(sn)) {
            peerIdBySN.remove(sn);
            CountDownLatch latch = sequenceLatch;
            if (latch != null) {
                latch.countDown();
            }
        }
    }
}
