/*
 * Loads numbered file pieces for a caller that blocks until each piece arrives, serving it from
 * the local piece cache, from a connected peer over a data channel, or over HTTP, and shares
 * cached pieces with peers. loadPiece registers a GuardedObject keyed by the piece id, starts one
 * loader path, and waits; each path ends by firing that object with the piece or null. Shared maps
 * track which sequence numbers (SNs) are downloaded, how many peers advertise each missing SN,
 * which SNs have an outstanding prefetch and to which peer, and which piece id belongs to each SN.
 * Two runnables that repost themselves on the main looper drive periodic prefetching and the
 * closing of idle peers, and destroy removes them. Data-channel callbacks update peer bitfields
 * and counters, cache received pieces, and announce new SNs to connected peers.
 */
package com.galvilor.core.download;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.DataChannelMsgListener;
import com.galvilor.core.p2p.LoaderCallback;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.p2p.PeerManager;
import com.galvilor.core.p2p.Scheduler;
import com.galvilor.core.piece.Piece;
import com.galvilor.core.piece.PieceHttpLoader;
import com.galvilor.core.piece.PieceLoaderCallback;
import com.galvilor.core.piece.PieceManager;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.FixedThreadPool;
import com.galvilor.core.utils.ProxyHttpHelper;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * File download scheduler
 */
public class FileScheduler implements DataChannelMsgListener, Scheduler {

    /**
     * Static, so it is shared by all instances; it runs the periodic tasks and every listener
     * callback on the main thread.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    //Max number of peers to prefetch from in one round
    private static final int PREFETCH_CONCURRENCY_MAX = 10;
    //Number of peers requested in the last prefetch round
    private int prefetchCount = 0;

    //monitor
    P2pStatisticsListener p2pListener;
    /**
     * Kilobytes received from peers, added in onDataChannelResponse and lowered by
     * decreP2pDownloadedBy, which never takes it below zero.
     */
    private long p2pDownloaded;
    /**
     * Kilobytes uploaded to peers, added from piece acks in onDataChannelPieceAck.
     */
    private long p2pUploaded;
    /**
     * Kilobytes loaded by full or partial HTTP loads, counted once per newly downloaded SN.
     */
    long httpDownloaded;
    /**
     * When set, addPeer switches each newly added channel to share-only.
     */
    private boolean shareOnly;
    /**
     * Non-null only while loadPiece waits up to 3 seconds for a prefetched SN; the response,
     * not-found and download-error handlers count it down so the wait ends as soon as that SN is
     * settled. loadPiece starts a wait only when this is null.
     */
    private CountDownLatch waitLatch; //waiting for requesting segment latch

    /**
     * Supplies the cache size, the maximum peer connections, the per-peer download timeout and the
     * overall wait in loadPiece.
     */
    private final P2pConfig config;

    //download records
    Set<Long> downloadedSNs;    //Downloaded segment
    /**
     * SN to the number of peers advertising it while it is not yet downloaded. Metadata and have
     * messages raise it, lost and not-found messages lower it, and the entry is dropped once the
     * SN is downloaded or its count reaches zero. Prefetch and peer lookup in loadPiece consider
     * only SNs present here.
     */
    Map<Long, Integer> requestCounts = new ConcurrentHashMap<>();
    /**
     * Last SN of the file as reported by the tracker; prefetch stops once its target passes this
     * value.
     */
    long endSN = -1;

    /**
     * Holds the open data channels keyed by remote peer id.
     */
    PeerManager peerManager = new PeerManager();

    //pending sn to peer id
    Map<Long, String> pendingRequests;
    /**
     * Filled whenever a piece is cached, so that a peer request carrying only an SN can be
     * resolved to a cached piece.
     */
    Map<Long, String> snToPieceId; // sn to piece id
    /**
     * Latest SN served from cache or newly completed over HTTP; prefetch does nothing while it is
     * 0 or equal to endSN.
     */
    long lastSN;
    /**
     * SN that loadPiece is currently serving; it is volatile because prefetch reads it on pool
     * threads to choose where to start.
     */
    volatile long currentSN;
    /**
     * Serializes puts into pieceManager, which arrive from HTTP callbacks and from data-channel
     * threads.
     */
    final Object cacheLock = new Object();  // cache lock
    /**
     * Volatile because destroy sets it to null on a pool thread; each user checks for null before
     * touching it.
     */
    volatile PieceManager pieceManager;
    /**
     * Caps how many SNs one prefetch round steps over, whether or not a request is sent for them.
     */
    int maxPrefetchAttempts;
    /**
     * Prefetch starts this many SNs after currentSN.
     */
    int prefetchOffset;
    /**
     * SN most recently evicted from the disk cache; prefetching pauses while currentSN is within
     * 30 SNs after it.
     */
    long lastRemovedSN = -1;

    public FileScheduler(final P2pConfig config, P2pStatisticsListener listener) {
        this.p2pListener = listener;
        this.config = config;
        // endSN is read before the tasks are built because the prefetch round compares against it.
        endSN = TrackerClient.getEndSN();
        // Each tick computes its next delay from the previous round's count, resets the count,
        // runs a round on the pool, and reposts itself.
        prefetchTask = new Runnable() {
            @Override
            public void run() {
                // The delay is taken before prefetchCount is reset, so it reflects the round that
                // just finished.
                long delay = getCheckDelay();
                Logger.d("loaded peers " + prefetchCount + " next checkDelay is " + delay);
                prefetchCount = 0;
                FixedThreadPool.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // A round is skipped when nothing has loaded yet, the last SN is reached,
                        // an eviction happened within 30 SNs before currentSN, or no peer is idle.
                        if (lastSN == 0 || lastSN == endSN || (lastRemovedSN > 0 && currentSN - lastRemovedSN <= 30) ||
                                !hasIdlePeers())
                            return;
                        ArrayList<DataChannel> peers = peerManager.getAvailableChannels();
                        int requested = 0;
                        // With currentSN 40 and prefetchOffset 2, the walk starts at SN 42.
                        long targetSN = currentSN;
                        targetSN += prefetchOffset;
                        HashSet<DataChannel> requestedPeers = new HashSet<>();
                        // A round ends after 10 distinct peers get a request, once every available
                        // peer has one, or after maxPrefetchAttempts SNs. For example, with 3
                        // available peers it stops as soon as 3 peers have been asked.
                        while (requestedPeers.size() < PREFETCH_CONCURRENCY_MAX && requestedPeers.size() < peers.size() && requested < maxPrefetchAttempts) {
                            if (targetSN > endSN) {
                                return;
                            }
                            // Downloaded SNs are passed over without counting against
                            // maxPrefetchAttempts.
                            if (downloadedSNs.contains(targetSN)) {
                                targetSN++;
                                continue;
                            }
                            // A request is sent only for an SN that some peer advertises and that
                            // has no outstanding request, and never for currentSN itself.
                            if (targetSN != currentSN &&
                                    requestCounts.containsKey(targetSN) &&
                                    !pendingRequests.containsKey(targetSN)) {
                                // The first peer not yet used in this round whose bitfield holds
                                // the SN gets the request, so each peer receives at most one
                                // request per round.
                                for (DataChannel peer : peers) {
                                    if (requestedPeers.contains(peer)) {
                                        continue;
                                    }
                                    if (peer.bitFieldHasSN(targetSN)) {
                                        Logger.i("request prefetch %d from peer %s", targetSN, peer.remotePeerId);
                                        peer.sendRequestSegmentMsg(targetSN, false);
                                        requestedPeers.add(peer);
                                        // Recording the peer lets loadPiece wait for this prefetch
                                        // or take its partial buffer if the SN is needed before it
                                        // completes.
                                        pendingRequests.put(targetSN, peer.remotePeerId);
                                        break;
                                    }
                                }
                            }
                            targetSN++;
                            requested++;
                        }
                        // getCheckDelay reads this count on the next tick.
                        prefetchCount = requestedPeers.size();
                    }
                });
                // The task reposts whether or not the round ran, so the loop continues until
                // destroy removes it.
                mainHandler.postDelayed(this, delay);
            }
        };
        idlePeerCheckTask = new Runnable() {
            @Override
            public void run() {
                FixedThreadPool.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The idle check runs on the pool every 15 seconds.
                        long now = System.currentTimeMillis();
                        for (DataChannel dataChannel : peerManager.getChannels()) {
                            // Whole seconds since the last data exchange with this peer.
                            long seconds = (now - dataChannel.dataExchangeTs)/1000;
                            // A peer idle for more than 5 minutes is closed only while the
                            // connection count is at least half the maximum; with a maximum of 20,
                            // that means 10 or more peers.
                            if (seconds > 300 && peerManager.peerCount() >= config.getMaxPeerConns()/2) {
                                Logger.i("peer "+dataChannel.remotePeerId + " idle for "+seconds+", close it");
                                dataChannel.sendMsgClose();
                            }
                        }
                    }
                });
                mainHandler.postDelayed(this, 15 * 1000);
            }
        };
        maxPrefetchAttempts = 150;
        prefetchOffset = 2;

        // The first prefetch tick comes after 3 seconds, since prefetchCount is still 0.
        mainHandler.postDelayed(prefetchTask, getCheckDelay());
        mainHandler.postDelayed(idlePeerCheckTask, 15 * 1000);

        long maxUploadableSegments = config.getMaxBufferSize();
        // Synchronized because pool, HTTP and channel threads all read and write it; handshakePeer
        // also locks it while copying.
        downloadedSNs = Collections.synchronizedSet(new HashSet<>());
        pendingRequests = new ConcurrentHashMap<>();
        snToPieceId = new ConcurrentHashMap<>();


        Logger.d("scheduler cacheDir: " + TrackerClient.getCacheDir());
        pieceManager = new PieceManager(maxUploadableSegments, TrackerClient.getCacheDir());
        // On disk eviction the scheduler forgets the SN and tells peers it is gone.
        pieceManager.setObserver(new PieceManager.Observer() {

            @Override
            public void onDiskPieceRemoved(long sn) {
                // Recorded before the downloaded check, so the prefetch pause applies to any
                // evicted SN.
                lastRemovedSN = sn;
                if (downloadedSNs.contains(sn)) {
                    downloadedSNs.remove(sn);
                    requestCounts.remove(sn);
                    snToPieceId.remove(sn);
                    // Connected peers receive a lost message so they drop the SN from their view
                    // of this peer.
                    for (DataChannel dataChannel : peerManager.getChannels()) {
                        if (dataChannel.connected) {
                            dataChannel.sendMsgLost(sn);
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads a whole piece over HTTP. Failure fires null so the waiting loadPiece returns without a
     * piece. Success hands the piece to the waiter, caches it if absent, and, the first time its
     * SN completes, marks it downloaded, announces it and adds to the HTTP total.
     */
    final void loadFromHttp(final Piece piece, Map<String, String > headers) {
        PieceHttpLoader.loadPieceAsync(piece, headers, new PieceLoaderCallback() {
            @Override
            public void onFailure(String pieceId, boolean isTimeout) {
                Logger.w("PieceHttpLoader GuardedObject fireEvent null "+pieceId);
                GuardedObject.fireEvent(pieceId, null);
            }

            @Override
            public void onResponse(Piece loadedPiece) {
                Logger.d("GuardedObject fireEvent " + loadedPiece.getPieceId());
                GuardedObject.fireEvent(loadedPiece.getPieceId(), loadedPiece);
                snToPieceId.put(piece.getSN(), piece.getPieceId());
                // The null check is repeated inside the lock because destroy can clear
                // pieceManager in between.
                if (pieceManager != null && !pieceManager.containsPiece(piece.getPieceId())) { // if miss cache
                    synchronized (cacheLock) {
                        if (pieceManager != null) {
                            pieceManager.putPiece(piece.getPieceId(), piece);
                        }
                    }
                }
                // Guarding on downloadedSNs keeps a repeated load of the same SN from being
                // announced or counted twice.
                if (!downloadedSNs.contains(piece.getSN())) {
                    lastSN = piece.getSN();
                    markDownloaded(piece.getSN());
                    notifyAllPeers(piece.getSN());
                    // Integer division: a 1500-byte piece counts as 1 KB, and anything under 1024
                    // bytes counts as 0.
                    final long kb = loadedPiece.getBuffer().length/1024;
                    httpDownloaded += kb;
                    if (p2pListener != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                p2pListener.onHttpDownloaded(kb);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * lastSN is updated here so prefetching can run; the cache read and the firing of the waiter
     * happen on the pool.
     */
    private void loadFromCache(Piece piece) {
        Logger.i("hit cache "+piece.getPieceId());
        lastSN = piece.getSN();
        FixedThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (pieceManager != null) {
                    Piece cachedPiece = pieceManager.getPiece(piece.getPieceId());
                    GuardedObject.fireEvent(cachedPiece.getPieceId(), cachedPiece);
                }
            }
        });
    }

    /**
     * Fetches over HTTP only the bytes after partialBuf.length and appends them to the bytes
     * already received from a peer, then handles the result like a full HTTP load.
     */
    final void loadPartialBuffer(final byte[] partialBuf, final Piece piece, final Map<String, String > headers) {
        PieceHttpLoader.loadPartialPiece(piece, headers, partialBuf.length, new PieceLoaderCallback() {
            @Override
            public void onFailure(String pieceId, boolean isTimeout) {
                Logger.w("load partial piece failure "+pieceId);
                // No piece, so the reader turns to a whole HTTP load instead of reading an empty
                // buffer.
                GuardedObject.fireEvent(piece.getPieceId(), null);
            }

            @Override
            public void onResponse(Piece rest) {
                Logger.d("GuardedObject fireEvent onLoadPartialBuffer " + rest.getPieceId());
                // For example, 40000 bytes from the peer plus 60000 fetched bytes give a
                // 100000-byte buffer with the peer's bytes first.
                byte[] merged = new byte[partialBuf.length + rest.getBuffer().length];
                System.arraycopy(partialBuf, 0, merged, 0, partialBuf.length);
                System.arraycopy(rest.getBuffer(), 0, merged, partialBuf.length, rest.getBuffer().length);
                piece.setBuffer(merged);
                GuardedObject.fireEvent(piece.getPieceId(), piece);

                if (!downloadedSNs.contains(piece.getSN())) {
                    lastSN = piece.getSN();
                    markDownloaded(piece.getSN());
                    notifyAllPeers(piece.getSN());
                    final long kb = piece.getBuffer().length/1024;
                    httpDownloaded += kb;
                    if (p2pListener != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                p2pListener.onHttpDownloaded(kb);
                            }
                        });
                    }
                }
            }
        });
    }

    // Periodically prefetches segments from idle peers
    private Runnable prefetchTask;
    /**
     * Returns 3 seconds after a round that requested nothing, otherwise 0.67 seconds plus 0.33
     * seconds per peer asked: about 1000 ms for 1 peer, about 1660 ms for 3 and about 3970 ms for
     * 10.
     */
    final long getCheckDelay() {
        if (prefetchCount == 0) {
            return 3000;
        } else {
            return (long) ((prefetchCount*0.33 + 0.67) * 1000);
        }
    }

    // Regularly check if peers are idle
    private Runnable idlePeerCheckTask;

    /**
     * The peer id list is taken on the calling thread and handed to the listener on the main
     * thread.
     */
    private void notifyPeers() {
        final ArrayList<String> peers = peerManager.getPeerIds();
        if (p2pListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    p2pListener.onPeers(peers);
                }
            });
        }
    }

    /**
     * Sets an absent SN to 1 and adds 1 otherwise; a null from get, as when another thread removed
     * the entry after the containsKey check, leaves the map unchanged.
     */
    private void incrementRequestCount(long sn) {
        if (!requestCounts.containsKey(sn)) {
            requestCounts.put(sn, 1);
        } else {
            Integer counts = requestCounts.get(sn);
            if (counts == null) {
                return;
            }
            requestCounts.put(sn, counts + 1);
        }

    }

    /**
     * Does nothing for an absent SN and removes the entry instead of storing 0, so an SN no peer
     * advertises drops out of prefetch and peer lookup.
     */
    private void decrementRequestCount(long sn) {
        if (!requestCounts.containsKey(sn)) {
            return;
        }
        Integer counts = requestCounts.get(sn);
        if (counts == null) {
            return;
        }
        if (counts == 1) {
            requestCounts.remove(sn);
        } else {
            requestCounts.put(sn, counts - 1);
        }
    }

    /**
     * The request count is dropped because a downloaded SN is no longer requested from peers.
     */
    final void markDownloaded(long seqNum) {
        if (!downloadedSNs.contains(seqNum)) {
            downloadedSNs.add(seqNum);
            requestCounts.remove(seqNum);
        }
    }

    /**
     * Sends a have message only to connected peers whose bitfield does not already show the SN.
     */
    final void notifyAllPeers(long sn) {
        Logger.d("notifyAllPeers " + sn);
        for (DataChannel dataChannel : peerManager.getChannels()) {
            if (dataChannel.connected && !dataChannel.bitFieldHasSN(sn)) {
                dataChannel.sendMsgHave(sn);
            }
        }
    }

    @Override
    public void setP2pListener(P2pStatisticsListener listener) {
        this.p2pListener = listener;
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

    /**
     * Cancels every call queued or running on the shared OkHttp client, stops both periodic tasks,
     * and clears the piece manager on the pool; the cleared peer list is then reported, so the
     * listener receives an empty list.
     */
    @Override
    public void destroy() {
        Logger.w("cancelAllRequests");
        ProxyHttpHelper.getInstance().getOkHttpClient().dispatcher().cancelAll();
        Logger.i("handler removeCallbacks");
        mainHandler.removeCallbacks(prefetchTask);
        mainHandler.removeCallbacks(idlePeerCheckTask);
        FixedThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (pieceManager != null) {
                    pieceManager.clear();
                    pieceManager = null;
                }
            }
        });
        peerManager.clear();
        notifyPeers();
        Logger.i("FileScheduler destroy");
    }

    /**
     * Clamped at zero, so subtracting 8 from 5 leaves 0.
     */
    @Override
    public void decreP2pDownloadedBy(long num) {
        if (p2pDownloaded >= num) {
            p2pDownloaded -= num;
        } else {
            p2pDownloaded = 0;
        }
    }

    @Override
    public void decreP2pUploadedBy(long num) {
        if (p2pUploaded >= num) {
            p2pUploaded -= num;
        } else {
            p2pUploaded = 0;
        }
    }

    @Override
    public void decreHttpDownloadedBy(long num) {
        if (httpDownloaded >= num) {
            httpDownloaded -= num;
        } else {
            httpDownloaded = 0;
        }
    }

    @Override
    public int getPeersNum() {
        return peerManager.peerCount();
    }

    @Override
    public void setShareOnly(boolean shareOnly) {
        this.shareOnly = shareOnly;
    }

    /**
     * Iterating a synchronized set requires holding its lock, so the copy sent as metadata is made
     * inside the block.
     */
    @Override
    public void handshakePeer(DataChannel dataChannel) {
        if (dataChannel != null) {
            synchronized (downloadedSNs) {
                dataChannel.sendMetaData(new HashSet<>(downloadedSNs));
            }
        }
    }

    /**
     * Drops the changed peer's channel and reports the new peer list.
     */
    @Override
    public void notifyPeersChange(String remotePeerId) {
        peerManager.removeChannel(remotePeerId);
        notifyPeers();
    }

    /**
     * Registers the channel, routes its messages to this scheduler, and counts each SN in the
     * peer's metadata that is not yet downloaded as available from one more peer.
     */
    @Override
    public void addPeer(DataChannel dataChannel, JSONArray meta) {
        peerManager.addChannel(dataChannel.remotePeerId, dataChannel);
        dataChannel.setMsgListener(this);

        if (shareOnly) {
            dataChannel.shareOnly();
        }

        for (int i=0; i<meta.size(); i++) {
            Long sn = meta.getLong(i);
            if (downloadedSNs.contains(sn)) {
                continue;
            }
            incrementRequestCount(sn);
        }

        notifyPeers();
    }

    /**
     * Sets currentSN, registers the waiter, then tries the cache, an outstanding prefetch, a peer,
     * or HTTP in that order, and blocks for the result. SneakyThrows lets checked exceptions from
     * the wait propagate without a throws clause.
     */
    @SneakyThrows
    @Override
    public Piece loadPiece(final Piece piece, final Map<String, String > headers) {
        currentSN = piece.getSN();
        // The waiter is registered before any loader starts, so a result fired right away still
        // has a waiter to reach.
        GuardedObject<Piece> response = GuardedObject.create(piece.getPieceId());
        if (pieceManager != null && pieceManager.containsPiece(piece.getPieceId()) ) {
            loadFromCache(piece);
        } else {
            // 等待请求
            long sn = piece.getSN();
            String id = piece.getPieceId();
            // When a prefetch for this SN is outstanding and no other wait is running, this call
            // waits up to 3 seconds for it to settle before choosing a source.
            if (pendingRequests.containsKey(sn) && waitLatch == null) {
                Logger.i("waiting for requesting sn "+sn);
                waitLatch = new CountDownLatch(1);
                long timeout = 3000;
                try {
                    Logger.i("latch await for "+timeout);
                    waitLatch.await(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    waitLatch = null;
                }
                // A cached piece after the wait means the prefetch completed in time.
                if (pieceManager != null && pieceManager.containsPiece(id)) {
                    loadFromCache(piece);
                } else {
                    DataChannel dataChannel = null;
                    String pid = pendingRequests.get(sn);
                    if (pid != null) dataChannel = peerManager.getChannel(pid);
                    byte[] partialBuffer = new byte[0];
                    try {
                        if (dataChannel != null)
                            partialBuffer = dataChannel.getLoadedBuffer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // If the prefetching peer is still on this SN and has delivered some bytes,
                    // only the remainder is fetched over HTTP; otherwise the channel is asked to
                    // check whether it should close, and the whole piece is loaded over HTTP.
                    if (dataChannel != null && dataChannel.getCurrentBufSN() == sn && partialBuffer.length > 0) {
                        Logger.i("miss cache, target has loaded partial");
                        loadPartialBuffer(partialBuffer, piece, headers);
                    } else {
                        Logger.i("miss cache turn to http piece "+id);
                        if (dataChannel != null)
                            dataChannel.checkIfNeedClose();
                        loadFromHttp(piece, headers);
                    }
                }
            } else {
                DataChannel dataChannel = null;
                // Without a pending prefetch, a peer is used only when an idle peer exists and
                // some peer advertises the SN; after sorting, the first peer whose bitfield holds
                // the SN is chosen.
                if (hasIdlePeers()) {
                    if (requestCounts.containsKey(sn)) {
                        ArrayList<DataChannel> peers = peerManager.getAvailableChannels();
                        Collections.sort(peers);
                        for (DataChannel peer : peers) {
                            // Check if curent peer has the required segent
                            if (peer.bitFieldHasSN(sn)) {
                                dataChannel = peer;
                                Logger.i("found sn %d from peer %s", sn, dataChannel.remotePeerId);
                                break;
                            }
                        }
                    }
                }

                final DataChannel peer = dataChannel;
                if (peer != null) {
                    // Per-peer timeout, separate from the overall wait at the end of this method.
                    final long timeout = config.getDcDownloadTimeout();
                    Logger.i("request ts from peer %s timeout %d", peer.remotePeerId, timeout);
                    peer.loadBufferFromPeer(piece.getPieceId(), piece.getSN(), new LoaderCallback() {
                        @Override
                        public void onFailure(String errorMsg, boolean isTimeout) {
                            Logger.w("loadPieceByP2p onFailure "+errorMsg);
                            byte[] partialBuffer = new byte[0];
                            try {
                                partialBuffer = peer.getLoadedBuffer();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Only a timeout on this same SN with bytes already received takes the
                            // partial path; every other failure loads the whole piece over HTTP.
                            if (peer.getCurrentBufSN() == piece.getSN() && isTimeout && partialBuffer.length > 0) {
                                loadPartialBuffer(partialBuffer, piece, headers);
                            } else {
                                Logger.w("load piece "+errorMsg+" FromPeerById failed, turn to http");
                                loadFromHttp(piece, headers);
                                peer.checkIfNeedClose();
                            }
                        }

                        @Override
                        public void onResponse(byte[] buffer, String peerId) {
                            Logger.d("loadPieceByP2p GuardedObject fireEvent " + piece.getPieceId());
                            // Fills the caller's piece and wakes the waiter; this callback does
                            // not cache the piece or add to any total.
                            piece.setBuffer(buffer);
                            GuardedObject.fireEvent(piece.getPieceId(), piece);
                        }
                    }, timeout);
                } else {
                    Logger.i("loadPieceByHttp "+id);
                    loadFromHttp(piece, headers);
                }
            }
        }

        // Blocks for at most the configured download timeout.
        return response.get(config.getDownloadTimeout());
    }

    /**
     * Segment loading is unsupported here and always throws.
     */
    @Override
    public void loadSegment(Segment segment, Map<String, String > headers) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Serves a peer's request from the cache, resolving a null piece id through snToPieceId.
     * Requests from unknown peers, and all requests after destroy, are ignored.
     */
    @Override
    public void onDataChannelRequest(final String remotePeerId, String pieceId, long sn, boolean isImmediate) {
        Logger.d("onDataChannelRequest " + sn + " thread: " + Thread.currentThread().getName());
        final DataChannel dataChannel = peerManager.getChannel(remotePeerId);
        if (dataChannel != null) {
            if (pieceManager == null) {
                return;
            }
            if (pieceId == null) {
                pieceId = snToPieceId.get(sn);
            }
            if (pieceId != null && pieceManager.containsPiece(pieceId)) {
                Piece piece = pieceManager.getPiece(pieceId);
                if (piece != null) {
                    dataChannel.sendBuffer(piece.getBuffer(), piece.getPieceId(), 0, piece.getSN());
                } else {
                    dataChannel.sendPieceNotFound(pieceId, sn);
                    Logger.i("notify piece removed "+sn);
                    pieceManager.removePieceBySN(sn);
                }
            } else {
                dataChannel.sendPieceNotFound(pieceId, sn);
            }
        }
    }

    /**
     * Records that the peer now holds the SN and, if it is still missing here, counts one more
     * source for it.
     */
    @Override
    public void onDataChannelHaveSN(String remotePeerId, long sn) {
        Logger.d("dc %s have %d", remotePeerId, sn);
        DataChannel dataChannel = peerManager.getChannel(remotePeerId);
        if (dataChannel != null) {
            dataChannel.bitFieldAddSN(sn);
            if (!downloadedSNs.contains(sn)) {
                incrementRequestCount(sn);
            }
        }
    }

    /**
     * Clears the SN from the peer's bitfield and counts one fewer source.
     */
    @Override
    public void onDataChannelLostSN(String remotePeerId, long sn) {
        Logger.d("dc %s lost %d", remotePeerId, sn);
        DataChannel dataChannel = peerManager.getChannel(remotePeerId);
        if (dataChannel == null) {
            return;
        }
        dataChannel.bitFieldRemoveSN(sn);
        decrementRequestCount(sn);
    }

    @Override
    public void onDataChannelPiece(String remotePeerId, String pieceId, long sn) {

    }

    /**
     * A piece already cached is ignored. Otherwise the data is stored as a piece, marked
     * downloaded, announced, cached and mapped to its id, and any pending prefetch for the SN is
     * cleared.
     */
    @Override
    public void onDataChannelResponse(String remotePeerId, int bufSize, long sn, String pieceId, byte[] data) {
        if (pieceManager == null) {
            return;
        }
        if (pieceManager.containsPiece(pieceId)) {
            return;
        }
        Piece piece = new Piece(sn, data);
        markDownloaded(sn);
        notifyAllPeers(sn);

        synchronized (cacheLock) {
            if (pieceManager != null) {
                pieceManager.putPiece(pieceId, piece);
            }
        }
        Logger.d("cacheManager add piece %s", pieceId);
        snToPieceId.put(sn, pieceId);

        // Counting down the latch lets a waiting loadPiece check the cache immediately instead of
        // waiting out its 3 seconds.
        if (pendingRequests.containsKey(sn)) {
            pendingRequests.remove(sn);
            if (waitLatch != null) waitLatch.countDown();
        }
        // A 1 MiB response adds 1024 KB.
        final long kb = data.length/1024;
        p2pDownloaded += kb;
        if (p2pListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    p2pListener.onP2pDownloaded(kb);
                }
            });
        }
    }

    /**
     * Adds the acknowledged upload size in whole kilobytes, truncated.
     */
    @Override
    public void onDataChannelPieceAck(String remotePeerId, String pieceId, long sn, long buffLen) {
        final long kb = buffLen/1024;
        p2pUploaded += kb;
        if (p2pListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    p2pListener.onP2pUploaded(kb);
                }
            });
        }

        Logger.i("Uploaded sn "+ sn +" to "+remotePeerId);

    }

    /**
     * The pending prefetch is cleared even if the channel is gone; the bitfield entry and the
     * source count change only for a known channel.
     */
    @Override
    public void onDataChannelPieceNotFound(String remotePeerId, String pieceId, long sn) {
        DataChannel dataChannel = peerManager.getChannel(remotePeerId);
        Logger.i("piece %d not found", sn);

        if (pendingRequests.containsKey(sn)) {
            pendingRequests.remove(sn);
            if (waitLatch != null) waitLatch.countDown();
        }
        if (dataChannel != null) {
            dataChannel.bitFieldRemoveSN(sn);
            decrementRequestCount(sn);
        }
    }

    /**
     * Only the pending prefetch is cleared, so the peer's bitfield and the SN's source count stay
     * as they were.
     */
    @Override
    public void onDataChannelDownloadError(String remotePeerId, String pieceId, long sn) {
        Logger.w("datachannel download error " + sn + " from " + remotePeerId);
        if (pendingRequests.containsKey(sn)) {
            pendingRequests.remove(sn);
            if (waitLatch != null) waitLatch.countDown();
        }
    }

    /**
     * True when the peer manager reports at least one channel available for a new request.
     */
    public boolean hasIdlePeers() {
        Logger.d("total peers "+getPeersNum());
        return peerManager.hasAvailableChannel();
    }

}
