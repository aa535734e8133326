/*
 * Serves each piece request from a local disk cache, from peers over data channels, or over HTTP,
 * and tells peers what this node holds. loadPiece registers a GuardedObject for the piece id,
 * starts one source, then blocks until a callback fires that id or the download timeout passes.
 * completedSNs, snRefCounts and snToPieceId are shared with DiskPieceObserver, which undoes them
 * when the cache evicts a piece. requestingPeers and pendingLatch let a request wait for a peer
 * transfer already under way. Subclasses supply peer notification at start and resource release on
 * destroy.
 */
package com.galvilor.core.piece;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.download.GuardedObject;
import com.galvilor.core.p2p.BaseScheduler;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.p2p.PeerChannelMap;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.FixedThreadPool;
import com.galvilor.core.utils.ProxyHttpHelper;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class PieceScheduler extends BaseScheduler {

    /**
     * Volatile because destroy clears and nulls it on a pool thread; uses check for null first,
     * and cache writes repeat the check under lock.
     */
    private volatile PieceManager pieceManager;
    /**
     * Sequence numbers held here. It is a synchronized set, so iterating it must hold its monitor,
     * as handshakePeer does.
     */
    protected Set<Long> completedSNs;
    /**
     * For each sequence number not yet completed here, how many peers have advertised it; a
     * missing entry means none. For example, two peers announce 7 so it reads 2, one reports it
     * lost so 1, the other leaves and the entry goes.
     */
    protected Map<Long, Integer> snRefCounts;
    /**
     * Lets peer requests that carry only a sequence number find the cache key.
     */
    Map<Long, String> snToPieceId;
    /**
     * Sequence number to the id of the peer a transfer is awaited from; an entry is removed when
     * that sn is answered, not found or fails.
     */
    protected HashMap<Long, String> requestingPeers;
    protected volatile long currentSN;
    protected long lastSN;
    /**
     * A single waiting slot, so at most one loadPiece waits at a time; it is counted down when any
     * requested sn is answered, not found or fails.
     */
    private CountDownLatch pendingLatch;

    /**
     * -1 until the constructor reads the tracker's end sequence number.
     */
    protected long endSN = -1;

    public PieceScheduler(P2pConfig config, P2pStatisticsListener p2pStatisticsListener) {
        super(config, p2pStatisticsListener);

        endSN = TrackerClient.getEndSN();
        // The configured max buffer size becomes the piece cache's capacity.
        long capacity = config.getMaxBufferSize();
        completedSNs = Collections.synchronizedSet(new HashSet<>());
        peers = new PeerChannelMap();
        snRefCounts = new ConcurrentHashMap<>();
        snToPieceId = new ConcurrentHashMap<>();
        requestingPeers = new HashMap<>();

        Logger.d("scheduler cacheDir: " + TrackerClient.getCacheDir());

        // 初始化pieceManager
        pieceManager = new PieceManager(capacity, TrackerClient.getCacheDir());
        // The observer is attached before peers are notified, so from then on disk evictions
        // update the shared maps.
        pieceManager.setObserver(new DiskPieceObserver(this));
        notifyPeers();
    }

    /**
     * Returns null unless some peer is idle and snRefCounts shows at least one peer advertised sn.
     * It then sorts the available channels by their natural order and takes the first whose
     * bitfield has sn.
     */
    private DataChannel findPeerWithSN(long sn) {

        if (!hasIdlePeers()) {
            return null;
        }

        boolean hasPeer = snRefCounts.containsKey(sn);

        DataChannel bestChannel = null;
        if (hasPeer) {
            ArrayList<DataChannel> peerList = peers.getAvailableChannels();
            Collections.sort(peerList);
            for (DataChannel datachannel : peerList) {
                if (datachannel.bitFieldHasSN(sn)) {
                    bestChannel = datachannel;
                    Logger.i("found sn %d from peer %s", sn, datachannel.remotePeerId);
                    break;
                }
            }
        }

        return bestChannel;
    }

    protected abstract void notifyPeers();

    /**
     * The event fires first, so the blocked loadPiece is released before the caching and peer
     * notification that follow.
     */
    final void loadPieceFromHttp(final Piece piece, final Map<String, String> headers) {
        PieceHttpLoader.loadPieceAsync(piece, headers, new PieceLoaderCallback() {
            @Override
            public void onResponse(Piece piece) {
                Logger.d("GuardedObject fireEvent " + piece.getPieceId());
                GuardedObject.fireEvent(piece.getPieceId(), piece);
                snToPieceId.put(piece.getSN(), piece.getPieceId());
                // Checked again under lock because destroy may null pieceManager on another thread
                // between this check and the put.
                if (pieceManager != null && !pieceManager.containsPiece(piece.getPieceId())) {
                    synchronized (lock) {
                        if (pieceManager != null) pieceManager.putPiece(piece.getPieceId(), piece);
                    }
                }
                // A sequence that is already complete, for example one fetched twice, stops here,
                // so peers get no second have message and the bytes are not counted twice.
                if (completedSNs.contains(piece.getSN())) {
                    return;
                }
                lastSN = piece.getSN();
                markSNCached(piece.getSN());
                notifyAllPeers(piece.getSN());
                addHttpDownloaded(piece.getBuffer().length);
            }

            @Override
            public void onFailure(String key, boolean isSwitch) {
                Logger.w("PieceHttpLoader GuardedObject fireEvent null " + key);
                GuardedObject.fireEvent(key, null);
            }
        });
    }

    /**
     * Finishes a piece a peer delivered in part by fetching from partialData.length to the end and
     * merging. For example, 4000 peer bytes of a 10000-byte piece lead HTTP to return 6000, the
     * merged buffer is 10000, and only 6000 count as HTTP traffic.
     */
    final void loadPieceFromHttpRange(final byte[] partialData, final Piece piece, final Map<String, String> headers) {
        PieceHttpLoader.loadPieceRangeAsync(piece, headers, partialData.length, new PieceRangeLoaderCallback() {
            @Override
            public void onResponse(byte[] results) {
                Logger.d("receive piece from http size %d segId %s", results.length, piece.getPieceId());
                byte[] data = UtilFunc.mergeBytes(partialData, results);
                piece.setBuffer(data);
                GuardedObject.fireEvent(piece.getPieceId(), piece);
                snToPieceId.put(piece.getSN(), piece.getPieceId());
                if (pieceManager != null && !pieceManager.containsPiece(piece.getPieceId())) {
                    synchronized (lock) {
                        if (pieceManager != null) pieceManager.putPiece(piece.getPieceId(), piece);
                    }
                }
                if (completedSNs.contains(piece.getSN())) {
                    return;
                }
                lastSN = piece.getSN();
                markSNCached(piece.getSN());
                notifyAllPeers(piece.getSN());
                addHttpDownloaded(results.length);
            }

            @Override
            public void onFailure(String key, boolean isSwitch) {
                Logger.w("PieceHttpLoader range request GuardedObject fireEvent null " + key);
                GuardedObject.fireEvent(key, null);
            }
        });
    }

    /**
     * Sends have only to connected peers whose known bitfield lacks sn.
     */
    private void notifyAllPeers(long sn) {
        Logger.d("notifyAllPeers " + sn);
        for (DataChannel peer : this.peers.getChannels()) {
            if (peer.connected) {
                if (!peer.bitFieldHasSN(sn)) {
                    peer.sendMsgHave(sn);
                }
            }
        }
    }

    /**
     * Completion drops the ref count, since snRefCounts only tracks pieces still wanted; a
     * repeated call does nothing.
     */
    private void markSNCached(long sn) {
        if (completedSNs.contains(sn)) return;
        completedSNs.add(sn);
        snRefCounts.remove(sn);
    }

    /**
     * Reads the piece back from the cache on a pool thread and fires its id, so the blocked
     * loadPiece returns it.
     */
    private void handleCacheHit(final Piece cached) {
        Logger.i("hit cache " + cached.getPieceId());
        lastSN = cached.getSN();
        FixedThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (pieceManager != null) {
                    Piece piece = pieceManager.getPiece(cached.getPieceId());
                    GuardedObject.fireEvent(piece.getPieceId(), piece);
                }
            }
        });

    }

    /**
     * Starts at 1 on the first advertisement and adds one for each further one.
     */
    private void incrementRefCount(long sn) {
        if (!snRefCounts.containsKey(sn)) {
            snRefCounts.put(sn, 1);
        } else {
            Integer counter = snRefCounts.get(sn);
            if (counter == null) return;
            snRefCounts.put(sn, counter + 1);
        }
    }

    /**
     * Removes the entry at 1 instead of storing 0, so containsKey in findPeerWithSN keeps meaning
     * at least one peer; unknown sns are ignored.
     */
    private void decrementRefCount(long sn) {
        if (snRefCounts.containsKey(sn)) {
            Integer counter = snRefCounts.get(sn);
            if (counter == null) return;
            if (counter == 1) {
                snRefCounts.remove(sn);
            } else {
                snRefCounts.put(sn, counter - 1);
            }
        }
    }

    /**
     * Cancels every queued and running call on the shared client, then runs subclass cleanup, then
     * clears and nulls the cache on a pool thread; callbacks still running see null and skip
     * caching.
     */
    @Override
    public void destroy() {
        super.destroy();
        Logger.i("PieceScheduler destroy");
        Logger.w("cancelAllRequests");
        ProxyHttpHelper.getInstance().getOkHttpClient().dispatcher().cancelAll();
        releaseResources();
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
     * Blocks the caller until the piece id fires or config.getDownloadTimeout() passes; the
     * GuardedObject is created first, so it exists before any source can fire.
     */
    @Override
    public Piece loadPiece(Piece piece, Map<String, String> headers) {
        currentSN = piece.getSN();
        GuardedObject<Piece> guardedObject = GuardedObject.create(piece.getPieceId());
        long sn = piece.getSN();
        String pieceId = piece.getPieceId();

        if (pieceManager != null && pieceManager.containsPiece(pieceId)) {
            handleCacheHit(piece);
        } else {
            // Waits only when a peer transfer for sn is pending and no other call is already
            // waiting; a second caller at the same time takes the normal peer-or-HTTP path.
            if (requestingPeers.containsKey(sn) && pendingLatch == null) {
                Logger.i("waiting for requesting sn " + sn);
                pendingLatch = new CountDownLatch(1);
                long timeout = 3000L;
                try {
                    Logger.i("latch await for " + timeout);
                    // Returns early on a count down from a peer answer, not-found or error, and
                    // otherwise after 3 s; an interrupt is swallowed and the slot is reset either
                    // way.
                    pendingLatch.await(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    pendingLatch = null;
                }
                if (pieceManager != null && pieceManager.containsPiece(pieceId)) {
                    handleCacheHit(piece);
                } else {

                    DataChannel peer = null;
                    String peerId = requestingPeers.get(sn);

                    if (peerId != null) peer = peers.getChannel(peerId);
                    byte[] buffer = new byte[0];
                    try {
                        if (peer != null) buffer = peer.getLoadedBuffer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reuses the partial bytes only if the channel's current buffer is this sn and
                    // is not empty; for example, 2500 bytes give an HTTP range from 2500.
                    if (peer != null && peer.getCurrentBufSN() == sn && buffer.length > 0) {
                        Logger.i("miss cache, target has loaded partial");
                        loadPieceFromHttpRange(buffer, piece, headers);
                    } else {
                        Logger.i("miss cache turn to http piece " + pieceId);
                        if (peer != null) peer.checkIfNeedClose();
                        loadPieceFromHttp(piece, headers);
                    }
                }
            } else {
                DataChannel channel = findPeerWithSN(sn);
                if (channel != null) {
                    // The peer transfer uses its own data-channel timeout; P2pPieceCallback falls
                    // back to HTTP if it fails.
                    long downloadTimeout = config.getDcDownloadTimeout();
                    Logger.i("request ts from peer %s timeout %d", channel.remotePeerId, downloadTimeout);
                    channel.loadBufferFromPeer(piece.getPieceId(), piece.getSN(), new P2pPieceCallback(this, channel, piece, headers), downloadTimeout);
                } else {
                    Logger.i("loadPieceByHttp " + pieceId);
                    loadPieceFromHttp(piece, headers);
                }
            }
        }

        return guardedObject.get(config.getDownloadTimeout());
    }

    protected abstract void releaseResources();

    /**
     * Serves a peer's request from the cache. A null pieceId is looked up through snToPieceId; an
     * unmapped sn or a cache miss gets a not-found reply.
     */
    @Override
    public void onDataChannelRequest(String peerId, String pieceId, long toSN, boolean urgent) {
        // onDataChannelRequest 接收到dc请求，需要将对应数据通过dc发送回去
        Logger.d("onDataChannelRequest " + toSN + " thread: " + Thread.currentThread().getName());
        DataChannel channel = peers.getChannel(peerId);
        if (channel != null && pieceManager != null) {
            if (pieceId == null) {
                pieceId = snToPieceId.get(toSN);
            }
            if (pieceId != null && pieceManager.containsPiece(pieceId)) {
                Piece piece = pieceManager.getPiece(pieceId);
                if (piece != null) {
                    channel.sendBuffer(piece.getBuffer(), piece.getPieceId(), 0, piece.getSN());
                } else {
                    // containsPiece was true but getPiece gave null, so the peer is told not found
                    // and the cache drops the sn.
                    channel.sendPieceNotFound(pieceId, toSN);
                    Logger.i("notify piece removed " + toSN);
                    pieceManager.removePieceBySN(toSN);
                }
            } else {
                channel.sendPieceNotFound(pieceId, toSN);
            }
        }
    }

    @Override
    public void handshakePeer(DataChannel peer) {
        if (peer != null) {
            // Copies under the set's monitor so concurrent adds cannot break the iteration, then
            // sends the copy as metadata.
            synchronized (completedSNs) {
                peer.sendMetaData(new HashSet<>(completedSNs));
            }
        }
    }

    @Override
    public void breakOffPeer(DataChannel peer) {
        super.breakOffPeer(peer);
        if (peer != null) {
            // Each sn the leaving peer advertised loses one count.
            for (Long sn : peer.getBitmap()) {
                decrementRefCount(sn);
            }
        }
    }

    @Override
    public void onDataChannelLostSN(String peerId, long sn) {
        Logger.d("dc %s lost %d", peerId, sn);
        DataChannel channel = peers.getChannel(peerId);
        if (channel == null) return;
        // Dropping sn from the bitfield and the count stops findPeerWithSN from choosing this peer
        // for it.
        channel.bitFieldRemoveSN(sn);
        decrementRefCount(sn);
    }

    @Override
    public void onDataChannelPieceAck(String peerId, String pieceId, long sn, long size) {
        super.onDataChannelPieceAck(peerId, pieceId, sn, size);
    }

    /**
     * Releases any waiter so loadPiece can fall back without waiting the full 3 s, then drops sn
     * from the peer's bitfield and count.
     */
    @Override
    public void onDataChannelPieceNotFound(String peerId, String pieceId, long sn) {
        DataChannel channel = peers.getChannel(peerId);
        Logger.i("piece %d not found", sn);
        if (requestingPeers.containsKey(sn)) {
            requestingPeers.remove(sn);
            if (pendingLatch != null) {
                pendingLatch.countDown();
            }
        }
        if (channel != null) {
            channel.bitFieldRemoveSN(sn);
            decrementRefCount(sn);
        }
    }

    @Override
    public void onDataChannelHaveSN(String peerId, long sn) {
        Logger.d("dc %s have %d", peerId, sn);
        DataChannel channel = peers.getChannel(peerId);
        if (channel != null) {
            channel.bitFieldAddSN(sn);
            // Completed sns are not counted, because markSNCached removed their count.
            if (!completedSNs.contains(sn)) incrementRefCount(sn);
        }
    }

    @Override
    public void addPeer(DataChannel channel, JSONArray array) {
        // array holds the sns from the new peer's metadata; each one not yet completed adds a
        // count.
        super.addPeer(channel, array);
        for (int i = 0; i < array.size(); i++) {
            Long sn = array.getLong(i);
            if (!completedSNs.contains(sn)) incrementRefCount(sn);
        }
    }

    /**
     * Caches a peer-delivered piece only if its id is not cached yet; a duplicate is ignored
     * entirely, including traffic counting.
     */
    @Override
    public void onDataChannelResponse(String peerId, int level, long sn, String pieceId, byte[] data) {

        if (pieceManager != null && !pieceManager.containsPiece(pieceId)) {
            Piece piece = new Piece(sn, data);
            markSNCached(sn);
            notifyAllPeers(sn);
            synchronized (lock) {
                if (pieceManager != null) pieceManager.putPiece(pieceId, piece);
            }
            Logger.d("cacheManager add piece %s", pieceId);
            snToPieceId.put(sn, pieceId);
            // Counting down lets a loadPiece waiting on this sn find it in the cache.
            if (requestingPeers.containsKey(sn)) {
                requestingPeers.remove(sn);
                if (pendingLatch != null) {
                    pendingLatch.countDown();
                }
            }
            addP2pDownloaded(data.length);
        }
    }

    /**
     * This scheduler does not handle segments; calls only log.
     */
    @Override
    public void loadSegment(Segment segment, Map<String, String> headers) {
        Logger.e("loadSegment not implemented");
    }

    /**
     * Frees any waiter so it checks the peer's partial buffer or goes to HTTP; the peer's bitfield
     * and counts stay as they are.
     */
    @Override
    public void onDataChannelDownloadError(String peerId, String pieceId, long sn) {

        Logger.w("datachannel download error " + sn + " from " + peerId);
        if (requestingPeers.containsKey(sn)) {
            requestingPeers.remove(sn);
            if (pendingLatch != null) {
                pendingLatch.countDown();
            }
        }
    }
}
