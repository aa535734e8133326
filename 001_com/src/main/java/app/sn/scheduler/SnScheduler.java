/*
 * Decides where each media segment, keyed by sequence number (SN), comes from: the local segment
 * cache, a connected peer's data channel, or HTTP. When a peer has already delivered part of a
 * segment, it can resume that segment over HTTP with a Range request. A thread calling loadSegment
 * gets its data back on the Segment object, whose monitor the load paths notify once a buffer is
 * set or loading has failed. Peer callbacks keep shared state current: receivedSNs lists what this
 * node holds, snPeerCounts counts peers advertising each SN not yet held, and requestingPeerIds
 * maps prefetch requests in flight to the peer asked. VOD mode runs prefetchFromPeers from a
 * repeating main-handler task, live mode at the end of each loadSegment, and two latches let
 * loadSegment block briefly for a prefetch reply or a live HAVE notice.
 */
package app.sn.scheduler;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.hls.HlsPredictor;
import com.galvilor.core.p2p.BaseScheduler;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.piece.Piece;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.segment.SegmentHttpLoader;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.galvilor.core.segment.SegmentManager;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.FixedThreadPool;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SnScheduler extends BaseScheduler {
    /**
     * Volatile because destroy nulls it from a pool thread; every use re-checks it for null, and
     * writers re-check it again inside the lock.
     */
    volatile SegmentManager segmentManager;
    /**
     * Each run hands prefetchFromPeers to the thread pool and then reposts itself with a fresh
     * getCheckDelay, so the interval follows the last round's peer count; destroy removes it.
     */
    private Runnable checkPeersTask;
    /**
     * Filled only for segments judged to be video, so peer requests that carry only an SN can be
     * resolved to a cache key.
     */
    Map<Long, String> snToSegId;
    /**
     * Synchronized set; code that iterates or copies it must hold its monitor, as handshakePeer
     * does.
     */
    Set<Long> receivedSNs;
    /**
     * Zero until some segment has been obtained, which keeps prefetchFromPeers from running before
     * the first load.
     */
    long lastSN;
    /**
     * Peers asked in the last prefetch round; zero makes getCheckDelay fall back to 3000 ms.
     */
    int prefetchPeerCount = 0;
    /**
     * The SN the player asked for most recently; prefetch scanning starts prefetchStep past it,
     * and peer requests for it may wait on currentSegment.
     */
    private volatile long currentSN;
    private volatile Segment currentSegment = null;
    /**
     * Set from the tracker only for VOD; it stays -1 in live mode, where it is never compared.
     */
    private long endSN = -1;
    long lastCheckSN = -1;
    /**
     * SN a live hang-up in loadSegment is waiting for; onDataChannelHaveSN resets it to zero to
     * signal that some peer announced it.
     */
    private long requestingSN;
    /**
     * Entries are removed when the peer answers with data, reports not found, or reports a
     * download error, and each removal releases requestLatch.
     */
    private Map<Long, String> requestingPeerIds;
    boolean live = TrackerClient.isLive();
    /**
     * Number of SNs not yet held that one prefetch round may examine: 5 for live, 150 for VOD.
     */
    private int prefetchWindow;
    /**
     * Offset from currentSN where prefetch scanning begins: 1 for live, 2 for VOD.
     */
    private int prefetchStep;
    /**
     * Exists only while loadSegment is in a live hang-up; null otherwise, so only one hang-up runs
     * at a time.
     */
    private CountDownLatch liveLatch;
    /**
     * Exists only while loadSegment waits for an in-flight prefetch of the segment it needs.
     */
    private CountDownLatch requestLatch;
    /**
     * Set when a peer acknowledges data we sent; with isReceiver it decides whether a live load
     * hangs up, after which both are cleared.
     */
    private boolean isUploader;
    private boolean isReceiver;
    /**
     * Only SNs not in receivedSNs are counted; markReceived drops an entry once the SN is held.
     */
    Map<Long, Integer> snPeerCounts;

    public SnScheduler(P2pConfig config, P2pStatisticsListener statisticsListener) {
        super(config, statisticsListener);
        Logger.i("Use SnScheduler");
        checkPeersTask = new Runnable() {
            @Override
            public void run() {
                FixedThreadPool.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        prefetchFromPeers();
                    }
                });
                // Reposted on the main handler, while the prefetch work itself runs on the pool so
                // the handler is not blocked.
                mainHandler.postDelayed(this, getCheckDelay());
            }
        };
        if (live) {
            prefetchWindow = 5;
            prefetchStep = 1;
        } else {
            prefetchWindow = 150;
            prefetchStep = 2;
            endSN = TrackerClient.getEndSN();
            // Only VOD starts the timer; live prefetch is driven by loadSegment instead.
            mainHandler.postDelayed(checkPeersTask, getCheckDelay());
        }
        requestingPeerIds = new ConcurrentHashMap<>();
        snToSegId = new ConcurrentHashMap<>();
        receivedSNs = Collections.synchronizedSet(new HashSet<>());
        snPeerCounts = new ConcurrentHashMap<>();
        long maxBufferSize = config.getMaxBufferSize();
        // Live streams pass a zero buffer size to the segment manager unless the device is a
        // set-top box.
        if (live) maxBufferSize = 0;
        int memoryCacheCountLimit = config.getMemoryCacheCountLimit();
        Logger.d("scheduler cacheDir: " + TrackerClient.getCacheDir());
        if (config.isSetTopBox() && live) {
            // 80 * 1024 * 1024 is computed in int (83,886,080, within range) and only then widened
            // to long.
            maxBufferSize = 80 * 1024 * 1024 * 1L;
        }
        segmentManager = new SegmentManager(memoryCacheCountLimit, maxBufferSize, TrackerClient.getCacheDir());
        // The peer manager observes the segment manager and gets a reference to this scheduler.
        segmentManager.setObserver(new PeerManager(this));
    }

    /**
     * Duplicate calls are no-ops; the first call also stops peer counting for the SN, so it can no
     * longer be a prefetch candidate.
     */
    final void markReceived(long sn) {
        if (receivedSNs.contains(sn)) return;
        receivedSNs.add(sn);
        snPeerCounts.remove(sn);
    }

    /**
     * Asks idle peers for segments just ahead of playback, one SN per peer and at most 10 peers
     * per round. Example in VOD: currentSN 100, step 2, so scanning starts at 102; held SNs are
     * skipped without using window slots, while SNs no peer advertises or already being fetched
     * use a slot and send nothing. For each remaining SN, the first peer in list order that
     * advertises it and has not been asked this round gets the request.
     */
    final void prefetchFromPeers() {
        if (lastSN == 0) return;
        // A VOD stream whose last loaded SN is the final one has nothing left to prefetch.
        if (!live && lastSN == endSN) {
            return;
        }
        if (lastCheckSN > 0 && currentSN - lastCheckSN <= 30) {
            return;
        }
        if (!hasIdlePeers()) return;

        Logger.d("-------check peers--------");

        ArrayList<DataChannel> peers = PeerManager.getAvailablePeers();
        HashSet<DataChannel> dcs = new HashSet<>();
        int rotor = 0;
        long checkSN = currentSN + prefetchStep;
        // Stops after 10 peers, once every available peer has been asked, or after prefetchWindow
        // counted SNs.
        while (dcs.size() < 10 && dcs.size() < peers.size() && rotor < prefetchWindow) {
            // Passing the VOD end returns at once, so prefetchPeerCount keeps its previous value.
            if (!live && checkSN > endSN) {
                return;
            }
             // Held SNs advance the cursor without increasing rotor, so a long run of held SNs
             // does not shrink the window.
             if (receivedSNs.contains(checkSN)) {
                 checkSN++;
                 continue;
             }
            if (checkSN == currentSN || !snPeerCounts.containsKey(checkSN) || requestingPeerIds.containsKey(checkSN)) {
                rotor++;
                checkSN++;
                continue;
            }

            for (DataChannel dc : peers) {
                if (dcs.contains(dc)) continue;
                if (dc.bitFieldHasSN(checkSN)) {
                    Logger.i("request prefetch %d from peer %s", checkSN, dc.remotePeerId);
                    dc.sendRequestSegmentMsg(checkSN, false);
                    dcs.add(dc);
                    // Recording the asked peer lets loadSegment wait for this request and later
                    // fetch the peer's partial buffer.
                    requestingPeerIds.put(checkSN, dc.remotePeerId);
                    break;
                }
            }
            rotor++;
            checkSN++;
        }
        prefetchPeerCount = dcs.size();
    }

    /**
     * Cancels HTTP loads, stops the VOD timer, and resets the predictor, then clears the cache on
     * a pool thread before nulling segmentManager, which every other use checks.
     */
    @Override
    public void destroy() {
        super.destroy();
        Logger.i("SnScheduler destroy");
        SegmentHttpLoader.cancelAllRequests();
        mainHandler.removeCallbacks(checkPeersTask);
        Logger.i("reset HlsPredictor");
        HlsPredictor.getInstance().reset();
        FixedThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (segmentManager != null) {
                    segmentManager.removeAllSegments();
                    segmentManager = null;
                }
            }
        });
    }

    /**
     * On failure, marks the segment completed and wakes waiters with no buffer set. On success,
     * the buffer is stored and cached only if the content is judged video. Waiters are woken
     * unless the segment is already completed, and receipt bookkeeping runs once per SN and only
     * for video.
     */
    private void loadFromHttp(Segment segment, Map<String, String> headers) {
        final String segId = segment.getSegId();
        SegmentHttpLoader.loadSegment(segment, headers, new SegmentLoaderCallback() {
            @Override
            public void onFailure(String failedSegId, boolean shouldRetry) {
                Logger.e("failed to request ts from %s", segId);
                segment.setCompleted(true);
                //唤醒等待该片段的线程
                synchronized (segment) {
                    segment.notifyAll();
                }
            }

            @Override
            public void onResponse(final byte[] data, final String mimeType) {
                Logger.d("receive ts from http size %d segId %s", data.length, segId);
                segment.setContentType(mimeType);
                boolean isVideo = UtilFunc.isVideoContentType(mimeType, data.length);
                if (isVideo) {
                    // The buffer is set before notifyAll below, so a woken waiter sees the data.
                    segment.setBuffer(data);
                    snToSegId.put(segment.getSN(), segment.getSegId());
                    // containsSegment is checked outside the lock to skip duplicates;
                    // segmentManager is checked again inside because destroy may have nulled it
                    // meanwhile.
                    if (segmentManager != null && !segmentManager.containsSegment(segment.getSegId())) {
                        synchronized (lock) {
                            if (segmentManager != null) {
                                segmentManager.putSegment(segment.getSegId(), segment);
                            }
                        }
                    }
                }
                if (!segment.isCompleted()) {
                    synchronized (segment) {
                        segment.notifyAll();
                    }
                }
                // A second response for an SN already held skips the announce, the lastSN update,
                // and the byte counting.
                if (receivedSNs.contains(segment.getSN())) return;
                if (!isVideo) {
                    Logger.w("loaded segment contentType is " + mimeType);
                    return;
                }
                lastSN = segment.getSN();
                markReceived(segment.getSN());
                // Peers are told about the SN only after markReceived, so the local bookkeeping is
                // in place before the HAVE messages go out.
                notifyPeersHave(segment.getSN());
                addHttpDownloaded(data.length);
            }
        });
    }

    /**
     * lastSN is updated at once, but the buffer copy runs on a pool thread; if the cache entry is
     * gone or has no buffer, waiters are still woken with the segment unchanged.
     */
    private void loadFromCache(Segment segment) {
        Logger.i("hit cache " + segment.getSegId());
        lastSN = segment.getSN();
        FixedThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (segmentManager != null) {
                    Segment cachedSeg = segmentManager.getSegment(segment.getSegId());
                    if (cachedSeg != null && cachedSeg.getBuffer() != null) {
                        segment.setBuffer(cachedSeg.getBuffer());
                        segment.setContentType(cachedSeg.getContentType());
                    }
                }
                synchronized (segment) {
                    segment.notifyAll();
                }
            }
        });
    }

    /**
     * Fetches the rest of a segment a peer delivered only in part and prepends the peer bytes. The
     * Range header is written into the caller's headers map. Example: 65,536 peer bytes give
     * "bytes=65536-", and the response is appended after them.
     */
    private void continueHttpDownload(final byte[] firstPieceData, final Segment segment, final Map<String, String> headers) {
        Logger.i("continue download from " + segment.getUrlString() + " range: " + firstPieceData.length + "-");
        headers.put("Range", "bytes=" + firstPieceData.length + "-");
        SegmentHttpLoader.loadSegment(segment, headers, new SegmentLoaderCallback() {
            @Override
            public void onFailure(String failedSegId, boolean shouldRetry) {
                Logger.e("failed to request ts from %s", segment.getSegId());
                segment.setCompleted(true);
                //唤醒等待该片段的线程
                synchronized (segment) {
                    segment.notifyAll();
                }
            }

            @Override
            public void onResponse(final byte[] data, final String mimeType) {
                Logger.d("receive ts from http size %d segId %s", data.length, segment.getSegId());
                segment.setContentType(mimeType);
                byte[] mergedData = UtilFunc.mergeBytes(firstPieceData, data);
                // The video check runs on the merged length, not on the HTTP part alone.
                boolean isVideo = UtilFunc.isVideoContentType(mimeType, mergedData.length);
                if (isVideo) {
                    segment.setBuffer(mergedData);
                    snToSegId.put(segment.getSN(), segment.getSegId());
                    if (segmentManager != null && !segmentManager.containsSegment(segment.getSegId())) {
                        synchronized (lock) {
                            if (segmentManager != null) {
                                segmentManager.putSegment(segment.getSegId(), segment);
                            }
                        }
                    }
                }
                if (!segment.isCompleted()) {
                    synchronized (segment) {
                        segment.notifyAll();
                    }
                }
                if (receivedSNs.contains(segment.getSN())) return;
                if (!isVideo) {
                    Logger.w("loaded segment contentType is " + mimeType);
                    return;
                }
                lastSN = segment.getSN();
                markReceived(segment.getSN());
                notifyPeersHave(segment.getSN());
                // Only the bytes that came over HTTP are counted, not the merged total.
                addHttpDownloaded(data.length);
            }
        });
    }

    /**
     * Sends HAVE to connected peers whose known bitfield lacks the SN. In live mode the SN is also
     * added to that local bitfield, so a later call does not resend it to the same peer; VOD
     * leaves the bitfield unchanged.
     */
    final void notifyPeersHave(long sn) {
        Logger.i("notifyAllPeers " + sn);
        for (DataChannel dc : PeerManager.getAllPeers()) {
            if (dc.connected && !dc.bitFieldHasSN(sn)) {
                if (live) {
                    dc.sendMsgHave(sn);
                    dc.bitFieldAddSN(sn);
                } else {
                    dc.sendMsgHave(sn);
                }
            }
        }
    }

    /**
     * A first sighting stores 1; the null check covers an entry removed between containsKey and
     * get.
     */
    private void incrementSNCount(long sn) {
        if (!snPeerCounts.containsKey(sn)) {
            snPeerCounts.put(sn, 1);
        } else {
            Integer count = snPeerCounts.get(sn);
            if (count == null) return;
            snPeerCounts.put(sn, count + 1);
        }
    }

    /**
     * An SN whose count would reach zero is removed, so stored counts are always at least 1;
     * unknown SNs are ignored.
     */
    private void decrementSNCount(long sn) {
        if (snPeerCounts.containsKey(sn)) {
            Integer count = snPeerCounts.get(sn);
            if (count == null) return;
            if (count == 1) {
                snPeerCounts.remove(sn);
            } else {
                snPeerCounts.put(sn, count - 1);
            }
        }
    }

    /**
     * No peers asked gives 3000 ms; otherwise 670 ms plus 330 ms per peer, so one peer gives 1000
     * ms and each additional peer adds about 330 ms.
     */
    final long getCheckDelay() {
        if (prefetchPeerCount == 0) {
            return 3000;
        }
        return (long) ((0.67 + prefetchPeerCount * 0.33) * 1000);
    }

    /**
     * Blocks the calling thread while choosing a source, and then hands loading to a callback path
     * that wakes waiters on the segment. A cache hit is served directly. With more than 6 s of
     * buffer, peers are tried first: either by waiting for an in-flight prefetch, or by finding a
     * peer, which in live mode may mean a hang-up. Otherwise HTTP is used.
     */
    @Override
    public void loadSegment(Segment segment, Map<String, String> headers) {
        final String segId = segment.getSegId();
        final long sn = segment.getSN();
        float bufferTime = 0;
        // The predictor's estimate is used only for sequential playback, meaning the first request
        // or currentSN + 1; a jump resets it and leaves bufferTime at 0, forcing HTTP unless the
        // player reports its buffer.
        if (currentSN == 0 || segment.getSN() == currentSN + 1) {
            bufferTime = HlsPredictor.getInstance().getAvailableDuration();
        } else {
            Logger.i("reset HlsPredictor");
            HlsPredictor.getInstance().reset();
        }
        Logger.i("HlsPredictor bufferTime: " + bufferTime);
        // 优先使用播放器提供的bufferTime
        if (config.getPlayerInteractor() != null) {
            FutureTask<Long> bufferTask = new FutureTask<>(new Callable<Long>() {
                @Override
                public Long call() throws Exception {
                    return config.getPlayerInteractor().onBufferedDuration();
                }
            });
            // The player is queried on the main handler and waited on for at most 70 ms; on
            // timeout or error pDuration stays -1 and the predictor value is kept.
            mainHandler.post(bufferTask);
            long pDuration = -1;
            try {
                pDuration = bufferTask.get(70, TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
            if (pDuration >= 0) {
                // Milliseconds to seconds, for example 12,500 ms becomes 12.5 s.
                bufferTime = (float) (pDuration / 1000.);
                Logger.i("onBufferedDuration: " + bufferTime);
            }
        }

        Logger.i("bufferTime: " + bufferTime);
        // Set before loading starts, so onDataChannelRequest can recognize this SN and wait on
        // this segment.
        currentSN = segment.getSN();
        currentSegment = segment;

        // 当前片段已存在，直接返回
        if (segmentManager != null && segmentManager.containsSegment(segId)) {
            loadFromCache(segment);
        } else {
            // Only the buffer beyond 6 s is spent waiting on peers. Example: 9.2 s gives 3200 ms,
            // and 7 s gives 1000 ms, raised to 2500. The configured channel timeout caps the value
            // from above.
            if (bufferTime > 6) {
                int timeout = (int) ((bufferTime - 6) * 1000);
                if (timeout > config.getDcDownloadTimeout()) {
                    timeout = config.getDcDownloadTimeout();
                } else if (timeout < 2500) {
                    timeout = 2500;
                }

                // A prefetch for this SN is already in flight and no other loadSegment is waiting
                // on requestLatch.
                if (requestingPeerIds.containsKey(sn) && requestLatch == null) {
                    // 当前片段正由PEER加载
                    Logger.i("waiting for requesting sn " + sn);
                    if (live) {
                        notifyPeersHave(currentSN);
                    }
                    requestLatch = new CountDownLatch(1);
                    // This wait is additionally capped at 5000 ms.
                    if (timeout > 5000) timeout = 5000;
                    try {
                        Logger.i("latch await for " + timeout);
                        requestLatch.await(timeout, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // Cleared in finally, so a timeout or interrupt still leaves the next
                        // caller free to create a latch.
                        requestLatch = null;
                    }
                    // A cache hit here means the prefetch answer arrived while waiting.
                    if (segmentManager != null && segmentManager.containsSegment(segId)) {
                        loadFromCache(segment);
                    } else {
                        DataChannel dc = null;
                        String dcId = requestingPeerIds.get(sn);
                        if (dcId != null) {
                            dc = PeerManager.getPeer(dcId);
                        }

                        byte[] firstPieceData = new byte[0];
                        if (dc != null) {
                            try {
                                firstPieceData = dc.getLoadedBuffer();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Resume over HTTP only if the server accepts ranges, the peer is still on
                        // this SN, and its partial bytes pass the video check; otherwise reload
                        // the whole segment and let the peer decide whether to close.
                        if (TrackerClient.isHttpRangeSupported() && dc != null && dc.getCurrentBufSN() == sn && UtilFunc.isVideoContentType(firstPieceData.length)) {
                            Logger.i("miss cache, target has loaded partial");
                            continueHttpDownload(firstPieceData, segment, headers);
                        } else {
                            Logger.i("miss cache turn to http loadSegment " + segId);
                            if (dc != null) {
                                dc.checkIfNeedClose();
                            }
                            loadFromHttp(segment, headers);
                        }
                    }
                } else {
                    Logger.i("isUploader " + isUploader + " isReceiver " + isReceiver);
                    long start = System.currentTimeMillis();
                    DataChannel dc = null;
                    if (hasIdlePeers()) {
                        if (snPeerCounts.containsKey(sn)) {
                            ArrayList<DataChannel> dataChannels = PeerManager.getAvailablePeers();
                            // Sorted by DataChannel's own ordering; the first peer advertising the
                            // SN is chosen.
                            Collections.sort(dataChannels);
                            for (DataChannel peer : dataChannels) {
                                if (peer.bitFieldHasSN(sn)) {
                                    dc = peer;
                                    if (live) {
                                        notifyPeersHave(currentSN);
                                    }
                                    Logger.i("found sn %d from peer %s", sn, dc.remotePeerId);
                                    break;
                                }
                            }
                        }
                        // Live hang-up decision from the previous roles, which are then cleared:
                        // receiver (alone or with uploader) hangs up, uploader alone does not, and
                        // neither role hangs up when Math.random() exceeds 0.2, about 80% of the
                        // time.
                        if (dc == null && live) {
                            boolean oldIsReceiver = isReceiver;
                            boolean oldIsUploader = isUploader;
                            isReceiver = false;
                            isUploader = false;
                            // 使用hangup策略
                            boolean hungup = false;
                            if (oldIsReceiver || oldIsUploader) {
                                if (oldIsReceiver && oldIsUploader) {
                                    hungup = true;
                                } else {
                                    hungup = oldIsReceiver;
                                }
                            } else {
                                if (Math.random() > 0.2) {
                                    hungup = true;
                                }
                            }
                            // Waits at most min(timeout, 4000) ms for a peer to announce this SN;
                            // onDataChannelHaveSN sets requestingSN to 0 and counts the latch
                            // down.
                            if (hungup && liveLatch == null) {
                                requestingSN = sn;
                                Logger.i("getTargetPeerBySN strat hangup");
                                liveLatch = new CountDownLatch(1);
                                int hangupTimeout = timeout;
                                if (hangupTimeout > 4000) hangupTimeout = 4000;
                                try {
                                    Logger.i("liveLatch await for " + hangupTimeout);
                                    liveLatch.await(hangupTimeout, TimeUnit.MILLISECONDS);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } finally {
                                    liveLatch = null;
                                }
                                // Zero means some peer announced the SN during the wait, so
                                // available peers are scanned again, this time unsorted.
                                if (requestingSN == 0) {
                                    ArrayList<DataChannel> dataChannels = PeerManager.getAvailablePeers();
                                    for (DataChannel peer : dataChannels) {
                                        if (peer.bitFieldHasSN(sn)) {
                                            dc = peer;
                                            Logger.i("found sn %d from peer %s", sn, dc.remotePeerId);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Time spent searching or hanging up is subtracted, with a 3000 ms floor.
                    // Example: 4000 ms minus 1500 ms gives 2500, raised to 3000.
                    long reduction = System.currentTimeMillis() - start;
                    timeout -= reduction;
                    if (timeout < 3000) {
                        timeout = 3000;
                    }
                    if (dc != null) {
                        Logger.i("request ts from peer %s timeout %d", dc.remotePeerId, timeout);
                        final DataChannel finalDc = dc;
                        // On peer failure, resume over HTTP only when the peer allows retry and
                        // the range conditions hold, or else reload fully. On success, the buffer
                        // and type are set and waiters are woken under the segment's monitor.
                        dc.loadBufferFromPeer(segId, sn, new SegmentLoaderCallback() {
                            @Override
                            public void onFailure(String failedSegId, boolean shouldRetry) {
                                byte[] firstPieceData = new byte[0];
                                try {
                                    firstPieceData = finalDc.getLoadedBuffer();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (TrackerClient.isHttpRangeSupported() && finalDc.getCurrentBufSN() == sn && shouldRetry && UtilFunc.isVideoContentType(firstPieceData.length)) {
                                    continueHttpDownload(firstPieceData, segment, headers);
                                } else {
                                    Logger.w("load Segment " + failedSegId + " FromPeerById failed, turn to http");
                                    loadFromHttp(segment, headers);
                                    finalDc.checkIfNeedClose();
                                }
                            }

                            @Override
                            public void onResponse(byte[] data, String mimeType) {
                                lastSN = segment.getSN();
                                synchronized (segment) {
                                    segment.setBuffer(data);
                                    segment.setContentType(mimeType);
                                    segment.notifyAll();
                                }
                            }
                        }, timeout);
                    } else {
                        Logger.i("http loadSegment " + segId);
                        loadFromHttp(segment, headers);
                    }
                }
            } else {
                // With 6 s of buffer or less there is no time to try peers.
                if (live) {
                    notifyPeersHave(currentSN);
                }
                Logger.i("http loadSegment " + segId);
                loadFromHttp(segment, headers);
            }
        }
        // Live prefetch runs on the calling thread after each load; VOD relies on the repeating
        // task instead.
        if (live) {
            prefetchFromPeers();
        }
    }

    @Override
    public Piece loadPiece(Piece piece, Map<String, String> headers) {
        Logger.e("loadPiece not implemented");
        return null;
    }

    /**
     * Answers a peer's request from the cache when possible. A cached id whose segment lookup
     * returns null is reported as not found and passed to the segment manager as a removed disk
     * segment. A request for the segment the player is currently loading blocks this thread for up
     * to 4000 ms until a load path notifies, and the cache is checked again afterwards.
     */
    @Override
    public void onDataChannelRequest(String peerId, String segId, long sn, boolean urgent) {
        Logger.d("onDataChannelRequest " + sn + " thread: " + Thread.currentThread().getName());
        String requestedSegId = segId;
        DataChannel dc = PeerManager.getPeer(peerId);
        if (dc == null || segmentManager == null) return;
        if (requestedSegId == null) {
            // Requests carrying only an SN are resolved through snToSegId, which holds only video
            // segments.
            requestedSegId = snToSegId.get(sn);
        }

        if (requestedSegId != null && segmentManager.containsSegment(requestedSegId)) {
            Segment theSeg = segmentManager.getSegment(requestedSegId);
            if (theSeg != null) {
                // 已经放入缓存中，直接返回
                dc.sendBuffer(theSeg.getBuffer(), theSeg.getSegId(), theSeg.getLevel(), theSeg.getSN());
            } else {
                dc.sendPieceNotFound(requestedSegId, sn);
                Logger.i("notify segment removed " + sn);
                segmentManager.notifyDiskSegmentRemoved(sn);
            }
        } else {
            if (currentSegment != null && currentSN == sn) {
                // 正在请求的SEG
                Segment waitingSegment = currentSegment;
                try {
                    Logger.i("peer request " + sn + " wait for 4000");
                    synchronized (waitingSegment) {
                        // Holding the monitor is required for wait; it returns on a load path's
                        // notifyAll or after 4 s, and either way the lookup below decides the
                        // reply.
                        waitingSegment.wait(4000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String loadedSegId = snToSegId.get(sn);
                Logger.i("peer request notify _segId " + loadedSegId + " to " + peerId);
                if (loadedSegId != null && segmentManager != null) {
                    Segment segment = segmentManager.getSegment(loadedSegId);
                    if (segment != null) {
                        dc.sendBuffer(segment.getBuffer(), segment.getSegId(), segment.getLevel(), segment.getSN());
                    } else {
                        dc.sendPieceNotFound(loadedSegId, sn);
                    }
                } else {
                    dc.sendPieceNotFound(loadedSegId, sn);
                }
            } else {
                dc.sendPieceNotFound(requestedSegId, sn);
            }
        }
    }

    /**
     * The set is copied under its own monitor, because copying iterates it.
     */
    @Override
    public void handshakePeer(DataChannel dataChannel) {
        if (dataChannel != null) {
            synchronized (receivedSNs) {
                dataChannel.sendMetaData(new HashSet<Long>(receivedSNs));
            }
        }
    }

    /**
     * Each SN the departing peer advertised loses one from its peer count.
     */
    @Override
    public void breakOffPeer(DataChannel dataChannel) {
        super.breakOffPeer(dataChannel);
        if (dataChannel != null) {
            for (long sn : dataChannel.getBitmap()) {
                decrementSNCount(sn);
            }
        }
    }

    /**
     * The peer no longer has the SN, so it is removed from that peer's bitfield and from the
     * counts.
     */
    @Override
    public void onDataChannelLostSN(String peerId, long sn) {
        Logger.d("dc %s lost %d", peerId, sn);
        DataChannel dc = PeerManager.getPeer(peerId);
        if (dc == null) return;
        dc.bitFieldRemoveSN(sn);
        decrementSNCount(sn);
    }

    @Override
    public void onDataChannelPieceAck(String dcId, String segId, long sn, long size) {
        // Marks this node as an uploader, which feeds the next live hang-up decision.
        isUploader = true;
        super.onDataChannelPieceAck(dcId, segId, sn, size);
    }

    @Override
    public void onDataChannelPieceNotFound(String peerId, String segId, long sn) {
        DataChannel dc = PeerManager.getPeer(peerId);
        Logger.i("piece %d not found", sn);
        // Removing the in-flight entry and releasing requestLatch lets a waiting loadSegment fall
        // back without waiting out its timeout.
        if (requestingPeerIds.containsKey(sn)) {
            requestingPeerIds.remove(sn);
            CountDownLatch latch = requestLatch;
            if (latch != null) {
                latch.countDown();
            }
        }
        if (dc != null) {
            dc.bitFieldRemoveSN(sn);
            decrementSNCount(sn);
        }
    }

    @Override
    public void addPeer(DataChannel dataChannel, JSONArray bitfield) {
        // Counts the new peer's advertised SNs, skipping those already held.
        super.addPeer(dataChannel, bitfield);
        //统计所有peer共有的sn
        for (int i = 0; i < bitfield.size(); i++) {
            Long sn = bitfield.getLong(i);
            if (!receivedSNs.contains(sn)) {
                incrementSNCount(sn);
            }
        }
    }

    @Override
    public void onDataChannelHaveSN(String dcId, long sn) {
        Logger.d("dc %s have %d", dcId, sn);
        DataChannel dc = PeerManager.getPeer(dcId);
        if (dc != null) {
            dc.bitFieldAddSN(sn);
            //统计所有peer共有的sn
            if (!receivedSNs.contains(sn)) {
                incrementSNCount(sn);
            }
        }
        // In live mode, an announcement of the SN a hang-up waits for resets requestingSN to 0 and
        // releases the wait.
        if (live && sn == requestingSN) {
            Logger.i("receive requestingSN " + sn);
            requestingSN = 0;
            CountDownLatch latch = liveLatch;
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    @Override
    public void onDataChannelResponse(String dcId, int level, long sn, String segId, byte[] buffer) {
        isReceiver = true;
        if (segmentManager != null && !segmentManager.containsSegment(segId)) {
            Segment segment = new Segment(level, sn, segId);
            segment.setBuffer(buffer);
            segment.setContentType(Segment.getDefaultContentType());
            markReceived(segment.getSN());
            notifyPeersHave(segment.getSN());
            synchronized (lock) {
                if (segmentManager != null) {
                    segmentManager.putSegment(segId, segment);
                }
            }
            Logger.d("segment manager add seg %s", segId);
            snToSegId.put(segment.getSN(), segId);
            if (requestingPeerIds.containsKey(segment.getSN())) {
                requestingPeerIds.remove(segment.getSN());
                CountDownLatch latch = requestLatch;
                if (latch != null) {
                    latch.countDown();
                }
            }
            addP2pDownloaded(buffer.length);
        }
    }

    @Override
    public void onDataChannelDownloadError(String dcId, String segId, long sn) {
        Logger.w("datachannel download error " + sn + " from " + dcId);
        if (requestingPeerIds.containsKey(sn)) {
            requestingPeerIds.remove(sn);
            CountDownLatch latch = requestLatch;
            if (latch != null) {
                latch.countDown();
            }
        }
    }
}
