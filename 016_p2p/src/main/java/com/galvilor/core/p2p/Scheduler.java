/*
 * Decides, for each segment the player asks for, whether to serve it from the local segment cache,
 * from a connected peer over a data channel, or over HTTP, and tells peers which sequence numbers
 * (SNs) this node holds. Shared maps record the SNs already announced, how many peer
 * advertisements each uncached SN has, SN-to-segment-id lookups, and prefetch requests still in
 * flight. Results reach the caller through the Segment object itself: its buffer and content type
 * are set and `notify()` is called on its monitor. For VOD, a task on the main thread repeatedly
 * prefetches ahead of playback; for live, prefetch runs at the end of each `loadSegment`. Peer
 * messages arrive through the MsgListener callbacks, which update bitfields and counters and
 * release the latches that `loadSegment` may be blocked on.
 */
package com.galvilor.core.p2p;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.segment.HttpLoader;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.segment.SegmentCache;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.CBTimer;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Implements MsgListener so each DataChannel added through `addPeer` reports its protocol messages
 * back here.
 */
public class Scheduler implements MsgListener {

    /**
     * Static single-thread executor shared by every Scheduler; in this class it is used only by
     * `destroy`, which clears the cache on it.
     */
    static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * SNs this node has announced as available; once an SN is here, HTTP callbacks stop re-caching
     * it and advertisements for it are no longer counted.
     */
    Set<Long> cachedSNs;
    /**
     * For each uncached SN, the number of peer advertisements counted by `addPeer` and
     * `onDataChannelHaveSN`, reduced by lost or not-found messages. Only the presence of a key is
     * tested when choosing what to request from peers.
     */
    Map<Long, Integer> requestCounts;
    /**
     * Lets peer requests that carry only an SN be answered from the cache, which is keyed by
     * segment id.
     */
    Map<Long, String> snToSegId;

    /**
     * SN of the last segment completed from cache, peer or HTTP; while it is still zero,
     * `prefetchFromPeers` does nothing.
     */
    long currentSN;
    /**
     * Kept in kilobytes, since each response adds `data.length / 1024`.
     */
    long httpDownloaded;
    /**
     * SN most recently passed to `loadSegment`; prefetch starts `lookahead` past it, and VOD seek
     * detection compares new requests against it.
     */
    private long loadingSN;
    private long p2pDownloaded;
    private long p2pUploaded;
    /**
     * Upper bound on uncached SNs examined in one prefetch pass: 5 for live, 100 for VOD.
     */
    private int maxRequests;
    boolean isLive;
    private int lookahead;
    /**
     * Last SN of a VOD stream, read from TrackerClient in the constructor; it stays -1 for live,
     * where the endSN checks are skipped.
     */
    private long endSN = -1;
    /**
     * Applied to each peer as `addPeer` registers it, so peers added before it is set are not
     * affected.
     */
    private boolean shareOnly;

    volatile SegmentCache segmentCache;
    P2pStatisticsListener statisticsListener;
    private final P2pConfig config;
    /**
     * Number of channels given a request in the last prefetch pass; it sets how long the VOD check
     * task waits before running again.
     */
    int peerCount = 0;
    PeerManager peerManager;

    /**
     * SN mapped to the id of the peer asked to prefetch it. An entry stays until the piece arrives
     * or the peer reports it missing, and while it exists `loadSegment` waits instead of sending a
     * second request.
     */
    private HashMap<Long, String> prefetchPeers;
    /**
     * Recreated each time `loadSegment` waits on a prefetch, and counted down by the response and
     * not-found handlers.
     */
    private CountDownLatch prefetchLatch;

    /**
     * Live-only wait: `loadSegment` blocks on it until some peer sends a have message for
     * `requestingSN`.
     */
    private CountDownLatch hangupLatch;
    /**
     * Set by `loadSegment` before hanging up and reset to 0 by `onDataChannelHaveSN`, which is how
     * a wake-up caused by the SN arriving is told apart from a timeout.
     */
    private long requestingSN;
    /**
     * Static and reassigned by every constructor; `destroy` removes whichever task it holds at
     * that moment.
     */
    private static Runnable peerCheckTask;
    /**
     * Bound to the main looper; listener callbacks and player queries are posted here.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set when a peer acknowledges a piece this node uploaded, and `isReceiver` when a peer
     * delivers data; both are cleared at the end of each `loadSegment`, and in live mode they
     * decide whether to hang up and wait.
     */
    private boolean isUploader;
    private boolean isReceiver;

    public Scheduler(P2pConfig config, P2pStatisticsListener statisticsListener) {
        this.config = config;
        this.statisticsListener = statisticsListener;
        this.isLive = TrackerClient.isLive();
        // Clears the static cancel flag that `destroy` sets, so HTTP responses get cached again
        // for this instance.
        HttpLoader.cancelled = false;
        // Runs a prefetch pass; only in VOD mode does it post itself again, with a delay that
        // depends on how many peers the pass used.
        peerCheckTask = new Runnable() {
            @Override
            public void run() {
                prefetchFromPeers();
                if (!isLive) {
                    long checkDelay = getCheckDelay();
                    mainHandler.postDelayed(peerCheckTask, checkDelay);
                }
            }
        };
        if (isLive) {
            // Live mode scans few SNs and starts just one past the segment being loaded.
            this.maxRequests = 5;
            this.lookahead = 1;
        } else {
            this.maxRequests = 100;
            this.lookahead = 2;
            endSN = TrackerClient.getEndSN();
            // The first run is posted while `peerCount` is still 0, so it fires after 3000 ms.
            mainHandler.postDelayed(peerCheckTask, getCheckDelay());
        }
        long maxBufferSize = config.getMaxBufferSize();
        cachedSNs = ConcurrentHashMap.newKeySet();
        peerManager = new PeerManager();
        requestCounts = new ConcurrentHashMap<>();
        snToSegId = new ConcurrentHashMap<>();
        prefetchPeers = new HashMap<>();
        Logger.d("CacheDir: " + TrackerClient.getCacheDir());
        final boolean p2pMode = !isLive;
        // Cache persistence is turned on only for VOD with a nonzero buffer size; for example,
        // `maxBufferSize` 0 gives false even for VOD, and live is always false.
        boolean cacheOn = maxBufferSize == 0 ? false : p2pMode;
        int maxSize = config.getMemoryCacheCountLimit();
        // Created last, after all maps exist, because the listener below hands this scheduler to
        // the cache.
        segmentCache = new SegmentCache(maxSize,true,maxBufferSize, cacheOn,TrackerClient.getCacheDir());
        segmentCache.setListener(new SegmentCacheListener(this));
    }

    /**
     * Fetches the rest of a segment that a peer delivered only partly. For example, with 300000
     * bytes already received it sends "Range: bytes=300000-" and prepends those bytes to the HTTP
     * body. The Range entry is written into the caller's own headers map.
     */
    private void resumeHttpDownload(DataChannel dc, final Segment segment, final Map<String, String> headers) {
        final byte[] loaded = dc.getLoadedBuffer();
        Logger.i("continue download from " + segment.getUrlString() + " range: " + loaded.length + "-");
        headers.put("Range", "bytes=" + loaded.length + "-");
        HttpLoader.loadSegment(segment, headers, new SegmentLoaderCallback() {
            @Override
            public void onFailure(String error) {
                Logger.e("failed to request ts from %s", segment.getSegId());
                // On failure the segment is marked completed and waiters are woken with no buffer
                // set.
                segment.setCompleted(true);
                synchronized (segment) {
                    segment.notify();
                }
            }

            @Override
            public void onResponse(final byte[] data, String contentType) {
                Logger.d("receive ts from http size %d segId %s", data.length, segment.getSegId());
                // Fills the segment only if nothing has already marked it completed, but still
                // runs the bookkeeping below.
                if (!segment.isCompleted()) {
                    byte[] bytes = UtilFunc.mergeBytes(loaded, data);
                    segment.setBuffer(bytes);
                    segment.setContentType(contentType);
                    synchronized (segment) {
                        segment.notify();
                    }
                }
                // An already announced SN has been cached and counted once, so the rest is
                // skipped.
                if (cachedSNs.contains(segment.getSN())) {
                    return;
                }
                currentSN = segment.getSN();
                snToSegId.put(segment.getSN(), segment.getSegId());
                // Announcing also drops the SN's advertisement counter and sends a have message to
                // connected peers.
                announceSN(segment.getSN());
                // Caches only while not cancelled, when the cache exists and lacks the id, and
                // when the merged buffer is non-empty.
                if (!HttpLoader.cancelled && segmentCache != null && !segmentCache.contains(segment.getSegId()) && segment.getBuffer() != null && segment.getBufLength() > 0) {
                    // `segmentCache` is checked again inside the lock because `destroy` nulls it
                    // from the executor thread.
                    synchronized (segmentCache) {
                        if (segmentCache != null) {
                            segmentCache.putSegment(segment.getSegId(), segment);
                        }
                    }
                }
                // Only the ranged HTTP part is counted, and integer division truncates: 1500 bytes
                // adds 1, 900 bytes adds 0.
                final long kb = data.length / 1024;
                httpDownloaded += kb;
                if (statisticsListener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            statisticsListener.onHttpDownloaded(kb);
                        }
                    });
                }
            }
        });
    }

    /**
     * Copies the cached buffer into the caller's segment on a new thread. Waiters are notified
     * even if the entry has vanished or the cache was destroyed, in which case the buffer is left
     * unset.
     */
    private void loadFromCache(Segment segment) {
        Logger.i("hit cache " + segment.getSegId());
        currentSN = segment.getSN();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (segmentCache != null) {
                    Segment seg = segmentCache.getSegment(segment.getSegId());
                    if (seg != null && seg.getBuffer() != null) {
                        segment.setBuffer(seg.getBuffer());
                        segment.setContentType(seg.getContentType());
                        // A cache hit credits the timer's available span with this segment's
                        // duration.
                        CBTimer.getInstance().updateAvailableSpanWithSegmentDuration(segment.getDuration());
                    }
                }
                synchronized (segment) {
                    segment.notify();
                }
            }
        }).start();
    }

    /**
     * Plain HTTP load with the same bookkeeping as `resumeHttpDownload`, but without a Range
     * header or merging.
     */
    private void loadFromHttp(final Segment segment, final Map<String, String> headers) {
        final String segId = segment.getSegId();
        HttpLoader.loadSegment(segment, headers, new SegmentLoaderCallback() {
            @Override
            public void onFailure(String error) {
                Logger.e("failed to request ts from %s", segment.getSegId());
                segment.setCompleted(true);
                synchronized (segment) {
                    segment.notify();
                }
            }

            @Override
            public void onResponse(final byte[] data, String contentType) {
                Logger.d("receive ts from http size %d segId %s", data.length, segment.getSegId());
                if (!segment.isCompleted()) {
                    segment.setBuffer(data);
                    segment.setContentType(contentType);
                    synchronized (segment) {
                        segment.notify();
                    }
                }
                if (cachedSNs.contains(segment.getSN())) {
                    return;
                }
                currentSN = segment.getSN();
                snToSegId.put(segment.getSN(), segId);
                announceSN(segment.getSN());
                if (!HttpLoader.cancelled && segmentCache != null && !segmentCache.contains(segment.getSegId()) && segment.getBuffer() != null && segment.getBufLength() > 0) {
                    synchronized (segmentCache) {
                        if (segmentCache != null) {
                            segmentCache.putSegment(segId, segment);
                        }
                    }
                }
                final long kb = data.length / 1024;
                httpDownloaded += kb;
                if (statisticsListener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            statisticsListener.onHttpDownloaded(kb);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends non-urgent requests for upcoming SNs to idle peers. For example, in VOD with
     * `loadingSN` 100 and lookahead 2, the scan starts at 102, skips cached SNs, and requests an
     * SN only if some peer advertised it and no prefetch for it is pending. Each channel gets at
     * most one request per pass.
     */
    final void prefetchFromPeers() {
        if (currentSN == 0) {
            return;
        }
        // A VOD stream already at its last SN has nothing left to prefetch.
        if (!isLive && currentSN == endSN) {
            return;
        }
        if (!hasIdlePeers()) {
            return;
        }
        Logger.d("-------check peers--------");
        ArrayList<DataChannel> allDC = peerManager.getDataChannelList();

        long prefetchSN = loadingSN + lookahead;
        int count = 0;
        HashSet<DataChannel> usedDC = new HashSet<>();
        // The pass stops after 10 channels, after every channel has been used, or after
        // `maxRequests` SNs have been counted.
        while (usedDC.size() < 10 && usedDC.size() < allDC.size() && count < maxRequests) {
            // Returning here skips the `peerCount` update, so the previous value stays.
            if (!isLive && prefetchSN > endSN) {
                return;
            }
            // Cached SNs are skipped without adding to `count`, so they do not use up
            // `maxRequests`.
            if (cachedSNs.contains(prefetchSN)) {
                prefetchSN++;
                continue;
            }

            // start prefetch
            if (prefetchSN != loadingSN && requestCounts.containsKey(prefetchSN) && !prefetchPeers.containsKey(prefetchSN)) {
                // The first channel, in list order, that is unused in this pass and has the SN in
                // its bitfield gets the request.
                for (DataChannel dc : allDC) {
                    if (!usedDC.contains(dc) && dc.bitFieldHasSN(prefetchSN)) {
                        Logger.i("request prefetch %d from peer %s", prefetchSN, dc.remotePeerId);
                        dc.sendRequestSegmentMsg(prefetchSN, false);
                        usedDC.add(dc);
                        prefetchPeers.put(prefetchSN, dc.remotePeerId);
                        break;
                    }
                }
            }

            // Every uncached SN counts toward the limit, whether or not a request was sent for it.
            count++;
            prefetchSN++;
        }

        peerCount = usedDC.size();
    }

    /**
     * The delay grows with the number of peers used in the last pass: 0 peers gives 3000 ms, 1
     * peer gives 1.67 + 0.33 = 2.0 s, and 3 peers gives about 2.66 s. `longValue` truncates the
     * millisecond value.
     */
    final long getCheckDelay() {
        if (peerCount == 0) {
            return 3000;
        }
        double delay = 1.67 + 0.33 * peerCount;
        return Double.valueOf(delay*1000).longValue();
    }

    private void publishPeers() {
        // The peer list is read on the calling thread and handed to the listener on the main
        // thread.
        final ArrayList peers = peerManager.getPeers();
        if (statisticsListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    statisticsListener.onPeers(peers);
                }
            });
        }
    }

    /**
     * Does nothing for an SN already announced, so peers get at most one have message per SN.
     * Afterwards the SN is no longer a prefetch candidate, since its counter is removed.
     */
    final void announceSN(long sn) {
        if (cachedSNs.contains(sn)) {
            return;
        }
        cachedSNs.add(sn);
        // remove request count for cached
        if (requestCounts.containsKey(sn)) {
            requestCounts.remove(sn);
        }
        // tell every connected peer that this segment is now available
        for (DataChannel dc : peerManager.getAllDataChannels()) {
            if (dc.connected) {
                dc.sendMsgHave(sn);
            }
        }
    }

    /**
     * Decrements the SN's advertisement count, removing the key when the count reaches zero: 2
     * becomes 1, and 1 removes the entry. An absent SN is ignored.
     */
    private void releaseRequest(long sn) {
        if (requestCounts.containsKey(sn)) {
            Integer count = requestCounts.get(sn);
            if (count == null) return;
            if (count == 1) {
                requestCounts.remove(sn);
            } else {
                requestCounts.put(sn, count - 1);
            }
        }
    }

    /**
     * Starts an absent SN at 1, otherwise adds one.
     */
    private void acquireRequest(long sn) {
        if (!requestCounts.containsKey(sn)) {
            requestCounts.put(sn, 1);
        } else {
            Integer count = requestCounts.get(sn);
            if (count == null) return;
            int value = count.intValue();
            requestCounts.put(sn, value + 1);
        }
    }

    /**
     * Subtracts the argument as given and clamps at zero; for example, a counter of 10 minus 25
     * gives 0.
     */
    public void decreP2pDownloadedBy(long bytes) {
        if (p2pDownloaded >= bytes) {
            p2pDownloaded -= bytes;
        } else {
            p2pDownloaded = 0;
        }
    }

    public void decreP2pUploadedBy(long bytes) {
        if (p2pUploaded >= bytes) {
            p2pUploaded -= bytes;
        } else {
            p2pUploaded = 0;
        }
    }

    public void decreHttpDownloadedBy(long bytes) {
        if (httpDownloaded >= bytes) {
            httpDownloaded -= bytes;
        } else {
            httpDownloaded = 0;
        }
    }

    public long getP2pDownloaded() {
        return p2pDownloaded;
    }

    public long getP2pUploaded() {
        return p2pUploaded;
    }

    public long getHttpDownloaded() {
        return httpDownloaded;
    }

    public int getPeersNum() {
        // Counts every peer registered with the manager, connected or not.
        return peerManager.size();
    }

    public void setShareOnly(boolean shareOnly) {
        this.shareOnly = shareOnly;
    }

    /**
     * Picks the source for one segment and starts an asynchronous load, which ends with `notify()`
     * on the segment. The calling thread can block for up to 50 ms waiting for the player, up to
     * 6000 ms on a prefetch, or up to 5000 ms on a live hang-up. If called on the main thread, the
     * posted player query cannot run in time, so the CBTimer estimate is used.
     */
    public void loadSegment(final Segment segment, final Map<String, String> headers) {
        final String segId = segment.getSegId();
        final long sn = segment.getSN();
        float bufferTime = 0;
        // VOD seek detection: with `loadingSN` 10, a request for 15 resets the available span to
        // 0, while 10 or 11 carries the buffer time forward. The first call, with `loadingSN` 0,
        // always carries it forward.
        if (!isLive && loadingSN != 0 && segment.getSN() != loadingSN && segment.getSN() != loadingSN + 1) {
            Logger.i("reset CBTimer");
            CBTimer.getInstance().updateBaseTime();
            CBTimer.getInstance().resetAvailableSpan(0);
        } else {
            // The current buffer estimate is read before the base time moves, then stored as the
            // new available span.
            bufferTime = CBTimer.getInstance().getBufferTime();
            CBTimer.getInstance().updateBaseTime();
            CBTimer.getInstance().updateAvailableSpanWithBufferTime(bufferTime);
        }
        if (config.getPlayerInteractor() != null) {
            // The player is queried on the main thread through a FutureTask, and its result is
            // awaited for at most 50 ms.
            final FutureTask<Long> futureTask = new FutureTask<>(new Callable<Long>() {
                @Override
                public Long call() {
                    return config.getPlayerInteractor().onBufferedDuration();
                }
            });
            mainHandler.post(futureTask);
            // -1 marks "no answer"; on a timeout, error or interruption the CBTimer estimate stays
            // in `bufferTime`.
            long playerBufferTime = -1;
            try {
                playerBufferTime = futureTask.get(50, TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
            if (playerBufferTime >= 0) {
                // Converts milliseconds to seconds; for example, 7500 gives 7.5.
                bufferTime = Double.valueOf((double)playerBufferTime/1000).floatValue();
                Logger.i("onBufferedDuration: " + bufferTime);
            }
        }
        Logger.i("bufferTime: " + bufferTime);
        // Updated before the source is chosen, so prefetch passes run from now on look ahead of
        // this segment.
        loadingSN = segment.getSN();
        if (segmentCache != null && segmentCache.contains(segId)) {
            loadFromCache(segment);
        } else {
            // With more than 5 s buffered there is time to try peers; otherwise the else branch at
            // the end goes straight to HTTP.
            if (bufferTime > 5.0F) { // 走p2p下载流程
                // Peer time budget is the buffer beyond 5 s. For example, 9 s gives 4000 ms and 6
                // s gives 1000, raised to 2500. Values above the configured data-channel timeout
                // are lowered to it.
                int timeout = (int) ((bufferTime - 5.0F) * 1000);
                if (timeout > config.getDcDownloadTimeout()) {
                    timeout = config.getDcDownloadTimeout();
                } else if (timeout < 2500){
                    timeout = 2500;
                }
                DataChannel targetDC = null;
                // A prefetch for this SN is already out, so this waits for it instead of
                // requesting it again.
                if (prefetchPeers.containsKey(sn)) {
                    Logger.i("waiting for requesting sn " + sn);
                    prefetchLatch = new CountDownLatch(1);
                    if (timeout > 6000) timeout = 6000;
                    try {
                        Logger.i("latch await for " + timeout);
                        // Returns on countdown (piece received or reported missing) or on timeout;
                        // the outcome is judged by checking the cache rather than the await
                        // result.
                        prefetchLatch.await(timeout, TimeUnit.MILLISECONDS);
                        if (segmentCache != null && segmentCache.contains(segId)) {
                            loadFromCache(segment);
                        } else {
                            String peerId = prefetchPeers.get(sn);
                            if (peerId != null) {
                                targetDC = peerManager.getPeer(peerId);
                            }
                            // If HTTP ranges work and the prefetching peer's current buffer
                            // already holds part of this SN, only the remainder is fetched over
                            // HTTP.
                            if (TrackerClient.isHttpRangeSupported()
                                    && (targetDC != null) && (targetDC.getCurrentBufSN() == sn && targetDC.getCurrentBufArrSize() > 0)) {
                                Logger.i("miss cache, target has loaded partial");
                                resumeHttpDownload(targetDC, segment, headers);
                            } else {
                                Logger.i("miss cache turn to http loadSegment " + segId);
                                if (targetDC != null) {
                                    // The peer that failed to deliver is checked for choking
                                    // before falling back to HTTP.
                                    targetDC.checkIfNeedChoke();
                                }
                                loadFromHttp(segment, headers);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.i("isUploader " + isUploader + " isReceiver " + isReceiver);
                    long start = System.currentTimeMillis();
                    // With no idle peers, `targetDC` stays null and the segment goes to HTTP
                    // below, after the elapsed time is subtracted.
                    if (hasIdlePeers()) {
                        // Channels are searched only when some peer has advertised this SN.
                        if (requestCounts.containsKey(sn)) {
                            // 有后继节点
                            ArrayList<DataChannel> myDCs = peerManager.getDataChannelList();
                            // The first match in DataChannel's natural order (its `compareTo`)
                            // becomes the target.
                            Collections.sort(myDCs);
                            for (DataChannel dc : myDCs) {
                                if (dc.bitFieldHasSN(sn)) {
                                    targetDC = dc;
                                    Logger.i("found sn %d from peer %s", sn, targetDC.remotePeerId);
                                    break;
                                }
                            }
                        }
                        if (targetDC == null) {
                            // hang up and wait
                            boolean needWait = false;
                            if (isLive) {
                                if (isReceiver && isUploader) {
                                    needWait = Math.random() > 0.5;
                                } else if (!isReceiver && !isUploader){
                                    needWait = Math.random() > 0.1;
                                } else {
                                    needWait = isReceiver;
                                }
                            }
                            if (needWait) {
                                requestingSN = sn;
                                Logger.i("getTargetPeerBySN strat hangup");
                                hangupLatch = new CountDownLatch(1);
                                int waitTime = timeout;
                                // The hang-up wait is capped at 5000 ms; `timeout` is already at
                                // least 2500.
                                if (waitTime > 5000) waitTime = 5000;
                                try {
                                    Logger.i("latch await for " + waitTime);
                                    hangupLatch.await(waitTime, TimeUnit.MILLISECONDS);
                                    // 0 means `onDataChannelHaveSN` saw this SN, even if the await
                                    // itself timed out.
                                    if (requestingSN == 0) {
                                        // received sn
                                        // 第一个命中的sn作为targetDC
                                        ArrayList<DataChannel> myDCs = peerManager.getDataChannelList();
                                        // This search does not sort, so the first channel in list
                                        // order that has the SN wins.
                                        for (DataChannel dc : myDCs) {
                                            if (dc.bitFieldHasSN(sn)) {
                                                targetDC = dc;
                                                Logger.i("found sn %d from peer %s", sn, targetDC.remotePeerId);
                                                break;
                                            }
                                        }
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // sub time consumed
                    long now = System.currentTimeMillis();
                    // Time spent waiting is taken off the peer budget, with a floor of 3000 ms.
                    // For example, 4000 minus a 2000 ms wait gives 2000, which becomes 3000.
                    timeout -= now - start;
                    if (timeout < 3000) timeout = 3000;
                    if (targetDC != null) {
                        Logger.i("request ts from peer %s timeout %d", targetDC.remotePeerId, timeout);
                        final DataChannel dc = targetDC;
                        dc.loadSegmentFromPeer(segId, sn, new SegmentLoaderCallback() {
                            @Override
                            public void onFailure(String error) {
                                // On peer failure, bytes the peer already delivered are kept by
                                // resuming with a range request when possible; otherwise the whole
                                // segment is loaded over HTTP.
                                if (TrackerClient.isHttpRangeSupported() && (dc.getCurrentBufSN() == sn && dc.getCurrentBufArrSize() > 0)) {
                                    resumeHttpDownload(dc, segment, headers);
                                } else {
                                    Logger.w("load Segment " + error + " FromPeerById failed, turn to http");
                                    loadFromHttp(segment, headers);
                                    dc.checkIfNeedChoke();
                                }
                            }

                            @Override
                            public void onResponse(byte[] data, String contentType) {
                                // A peer success credits the timer with the segment duration, as a
                                // cache hit does.
                                CBTimer.getInstance().updateAvailableSpanWithSegmentDuration(segment.getDuration());
                                currentSN = segment.getSN();
                                // Buffer and content type are set inside the monitor that waiters
                                // use, right before the notify.
                                synchronized (segment) {
                                    segment.setBuffer(data);
                                    segment.setContentType(contentType);
                                    segment.notify();
                                }
                            }
                        }, timeout);
                    } else {
                        Logger.i("http loadSegment " + segId);
                        // No peer was chosen, so the segment is loaded over HTTP with the same
                        // bookkeeping as `loadFromHttp`.
                        HttpLoader.loadSegment(segment, headers, new SegmentLoaderCallback() {
                            @Override
                            public void onFailure(String error) {
                                Logger.e("failed to request ts from %s", segment.getSegId());
                                segment.setCompleted(true);
                                synchronized (segment) {
                                    segment.notify();
                                }
                            }

                            @Override
                            public void onResponse(byte[] data, String contentType) {
                                Logger.d("receive ts from http size %d segId %s", data.length, segment.getSegId());
                                if (!segment.isCompleted()) {
                                    segment.setBuffer(data);
                                    segment.setContentType(contentType);
                                    synchronized (segment) {
                                        segment.notify();
                                    }
                                }
                                if (cachedSNs.contains(segment.getSN())) {
                                    return;
                                }
                                currentSN = segment.getSN();
                                snToSegId.put(segment.getSN(), segId);
                                announceSN(segment.getSN());
                                if (!HttpLoader.cancelled && segmentCache != null && !segmentCache.contains(segment.getSegId()) && segment.getBuffer() != null && segment.getBufLength() > 0) {
                                    synchronized (segmentCache) {
                                        if (segmentCache != null) {
                                            segmentCache.putSegment(segId, segment);
                                        }
                                    }
                                }
                                final long kb = data.length / 1024;
                                httpDownloaded += kb;
                                if (statisticsListener != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            statisticsListener.onHttpDownloaded(kb);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            } else {
                // 走http下载流程
                Logger.i("http loadSegment " + segId);
                // Same handling as the HTTP branch above, used when the buffer is 5 s or less.
                HttpLoader.loadSegment(segment, headers, new SegmentLoaderCallback() {
                    @Override
                    public void onFailure(String error) {
                        Logger.e("failed to request ts from %s", segment.getSegId());
                        segment.setCompleted(true);
                        synchronized (segment) {
                            segment.notify();
                        }
                    }

                    @Override
                    public void onResponse(byte[] data, String contentType) {
                        Logger.d("receive ts from http size %d segId %s", data.length, segment.getSegId());
                        if (!segment.isCompleted()) {
                            segment.setBuffer(data);
                            segment.setContentType(contentType);
                            synchronized (segment) {
                                segment.notify();
                            }
                        }
                        if (cachedSNs.contains(segment.getSN())) {
                            return;
                        }
                        currentSN = segment.getSN();
                        snToSegId.put(segment.getSN(), segId);
                        announceSN(segment.getSN());
                        if (!HttpLoader.cancelled && segmentCache != null && !segmentCache.contains(segment.getSegId()) && segment.getBuffer() != null && segment.getBufLength() > 0) {
                            synchronized (segmentCache) {
                                if (segmentCache != null) {
                                    segmentCache.putSegment(segId, segment);
                                }
                            }
                        }
                        final long kb = data.length / 1024;
                        httpDownloaded += kb;
                        if (statisticsListener != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    statisticsListener.onHttpDownloaded(kb);
                                }
                            });
                        }
                    }
                });
            }
        }
        // Cleared so the next live wait decision reflects only peer activity seen after this call.
        isReceiver = false;
        isUploader = false;
        // Live mode has no periodic task, so each load triggers a prefetch pass.
        if (isLive) prefetchFromPeers();
    }

    /**
     * Order matters: the cancel flag stops in-flight HTTP and peer responses from caching, the
     * check task is unscheduled, and the timer is reset. The cache is then cleared and nulled on
     * the executor, and the peer list is emptied and published.
     */
    public void destroy() {
        HttpLoader.cancelled = true;
        Logger.i("handler removeCallbacks");
        mainHandler.removeCallbacks(peerCheckTask);
        Logger.i("reset CBTimer");
        CBTimer.getInstance().updateBaseTime();
        CBTimer.getInstance().resetAvailableSpan(0);
        // Clearing runs off the calling thread; callbacks check `segmentCache` for null, under its
        // lock, before using it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (segmentCache != null) {
                    segmentCache.clear();
                    segmentCache = null;
                }
            }
        });
        peerManager.clear();
        publishPeers();
        Logger.i("scheduler destroy");
    }

    public boolean hasIdlePeers() {
        Logger.i("total peers " + getPeersNum());
        // Logs the total first; the idle check itself is done by the peer manager.
        return peerManager.hasIdlePeers();
    }

    /**
     * Registers a newly connected peer, routes its messages here, and counts each SN in its
     * initial bitmap that this node has not cached. The updated peer list is then published.
     */
    public void addPeer(DataChannel dc, JSONArray bitmap) {
        peerManager.addPeer(dc.remotePeerId, dc);
        dc.setMsgListener(this);
        if (shareOnly) dc.shareOnly();
        for (int i = 0; i < bitmap.size(); i++) {
            Long sn = bitmap.getLong(i);
            if (!cachedSNs.contains(sn)) {
                acquireRequest(sn);
            }
        }
        publishPeers();
    }

    public void closeAllPeers() {
        // Each channel is detached from this scheduler before it is closed.
        ArrayList<DataChannel> dcList = peerManager.getAllDataChannels();
        for (DataChannel dc : dcList) {
            dc.unregisterMsgListener();
            dc.close();
        }
        publishPeers();
    }

    public void handshakePeer(DataChannel dc) {
        if (dc != null) {
            // Sends a copy of the announced SNs taken at this moment as this node's bitfield.
            dc.sendBitfield(new HashSet<>(cachedSNs));
        }
    }

    public void notifyPeersChange(String peerId) {
        // Drops the peer from the manager and republishes the list.
        peerManager.removePeer(peerId);
        publishPeers();
    }

    @Override
    public void onDataChannelRequest(String peerId, String segId, long sn, boolean urgent) {
        DataChannel dc = peerManager.getPeer(peerId);
        if (dc == null) {
            return;
        }
        if (segId == null) {
            segId = snToSegId.get(sn);
        }
        if (segmentCache == null) return;
        if (segId != null && segmentCache.contains(segId)) {
            Segment seg = segmentCache.getSegment(segId);
            dc.sendSegment(seg);
        } else {
            dc.sendPieceNotFound(segId, sn);
        }
    }

    @Override
    public void onDataChannelHaveSN(String peerId, long sn) {
        Logger.d("dc %s have %d", peerId, sn);
        DataChannel dc = peerManager.getPeer(peerId);
        if (dc != null) {
            dc.bitFieldAddSN(sn);
            if (!cachedSNs.contains(sn)) {
                acquireRequest(sn);
            }
        }

        // check for hung up requests
        if (isLive && sn == requestingSN) {
            Logger.i("receive requestingSN " + sn);
            requestingSN = 0;
            if (hangupLatch != null) {
                hangupLatch.countDown();
            }
        }
    }

    @Override
    public void onDataChannelLostSN(String peerId, long sn) {
        Logger.d("dc %s lost %d", peerId, sn);
        DataChannel dc = peerManager.getPeer(peerId);
        if (dc == null) {
            return;
        }
        dc.bitFieldRemoveSN(sn);
        releaseRequest(sn);
    }

    @Override
    public void onDataChannelPieceAck(String peerId, String segId, long sn, long bytes) {
        isUploader = true;
        final long kb = bytes/1024;
        p2pUploaded += kb;
        if (statisticsListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    statisticsListener.onP2pUploaded(kb);
                }
            });
        }
    }

    @Override
    public void onDataChannelPieceNotFound(String peerId, String segId, long sn) {
        DataChannel dc = peerManager.getPeer(peerId);
        if (sn <= 0) {
            Segment segment = new Segment(segId);
            sn = segment.getSN();
        }
        Logger.i("piece %d not found", sn);
        if (prefetchPeers.containsKey(sn)) {
            // Removing the entry lets `prefetchFromPeers` ask another peer for this SN on a later
            // pass.
            prefetchPeers.remove(sn);
            // release latch
            if (prefetchLatch != null) {
                prefetchLatch.countDown();
            }
        }
        if (dc == null) {
            return;
        }
        dc.bitFieldRemoveSN(sn);
        releaseRequest(sn);
    }

    @Override
    public void onDataChannelPiece(String peerId, String segId, long sn) {

    }

    @Override
    public void onDataChannelResponse(String peerId, String segId, final byte[] data) {
        isReceiver = true;
        if (!HttpLoader.cancelled && segmentCache != null && !segmentCache.contains(segId)) {
            final Segment segment = new Segment(segId);
            segment.setBuffer(data);
            segment.setContentType(Segment.getDefaultContentType());
            announceSN(segment.getSN());
            if (segmentCache != null) {
                synchronized (segmentCache) {
                    if (segmentCache != null) {
                        segmentCache.putSegment(segId, segment);
                    }
                }
            }
            Logger.d("segment manager add seg %s", segId);
            snToSegId.put(segment.getSN(), segId);
            // The entry is removed and the latch released after caching, so a woken `loadSegment`
            // finds the segment in the cache.
            if (prefetchPeers.containsKey(segment.getSN())) {
                prefetchPeers.remove(segment.getSN());
                // release latch
                if (prefetchLatch != null) {
                    prefetchLatch.countDown();
                }
            }
            long kb = data.length/1024;
            p2pDownloaded += kb;
            if (statisticsListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        statisticsListener.onP2pDownloaded(kb);
                    }
                });
            }
        }
    }

}
