/*
 * Loads numbered pieces for a caller from a local cache, a peer data channel or HTTP, and serves
 * cached pieces to other peers. loadPiece blocks on a GuardedObject keyed by piece id until an
 * async path fires it: a pool-thread cache read, a peer transfer, a full HTTP load, or an HTTP
 * range load that completes bytes a peer already sent. Loaded pieces go into pieceManager and
 * snToPieceId, so onDataChannelRequest can answer peers. In wait-for-peer mode a first request
 * waits on peerWaitLatch, which the peer callbacks count down; a timer on uiHandler ends that
 * mode. The constructor calls the subclass's init() only after the piece manager and timer exist.
 */
package com.galvilor.core.piece;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.download.GuardedObject;
import com.galvilor.core.logger.LoggerUtil;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.DataChannelRegistry;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pScheduler;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.EngineException;
import com.galvilor.core.utils.ErrorReporter;
import com.galvilor.core.utils.FixedThreadPool;
import com.galvilor.core.utils.ProxyHttpHelper;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

public abstract class PieceScheduler extends P2pScheduler<Long> {

    /**
     * Set to the sn of the last piece delivered from HTTP or served from cache.
     */
    protected long lastLoadedSn;

    /**
     * Sn of the latest loadPiece call; addPeer reads it to see whether a newly joined peer holds
     * the piece being waited for.
     */
    protected volatile long currentSn;

    /**
     * Non-null only while one loadPiece call is waiting; callbacks copy it to a local before
     * countDown because the waiter sets it back to null in its finally block.
     */
    private CountDownLatch peerWaitLatch;

    protected volatile PieceManager pieceManager;

    protected long endSn = -1L;

    /**
     * Lets onDataChannelRequest resolve requests that carry only an sn.
     */
    Map<Long, String> snToPieceId;

    private Runnable waitForPeerTimeoutTask;
    /**
     * Starts from config and is cleared by the timeout task or when a latch wait ends without the
     * piece.
     */
    public volatile boolean waitForPeer;
    /**
     * Peer count reported by notifyPeersLoaded; once it is non-zero and equals getPeersNum(),
     * loadPiece stops waiting and goes to HTTP.
     */
    public int waitingPeers = 0;

    public PieceScheduler(P2pConfig config, P2pStatisticsListener listener) {
        super(config, listener, false);
        endSn = TrackerClient.getEndSN();

        long maxBufferSize = config.getMaxBufferSize();
        snToPieceId = new ConcurrentHashMap<>();

        waitForPeer = config.isWaitForPeer();
        if (waitForPeer) {
            waitForPeerTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    waitForPeer = false;
                }
            };
            // After getWaitForPeerTimeout() ms wait-for-peer mode ends for all later loads;
            // destroy removes this callback.
            uiHandler.postDelayed(waitForPeerTimeoutTask, config.getWaitForPeerTimeout());
        }

        if (LoggerUtil.isDebug()) Logger.d(new StringBuilder("scheduler cacheDir: ").append(TrackerClient.getCacheDir()).toString());
        pieceManager = new PieceManager(maxBufferSize, TrackerClient.getCacheDir());
        // RequestTracker observes the piece manager, so the manager must exist before init() runs
        // below.
        pieceManager.addObserver(new RequestTracker(this));

        init();
    }

    protected abstract void init();

    protected abstract void release();

    /**
     * Called once a peer transfer ends; hasData tells whether the peer delivered anything. If the
     * channel's buffer belongs to this sn and is non-empty, only the rest is fetched by HTTP
     * range; otherwise the whole piece is loaded by HTTP.
     */
    void loadFromPeerChannel(final DataChannel<Long> target, final Piece piece, final Map<String, String> headers, boolean hasData) {
        final String segId = piece.getPieceId();
        final long sn = piece.getSN();
        // Starts empty so a failing getLoadedBuffer falls through to the full HTTP load.
        byte[] bytes = new byte[0];
        try {
            bytes = target.getLoadedBuffer();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.getInstance().report(new EngineException(e));
        }
        if (target.getCurrentBufSN() == sn && hasData && bytes.length > 0) {
            loadRangeFromHttp(bytes, piece, headers);
            // Choke check only when enough channels are open; with getMaxPeerConns() of 10 the
            // integer threshold is 10 / 3 = 3 channels.
            if (channelRegistry.size() >= config.getMaxPeerConns() / 3) {
                target.checkIfNeedChoke();
            }
        } else {
            Logger.w("load Segment " + segId + " FromPeerById failed, turn to http");
            loadPieceByHttp(piece, headers);
            target.checkIfNeedChoke();
        }
    }

    /**
     * Either callback fires the piece id's event; a failure fires null, so the blocked loadPiece
     * returns null.
     */
    private void loadPieceByHttp(Piece piece, Map<String, String> headers) {
        final Piece target = piece;
        PieceHttpLoader.loadPieceAsync(piece, headers, new PieceLoaderCallback() {
            @Override
            public void onFailure(String pieceId, final boolean failed) {
                Logger.w("PieceHttpLoader GuardedObject fireEvent null " + pieceId);
                GuardedObject.fireEvent(pieceId, null);
            }

            @Override
            public void onResponse(Piece piece) {
                if (LoggerUtil.isDebug()) Logger.d(new StringBuilder("GuardedObject fireEvent ").append(piece.getPieceId()).toString());
                GuardedObject.fireEvent(piece.getPieceId(), piece);

                // Cached before the localSns check so peers can be served even when the sn was
                // already marked local.
                snToPieceId.put(target.getSN(), target.getPieceId());
                if (pieceManager != null && !pieceManager.contains(target.getPieceId())) {
                    synchronized (cacheLock) {
                        // Re-checked under cacheLock because destroy sets pieceManager to null
                        // from a pool thread.
                        if (pieceManager != null) pieceManager.put(target.getPieceId(), target);
                    }
                }

                // An sn already local is not marked, announced or counted again.
                if (localSns.contains(target.getSN())) {
                    return;
                }
                lastLoadedSn = target.getSN();
                onSegmentLoaded(target.getSN());
                onPieceReceived(target.getSN(), target.getPieceId(), null);
                reportBytes(piece.getBuffer().length);
            }
        });
    }

    private void loadRangeFromHttp(final byte[] bytes, final Piece piece, Map<String, String> headers) {
        // Records the peer-supplied prefix as received, with speed 0, before asking HTTP for the
        // rest.
        reportResponse(piece.getSN(), bytes.length, 0);

        PieceHttpLoader.loadPieceRangeAsync(piece, headers, bytes.length, new PieceRangeLoaderCallback() {
            @Override
            public void onFailure(String pieceId, final boolean failed) {
                Logger.w("PieceHttpLoader range request GuardedObject fireEvent null " + pieceId);
                GuardedObject.fireEvent(pieceId, null);
            }

            @Override
            public void onResponse(byte[] data) {
                if (LoggerUtil.isDebug()) Logger.d("receive piece from http size %d segId %s", data.length, piece.getPieceId());
                // Peer prefix followed by the HTTP tail; 40000 peer bytes plus 60000 HTTP bytes
                // give a 100000-byte buffer.
                byte[] mergeBytes = UtilFunc.mergeBytes(bytes, data);
                piece.setBuffer(mergeBytes);
                GuardedObject.fireEvent(piece.getPieceId(), piece);

                snToPieceId.put(piece.getSN(), piece.getPieceId());
                if (pieceManager != null && !pieceManager.contains(piece.getPieceId())) {
                    synchronized (cacheLock) {
                        if (pieceManager != null) pieceManager.put(piece.getPieceId(), piece);
                    }
                }

                if (localSns.contains(piece.getSN())) {
                    return;
                }
                lastLoadedSn = piece.getSN();
                onSegmentLoaded(piece.getSN());
                onPieceReceived(piece.getSN(), piece.getPieceId(), null);
                // Only the HTTP part is counted here; the peer part was reported through
                // reportResponse above.
                reportBytes(data.length);
            }
        });
    }

    @Override
    public boolean isSequential() {
        return true;
    }

    /**
     * Marks the sn local in the base scheduler.
     */
    private void onSegmentLoaded(long sn) {
        super.markLocal(sn);
    }

    @SneakyThrows
    @Override
    public Piece loadPiece(final Piece piece, Map<String, String> headers) {
        final String segId = piece.getPieceId();
        // Set before any branch so addPeer can match joining peers against it.
        currentSn = piece.getSN();
        final GuardedObject guardedObject = GuardedObject.create(segId);
        if (pieceManager != null && pieceManager.contains(segId)) {
            loadFromCache(piece);
        } else {
            final long sn = piece.getSN();

            // In wait-for-peer mode the first available channel advertising the sn is asked
            // directly, using the longer wait-for-peer timeout.
            if (waitForPeer) {
                if (snPeerIndex.containsKey(sn)) {
                    for (DataChannel channel : channelRegistry.getAvailableChannels()) {
                        if (!channel.bitFieldHas(sn)) continue;
                        Logger.i("waitForPeer found sn %d from peer %s", sn, channel.remotePeerId);
                        long timeout = config.getWaitForPeerTimeout();
                        channel.loadBufferFromPeer(piece.getPieceId(), piece.getSN(), new PeerPieceCallback(this, channel, piece, headers), timeout);
                        return (Piece) guardedObject.get(config.getDownloadTimeout());
                    }
                }

                // Every announced peer has joined and none offered the sn: with waitingPeers 3 and
                // getPeersNum() 3 the piece goes straight to HTTP.
                if (waitingPeers != 0 && waitingPeers == getPeersNum()) {
                    loadPieceByHttp(piece, headers);
                    return (Piece) guardedObject.get(config.getDownloadTimeout());
                }

                Logger.w("wait for peer to load " + sn);

                // Marked so the block below waits on the latch for a peer to deliver.
                RequestTracker.markRequesting(sn);
            }

            // Only one caller waits at a time; while peerWaitLatch is set, another call skips to
            // the direct peer-or-HTTP branch.
            if (RequestTracker.isRequesting(sn) && peerWaitLatch == null) {
                Logger.i("waiting for requesting sn " + sn);
                peerWaitLatch = new CountDownLatch(1);
                try {
                    // 3000 ms by default, or the wait-for-peer timeout while that mode is on.
                    long waitTime = 3000;
                    if (waitForPeer) waitTime = config.getWaitForPeerTimeout();

                    Logger.i("latch await for " + waitTime);
                    peerWaitLatch.await(waitTime, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    peerWaitLatch = null;
                }
                // The latch is released by a peer response, a not-found or error callback, or by
                // timing out; only the first leaves the piece in the cache.
                if (pieceManager != null && pieceManager.contains(segId)) {
                    loadFromCache(piece);
                } else {
                    // One failed wait ends wait-for-peer mode for later pieces.
                    if (waitForPeer) {
                        waitForPeer = false;
                    }
                    DataChannel target = null;
                    String peerId;
                    // A peer assigned in addPeer may already hold part of the piece, which is then
                    // completed by range request.
                    if ((peerId = RequestTracker.getRequestingPeer(sn)) != null)
                        target = channelRegistry.getChannel(peerId);

                    byte[] bytes = new byte[0];
                    try {
                        if (target != null) bytes = target.getLoadedBuffer();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorReporter.getInstance().report(new EngineException(e));
                    }
                    if (target != null && target.getCurrentBufSN() == sn && bytes.length > 0) {
                        Logger.i("miss cache, target has loaded partial");
                        loadRangeFromHttp(bytes, piece, headers);
                    } else {
                        Logger.i("miss cache turn to http piece " + segId);
                        if (target != null) target.checkIfNeedChoke();
                        loadPieceByHttp(piece, headers);
                    }
                }
            } else {
                DataChannel target = null;
                // Peers are tried only when idle ones exist; the first sorted channel advertising
                // the sn is used.
                if (hasIdlePeers()) {

                    if (snPeerIndex.containsKey(sn)) {
                        for (DataChannel channel: channelRegistry.getSortedChannels()) {
                            if (channel.bitFieldHas(sn)) {
                                Logger.i("found sn %d from peer %s", sn, channel.remotePeerId);
                                target = channel;
                                break;
                            }
                        }

                    }
                }
                if (target != null) {
                    // The peer transfer gets getDcDownloadTimeout(), separate from the caller's
                    // getDownloadTimeout() wait below.
                    long timeout = config.getDcDownloadTimeout();
                    Logger.i("request ts from peer %s timeout %d", target.remotePeerId, timeout);
                    target.loadBufferFromPeer(piece.getPieceId(), piece.getSN(), new PeerPieceCallback(this, target, piece, headers), timeout);
                } else {
                    Logger.i("no target, loadPieceByHttp " + segId);
                    loadPieceByHttp(piece, headers);
                }
            }

        }
        // Returns the piece carried by the event; a failure event carries null.
        return (Piece) guardedObject.get(config.getDownloadTimeout());
    }

    private void loadFromCache(final Piece piece) {
        Logger.i(new StringBuilder("hit cache ").append(piece.getPieceId()).toString());
        // Updated at once, although the event fires later from the pool thread.
        lastLoadedSn = piece.getSN();
        FixedThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (pieceManager != null) {
                    final Piece cached = pieceManager.get(piece.getPieceId());
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // null if the piece left the cache after loadPiece looked: loadPiece returns null
                    GuardedObject.fireEvent(piece.getPieceId(), cached);
                }
            }
        });
    }

    /**
     * Tears down in order: cancels every call on the shared OkHttp client, stops the wait timer,
     * clears pending guarded objects, lets the subclass release, then empties the piece manager on
     * a pool thread; the null checks elsewhere cover that last step.
     */
    @Override
    public void destroy() {
        super.destroy();
        Logger.i("PieceScheduler destroy");

        Logger.w("cancelAllRequests");
        ProxyHttpHelper.getInstance().getOkHttpClient().dispatcher().cancelAll();

        uiHandler.removeCallbacks(waitForPeerTimeoutTask);

        GuardedObject.clear();

        release();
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

    /**
     * Serves a cached piece to a peer, or tells it the piece is not found.
     */
    @Override
    public void onDataChannelRequest(final DataChannel from, String pieceId, long sn, boolean urgent) {
        final Piece piece;
        if (LoggerUtil.isDebug()) Logger.d("onDataChannelRequest " + sn + " thread: " + Thread.currentThread().getName());
        if (pieceManager == null) return;

        if (pieceId == null) {
            pieceId = snToPieceId.get(sn);
        }

        if (pieceId != null && pieceManager.contains(pieceId)) {
            piece = pieceManager.get(pieceId);
            if (piece != null) {
                from.sendBuffer(piece.getBuffer(), piece.getPieceId(), piece.getSN());
            } else {
                from.sendPieceNotFound(pieceId, sn);
                Logger.i("notify piece removed " + sn);
                pieceManager.notifyPieceRemoved(sn, pieceId);
            }
        } else {
            // Also taken when no id was given and snToPieceId has no entry for the sn.
            from.sendPieceNotFound(pieceId, sn);
        }
    }

    /**
     * In wait-for-peer mode, zero peers releases any waiting loadPiece at once; any other count is
     * stored for the check in loadPiece and addPeer.
     */
    @Override
    public void notifyPeersLoaded(int peers) {
        Logger.i("notifyPeersLoaded " + peers);
        if (waitForPeer) {
            if (peers == 0) {
                CountDownLatch latch = peerWaitLatch;
                if (latch != null) {
                    latch.countDown();
                }
            } else {
                waitingPeers = peers;
            }
        }
    }

    @Override
    public void handshakePeer(DataChannel<Long> channel) {
        // Sends a snapshot copy of localSns along with the current peer count.
        if (channel != null) channel.sendMetaData(new HashSet<>(localSns), true, getPeersNum());
    }

    /**
     * Every sn the departing peer advertised is removed from the peer index.
     */
    @Override
    public void breakOffPeer(DataChannel<Long> channel) {
        super.breakOffPeer(channel);
        if (channel != null) {
            Set<Long> bitmap = channel.getBitmap();
            for (Long sn: bitmap) {
                removeSn(sn);
            }
        }
    }

    @Override
    public void onDataChannelLost(DataChannel from, long sn, String pieceId) {
        String remotePeerId = from.remotePeerId;
        if (LoggerUtil.isDebug()) Logger.d("dc %s lost %d", remotePeerId, sn);
        from.bitFieldRemove(sn);
        removeSn(sn);
    }

    @Override
    public void onDataChannelPieceAck(DataChannel from, String pieceId, long sn, long size, int uploadSpeed) {
        super.onDataChannelPieceAck(from, pieceId, sn, size, uploadSpeed);
    }

    /**
     * Releases a waiting loadPiece so it can fall back, then forgets that this peer has the sn and
     * lets the channel decide whether to choke.
     */
    @Override
    public void onDataChannelPieceNotFound(DataChannel from, String pieceId, long sn) {
        Logger.i("piece %d not found", sn);
        if (RequestTracker.isRequesting(sn)) {
            RequestTracker.clearRequesting(sn);
            CountDownLatch latch = peerWaitLatch;
            if (latch != null) latch.countDown();
        }
        from.bitFieldRemove(sn);
        removeSn(sn);

        from.checkIfNeedChoke();
    }

    /**
     * A timed-out transfer removes the whole peer.
     */
    @Override
    protected void onDownloadTimeout(DataChannel from, long sn, String pieceId, String reason) {
        if (from != null) {
            from.downloadTimeout();
            removePeer(from.remotePeerId);
        }
    }

    /**
     * Requests each sn the new peer lists that is not yet local.
     */
    @Override
    public void addPeer(DataChannel<Long> channel, JSONArray peerSnList) {
        super.addPeer(channel, peerSnList);

        for (int i = 0; i < peerSnList.size(); i++) {
            Long sn = peerSnList.getLong(i);
            if (!localSns.contains(sn)) {
                requestSn(sn);
            }
        }

        if (waitForPeer) {
            long sn = currentSn;
            String peerId = channel.remotePeerId;
            // In wait mode the peer either takes over the initial request with an urgent segment
            // request, or, once all expected peers have joined without it, releases the waiter.
            if (RequestTracker.isInitialRequest(sn)) {
                if (channel.bitFieldHas(sn)) {
                    Logger.i("found initial seg " + sn + " from peer " + peerId);
                    RequestTracker.setRequestingPeer(sn, peerId);
                    channel.sendRequestSegmentMsg(sn, true);
                } else {
                    CountDownLatch latch;
                    if (waitingPeers == getPeersNum() && (latch = peerWaitLatch) != null) {
                        latch.countDown();
                    }
                    RequestTracker.clearRequesting(sn);
                }
            }
        }
    }

    @Override
    public void onDataChannelHave(DataChannel from, long sn, String pieceId) {
        String remotePeerId = from.remotePeerId;
        if (LoggerUtil.isDebug()) Logger.d("dc %s have %d", remotePeerId, sn);
        from.bitFieldAdd(sn);
        if (!localSns.contains(sn)) {
            requestSn(sn);
        }
    }

    @Override
    public SegmentBase loadSegment(SegmentBase segment, Map<String, String> headers) {
        Logger.e("loadSegment not implemented");
        return null;
    }

    /**
     * Only the first copy of a piece id is stored; a duplicate is still reported but otherwise
     * ignored.
     */
    @Override
    public void onDataChannelResponse(DataChannel from, long sn, String pieceId, byte[] buf, int speed) {
        reportResponse(sn, buf.length, speed);

        if (pieceManager != null && !pieceManager.contains(pieceId)) {
            Piece newPiece = new Piece(sn, buf);

            onSegmentLoaded(sn);
            onPieceReceived(sn, pieceId, null);

            synchronized (cacheLock) {
                if (pieceManager != null) pieceManager.put(pieceId, newPiece);
            }
            if (LoggerUtil.isDebug()) Logger.d("cacheManager add piece %s", pieceId);

            snToPieceId.put(sn, pieceId);

            // Releasing the latch lets the waiting loadPiece find the piece in the cache and serve
            // it from there.
            if (RequestTracker.isRequesting(sn)) {
                RequestTracker.clearRequesting(sn);

                CountDownLatch latch = peerWaitLatch;
                if (latch != null) latch.countDown();
            }
        }
    }

    /**
     * Releases a waiting loadPiece so it falls back to HTTP or a partial range load.
     */
    @Override
    public void onDataChannelDownloadError(DataChannel from, String pieceId, long sn) {
        Logger.w("datachannel download error " + sn + " from " + from.remotePeerId);
        if (RequestTracker.isRequesting(sn)) {
            RequestTracker.clearRequesting(sn);
            CountDownLatch latch = peerWaitLatch;
            if (latch != null) latch.countDown();
        }
    }
}
