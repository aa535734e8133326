/*
 * Chooses where each stream segment comes from (the local SegmentCache, a connected peer's
 * DataChannel, or HTTP) and holds the state that the callbacks share. That state covers its own
 * SNs, how many peers hold each missing SN, SN-to-segId mapping, the peers, and KB traffic
 * counters. loadSegment is called from outside for each segment, and every source finishes by
 * notifying the segment's monitor, with the buffer set on success, sometimes after blocking on a
 * latch that the peer message handlers count down. requestPrefetch asks idle peers for upcoming
 * SNs, on a main-thread timer for VOD and after each loadSegment for live; destroy stops the timer
 * and clears the cache.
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
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Scheduler implements DataChannelMsgListener {

    /**
     * Static, so the main-thread handler and the single-thread executor are shared by every
     * Scheduler instance.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());
    static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Reassigned by each constructor; it reposts itself, so it keeps running until destroy removes
     * it from mainHandler.
     */
    private static Runnable timerTask;

    /**
     * Written at the end of each requestPrefetch round and read by getPollDelay.
     */
    int requestedPeerCount = 0;    // requested peer count for prefetch
    /**
     * Nonzero only while a live loadSegment waits in a hang-up; onDataChannelHaveSN sets it back
     * to 0 when a peer announces that SN.
     */
    private long requestingSN;  // p2p requesting sn in loadSegment
    /**
     * SN to remote peer id for prefetch requests in flight; entries are removed on a response or
     * piece-not-found for that SN.
     */
    private HashMap<Long, String> requestingPeers;
    /**
     * Counted down by the response and piece-not-found handlers to end loadSegment's wait for a
     * prefetched SN.
     */
    private CountDownLatch requestLatch;
    private CountDownLatch hangupLatch;
    /**
     * uploader and receiver record peer traffic since the last loadSegment, which resets both;
     * they steer the live hang-up choice.
     */
    private boolean uploader;
    private boolean receiver;
    volatile SegmentCache segmentCache;
    /**
     * SN of the latest segment obtained; while it is 0, requestPrefetch does nothing.
     */
    long lastSN;
    /**
     * Last SN passed to loadSegment; prefetch starts prefetchStep after it.
     */
    private long currentSN;
    private long p2pDownloaded;
    private long p2pUploaded;
    long httpDownloaded;
    /**
     * Number of missing SNs one prefetch round may check; SNs already held are skipped without
     * counting.
     */
    private int prefetchWindow;
    private int prefetchStep;
    /**
     * Stays -1 in live mode; VOD reads the last SN of the stream from TrackerClient.
     */
    private long endSN = -1;

    boolean live;

    Map<String, DataChannel> peers; // peerId和DataChannel的映射
    /**
     * Also used as the have-set sent in the handshake bitfield.
     */
    HashSet<Long> haveSNs;   //  自己的sn
    Map<Long, Integer> requestCounts;  // sn与拥有该sn的peer数量的映射
    Map<Long, String> snToSegId;   // sn与对应segId的映射
    P2pStatisticsListener statisticsListener; // 状态监听回调
    private boolean shareOnly;

    private final P2pConfig config;

    public Scheduler(P2pConfig config, P2pStatisticsListener statisticsListener) {
        this.config = config;
        this.statisticsListener = statisticsListener;
        // Set first, because live selects the prefetch parameters, whether the timer starts and
        // whether the disk cache is used.
        live = TrackerClient.isLive();
        HttpLoader.cancelled = false;
        timerTask = new Runnable() {
            @Override
            public void run() {
                // Reposts before prefetching, so the next delay is computed from the previous
                // round's requestedPeerCount.
                mainHandler.postDelayed(timerTask, getPollDelay());
                requestPrefetch();
            }
        };

        // Live looks 1 SN ahead over a window of 3 and prefetches from loadSegment; VOD starts 2
        // ahead, checks up to 100 SNs and polls on the timer.
        if (live) {
            prefetchWindow = 3;
            prefetchStep = 1;
        } else {
            prefetchWindow = 100;
            prefetchStep = 2;
            endSN = TrackerClient.getEndSN();
            mainHandler.postDelayed(timerTask, getPollDelay());
        }

        long maxBufferSize = config.getMaxBufferSize();
        haveSNs = new HashSet<>();
        peers = new ConcurrentHashMap<>();
        requestCounts = new ConcurrentHashMap<>();
        snToSegId = new ConcurrentHashMap<>();
        requestingPeers = new HashMap<>();
        Logger.d("CacheDir: " + TrackerClient.getCacheDir());
        boolean diskCacheEnabled = true;
        if (live) {
            diskCacheEnabled = false;   // 直播时禁用硬盘缓存
        }
        // A configured maxBufferSize of 0 also disables the disk cache.
        if (config.getMaxBufferSize() == 0) {
            diskCacheEnabled = false;   // 禁用硬盘缓存
        }
        // 初始化缓存类
        int memoryCacheCountLimit = config.getMemoryCacheCountLimit();  // 允许在内存中缓存的最大值
        segmentCache = new SegmentCache(memoryCacheCountLimit, true, maxBufferSize, diskCacheEnabled, TrackerClient.getCacheDir());
        // Evictions feed back into haveSNs, requestCounts and snToSegId through
        // CacheEvictionListener.
        segmentCache.setEvictionListener(new CacheEvictionListener(this));
    }

    /**
     * Asks HTTP only for what the channel has not delivered: with 40000 bytes loaded the header is
     * Range: bytes=40000-. The header is written into the caller's map.
     */
    private void resumeDownload(final DataChannel channel, Segment segment, Map<String, String> headers) {
        byte[] loadedBuffer = channel.getLoadedBuffer();
        Logger.i("continue download from "+ segment.getUrlString() + " range: " + loadedBuffer.length + "-");
        headers.put("Range", "bytes=" +loadedBuffer.length+"-");
        HttpLoader.loadSegment(segment, headers, new ResumeDownloadCallback(this, segment, loadedBuffer));
    }

    /**
     * lastSN is set at once, but the copy runs on a new thread; if the entry was evicted
     * meanwhile, the waiter is still notified, with no buffer set.
     */
    private void loadFromCache(final Segment segment, final String segId, final long sn) {
        Logger.i("hit cache " + segId);
        lastSN = sn;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Segment cachedSegment = segmentCache.get(segId);
                if (cachedSegment != null && cachedSegment.getBuffer() != null) {
                    segment.setBuffer(cachedSegment.getBuffer());
                    segment.setContentType(cachedSegment.getContentType());
                    CBTimer.getInstance().updateAvailableSpanWithSegmentDuration(segment.getDuration());
                }
                synchronized (segment) {
                    segment.notify();
                }
            }
        }).start();
    }

    private void loadFromHttp(final Segment segment, Map<String, String> headers) {
        String segId = segment.getSegId();
        HttpLoader.loadSegment(segment, headers, new HttpSegmentCallback(this, segment, segId));
    }

    /**
     * Each round skips SNs already held, and for each missing SN that some peer has, is not the
     * current one and is not yet requested, it asks the first available peer not yet chosen that
     * has it. Example VOD with currentSN 10: checking starts at 12, and a held 12 is passed over
     * without using the window. A round asks at most 10 peers and never more than are available.
     */
    final void requestPrefetch() {
        // 0 means no segment has been obtained yet.
        if (lastSN == 0) {
            return;
        }
        // The last VOD segment has been reached, so there is nothing ahead.
        if (!live && lastSN == endSN) {
            return;
        }
        if (!hasIdlePeers()) {
            return;
        }
        Logger.d("-------check peers--------");
        // 过滤出可用peers
        List<DataChannel> filteredPeers = new LinkedList<>();
        for (DataChannel peer : peers.values()) {
            if (peer.isAvailable()) {
                filteredPeers.add(peer);
            }
        }

        // 预加载
        int checkedCount = 0;   // 已检查的、自己尚未拥有的sn数量
        long mSN = currentSN + prefetchStep;
        Set<DataChannel> selectedPeers = new HashSet<>(); // 所有被选中的peer集合
        while (selectedPeers.size() < 10 && selectedPeers.size() < filteredPeers.size() && checkedCount < prefetchWindow) {
            // Passing endSN ends the round without updating requestedPeerCount.
            if (!live && mSN > endSN) {
                return;
            }
            if (haveSNs.contains(mSN)) {
                mSN += 1;
                continue;
            }
            // 跳过当前播放的sn、无peer拥有的sn以及已请求的sn
            if (mSN != currentSN && requestCounts.containsKey(mSN) && !requestingPeers.containsKey(mSN)) {
                // 选择第一个拥有该sn且未被选中的peer进行请求
                for (DataChannel peer : filteredPeers) {
                    if (selectedPeers.contains(peer)) {
                        continue;
                    }
                    if (peer.bitFieldHasSN(mSN) && peer.isAvailable()) {
                        Logger.i("request prefetch %d from peer %s", mSN, peer.remotePeerId);
                        peer.sendRequestSegmentMsg(mSN, false);
                        selectedPeers.add(peer);  // 将选中的peer加入集合中
                        // Recorded so loadSegment waits for this in-flight request instead of
                        // asking again.
                        requestingPeers.put(mSN, peer.remotePeerId);
                        break;
                    }
                }
            }
            // Every missing SN uses one window slot, whether or not a peer was asked for it.
            checkedCount++;
            mSN += 1;
        }

        this.requestedPeerCount = selectedPeers.size();
    }

    /**
     * With no peer asked last round the delay is 3000 ms; otherwise it is 1670 ms plus 330 ms per
     * peer, about 2660 ms for 3 peers and 4970 ms for 10, truncated by longValue.
     */
    final long getPollDelay() {
        if (requestedPeerCount == 0) {
            return 3000;
        }
        return Double.valueOf( (1.67 + 0.33 * requestedPeerCount) * 1000 ).longValue();
    }

    /**
     * 向Listener报告所有peers
     */
    private void reportPeers() {
        List<String> peersList = new ArrayList<>(peers.keySet());
        if (statisticsListener != null) {
            statisticsListener.onPeers(peersList);
        }
    }

    /**
     * 向连接着的peers广播have消息
     * @param sn 需广播的sn
     */
    final void broadcastHave(long sn) {
        // Each SN is announced only once while it stays in haveSNs.
        if (haveSNs.contains(sn)) return;
        haveSNs.add(sn);
        // Once held locally an SN is no longer a request target, so its peer count is dropped.
        if (requestCounts.containsKey(sn)) {
            requestCounts.remove(sn);
        }
        for (DataChannel channel: peers.values()) {
            if (channel.connected) {
                channel.sendMsgHave(sn);
            }
        }
    }

    /**
     * 将指定sn的可请求的peer数量-1，当等于0时从requestCounts中删除此sn
     * @param sn
     */
    private void releaseSN(long sn) {
        // An SN with no entry is left alone, and a count of 1 removes the entry, so stored counts
        // stay at 1 or more.
        int count;
        if (requestCounts.containsKey(sn)) {
            Integer countObj = requestCounts.get(sn);
            if (countObj == null) {
                return;
            }
            count = countObj.intValue();
            if (count == 1) {
                requestCounts.remove(sn);
            } else {
                requestCounts.put(sn, count - 1);
            }
        }
    }

    /**
     * 将指定sn的可请求的peer数量+1
     * @param sn
     */
    private void acquireSN(long sn) {
        if (!requestCounts.containsKey(sn)) {
            requestCounts.put(sn, 1);
        } else {
            Integer countObj = requestCounts.get(sn);
            if (countObj == null) {
                return;
            }
            int count = countObj.intValue();
            requestCounts.put(sn, count + 1);
        }
    }

    /**
     * Clamps at zero instead of going negative: 5 minus 8 leaves 0.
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

    public long getP2pDownloaded() {return p2pDownloaded;}

    public long getP2pUploaded() {return p2pUploaded;}

    public long getHttpDownloaded() {return httpDownloaded;}

    public int getPeersNum() {return peers.size();}

    public void setShareOnly(boolean shareOnly) {
        this.shareOnly = shareOnly;
    }

    /**
     * 由外部调用，开始加载指定segment
     * @param segment
     */
    public void loadSegment(final Segment segment, final Map<String, String> headers) {
        String segId = segment.getSegId();
        final long sn = segment.getSN();
        float bufferTime = 0;
        // Sequential play, e.g. currentSN 41 and a request for 42, keeps the buffer time. A seek,
        // say from 41 to 60, resets the span and leaves bufferTime at 0, so an uncached segment
        // goes straight to HTTP.
        if (live || currentSN == 0 || segment.getSN() == currentSN || segment.getSN() == currentSN + 1) {    // 若直播、首次加载或顺序播放，则更新baseTime
            bufferTime = CBTimer.getInstance().getBufferTime();
            CBTimer.getInstance().updateBaseTime();
            CBTimer.getInstance().updateAvailableSpanWithBufferTime(bufferTime);
        } else {
            Logger.i("reset CBTimer");
            CBTimer.getInstance().updateBaseTime();
            CBTimer.getInstance().resetAvailableSpan(0);
        }

        Logger.i("bufferTime: " + bufferTime);
        // Updated before the source is chosen, so the live prefetch at the end looks past this
        // segment.
        currentSN = segment.getSN();

        // A cached copy wins over every network source.
        if (segmentCache != null && segmentCache.contains(segId)) {
            // 从缓存加载
            loadFromCache(segment, segId, sn);
        } else if (bufferTime > 4) { // 计算缓存时长，若缓存时长不足，则直接从http加载ts
            // 阻塞并等待
            int delay = (int) ((bufferTime - 4)*1000);
            int maxDelay = config.getDcDownloadTimeout();
            // The spare buffer above 4 s becomes the peer timeout, capped at the configured
            // timeout and otherwise raised to at least 2500 ms: 7.5 s gives 3500 ms, 5 s gives
            // 1000 raised to 2500.
            if (delay > maxDelay) {
                delay = maxDelay;
            } else if (delay < 2500) {
                delay = 2500;
            }
            // A prefetch for this SN is already in flight: instead of asking again, wait for its
            // response or piece-not-found, at most 6 s.
            if (requestingPeers.containsKey(sn)) {
                Logger.i("waiting for requesting sn " + sn);
                // A new latch for each wait; the handlers count down whichever latch is current.
                requestLatch = new CountDownLatch(1);
                if (delay > 6000) delay = 6000;
                try {
                    Logger.i("latch await for " + delay);
                    requestLatch.await(delay, TimeUnit.MILLISECONDS);
                    if (segmentCache != null && segmentCache.contains(segId)) {
                        // 从缓存加载
                        loadFromCache(segment, segId, sn);
                    } else {
                        DataChannel targetPeer = null;
                        // The peer recorded by requestPrefetch; the entry is still there if
                        // neither a response nor a not-found arrived.
                        String targetPeerId = requestingPeers.get(sn);
                        if (targetPeerId != null) {
                            targetPeer = peers.get(targetPeerId);
                        }
                        // If that peer had received part of this SN and the server accepts ranges,
                        // only the rest is fetched over HTTP.
                        if (TrackerClient.isHttpRangeSupported() && targetPeer != null && (targetPeer.getCurrentBufSN() == sn && targetPeer.getCurrentBufArrSize() > 0)) {
                            Logger.i("miss cache, target has loaded partial");
                            // 如果DC已下载一部分则继续从断点下载
                            resumeDownload(targetPeer, segment, headers);
                        } else {
                            Logger.i("miss cache turn to http loadSegment " + segId);
                            if (targetPeer != null)
                                targetPeer.checkIfNeedChoke();
                            HttpLoader.loadSegment(segment, headers, new HttpSegmentCallback(this, segment, segId));
                        }

                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // 在通过交换bitfield后请求
                Logger.i("isUploader " + uploader + " isReceiver " + receiver);
                long start = System.currentTimeMillis();
                DataChannel targetPeer = null;  // 寻找可用peers
                // No available peer means targetPeer stays null and the segment goes to HTTP
                // below.
                if (hasIdlePeers()) {

                    // requestCounts holds only SNs some peer announced, so peers are scanned only
                    // when one could have it.
                    if (requestCounts.containsKey(sn)) {
                        for (DataChannel peer : peers.values()) {
                            if (peer.isAvailable() && peer.bitFieldHasSN(sn)) {
                                targetPeer = peer;
                                Logger.i("found sn %d from peer %s", sn, peer.remotePeerId);
                                break;
                            }
                        }
                    }
                    // Live hang-up odds: receiver and uploader 50%, receiver only always, uploader
                    // only never, neither 20%.
                    if (targetPeer == null && live) {
                        boolean hangup;
                        if (receiver && uploader) {
                            hangup = Math.random() > 0.5;
                        } else if (receiver) {
                            hangup = true;
                        } else if (uploader) {
                            hangup = false;
                        } else {
                            hangup = Math.random() > 0.8;
                        }
                        if (hangup) {  // 延迟请求
                            // No entry goes into requestingPeers, so only a have message for this
                            // SN, not a not-found, ends this wait early.
                            requestingSN = sn;  // 赋值但不加入id列表
                            Logger.i("getTargetPeerBySN strat hangup");
                            hangupLatch = new CountDownLatch(1);
                            // The hang-up reuses the peer timeout, capped at 5000 ms.
                            int hangupDelay = delay;
                            if (hangupDelay > 5000) hangupDelay = 5000;
                            try {
                                Logger.i("latch await for " + hangupDelay);
                                hangupLatch.await(hangupDelay, TimeUnit.MILLISECONDS);
                                if (requestingSN == 0) {    // requestingSN已被其他peer的have消息清零
                                    // 重新查找targetPeer
                                    for (DataChannel peer : peers.values()) {
                                        if (peer.isAvailable() && peer.bitFieldHasSN(sn)) {
                                            targetPeer = peer;
                                            Logger.i("found sn %d from peer %s", sn, peer.remotePeerId);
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

                // Time spent waiting comes off the peer timeout, with a floor of 3000 ms: 4000 ms
                // less a 2500 ms hang-up leaves 1500, raised to 3000.
                delay = (int) (delay - (System.currentTimeMillis() - start));
                if (delay < 3000) delay = 3000; // 至少预留3s下载
                if (targetPeer != null) {
                    Logger.i("request ts from peer %s timeout %d", targetPeer.remotePeerId, delay);
                    final DataChannel finalPeer = targetPeer;
                    targetPeer.loadSegmentFromPeer(segId, sn, new SegmentLoaderCallback() {
                        @Override
                        public void onFailure(String err) {
                            // A peer failure resumes over HTTP when part of the SN arrived and
                            // ranges are supported, otherwise reloads the whole segment over HTTP.
                            if (TrackerClient.isHttpRangeSupported() && finalPeer.getCurrentBufSN() == sn && finalPeer.getCurrentBufArrSize() > 0) {
                                resumeDownload(finalPeer, segment, headers);
                            } else {
                                Logger.w("load Segment " + err + " FromPeerById failed, turn to http");
                                loadFromHttp(segment, headers);
                                finalPeer.checkIfNeedChoke();
                            }
                        }

                        @Override
                        public void onResponse(byte[] response, String contentType) {
                            CBTimer.getInstance().updateAvailableSpanWithSegmentDuration(segment.getDuration());
                            lastSN = segment.getSN();
                            // Buffer and content type are set inside the monitor, so the waiter
                            // sees both once notified.
                            synchronized (segment) {
                                segment.setBuffer(response);
                                segment.setContentType(contentType);
                                segment.notify();
                            }
                        }
                    }, delay);
                } else {    // 没有可用peers，直接用http加载
                    Logger.i("http loadSegment " + segId);
                    HttpLoader.loadSegment(segment, headers, new HttpSegmentCallback(this, segment, segId));
                }
            }

        } else { // 缓存时长不足直接从http加载
            Logger.i("http loadSegment " + segId);
            HttpLoader.loadSegment(segment, headers, new HttpSegmentCallback(this, segment, segId));
        }
        // 重置请求和传输状态
        receiver = false;
        uploader = false;
        if (live) {
            requestPrefetch();
        }
    }

    public void destroy() { // 记得在关闭时调用
        HttpLoader.cancelled = true;
        Logger.i("handler removeCallbacks");
        mainHandler.removeCallbacks(timerTask);
        // The cache is cleared on the executor, so segmentCache becomes null later; callbacks
        // check it for null for that reason.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // 清空缓存并置空
                if (segmentCache != null) {
                    segmentCache.clear();
                    segmentCache = null;
                }
            }
        });
        peers.clear();
        snToSegId.clear();
        // Peers are cleared first, so the listener receives an empty list.
        reportPeers();
        Logger.i("scheduler destroy");
    }

    /**
     * True as soon as one peer is available; an empty peer map gives false.
     */
    public boolean hasIdlePeers() {
        Logger.i("total peers " + peers.size());
        if (peers.isEmpty()) return false;
        for (DataChannel peer : peers.values()) {
            if (peer.isAvailable()) {
                Logger.i("has idle peer");
                return true;
            }
        }
        return false;
    }

    public void addPeer(DataChannel channel, JSONArray bitfield) {
        peers.put(channel.remotePeerId, channel);
        channel.setMsgListener(this);
        if (shareOnly) {
            channel.shareOnly();
        }
        // Each bitfield SN this node lacks adds one to its peer count; SNs already held are
        // skipped, since broadcastHave removed their counts.
        for (int i = 0; i < bitfield.size(); i++) {
            Long sn = bitfield.getLong(i);
            if (!haveSNs.contains(sn)) {    // 将新peer的sn增加到sn-requestcount映射中
                acquireSN(sn);
            }
        }
        reportPeers();
    }

    /**
     * Channels are closed but their entries stay in peers; notifyPeersChange and destroy are what
     * remove them.
     */
    public void closeAllPeers() {
        for (DataChannel peer : peers.values()) {
            peer.unregisterMsgListener();
            peer.close();
        }
        reportPeers();
    }

    /**
     * Sends this node's own SNs as its bitfield to a new channel.
     */
    public void handshakePeer(DataChannel channel) {
        if (channel != null) {
            channel.sendBitfield(haveSNs);
        }
    }

    public void notifyPeersChange(String peerId) {
        peers.remove(peerId);
        reportPeers();
    }

    /**
     * A request carrying only an SN is resolved through snToSegId. An unknown peer or a destroyed
     * cache gets no reply, and anything not cached gets piece-not-found.
     */
    @Override
    public void onDataChannelRequest(String peerId, String segId, long sn, boolean urgent) {
        DataChannel peer = peers.get(peerId);
        if (peer == null) {
            return;
        }
        if (segId == null) {    // 由sn查找segId
            segId = snToSegId.get(sn);
        }
        if (segmentCache == null) {
            return;
        }
        if (segId != null && segmentCache.contains(segId)) {
            peer.sendSegment(segmentCache.get(segId));
        } else { // do not have the segment
            peer.sendPieceNotFound(segId, sn);
        }
    }

    /**
     * Adds the SN to the peer's bitfield and, if this node lacks it, to its count of holders.
     */
    @Override
    public void onDataChannelHaveSN(String peerId, long sn) {
        Logger.i("dc %s have %d", peerId, sn);
        DataChannel peer = peers.get(peerId);
        if (peer != null) {
            peer.bitFieldAddSN(sn);
            if (!haveSNs.contains(sn)) {    // 将新peer的sn增加到sn-requestcount映射中
                acquireSN(sn);
            }
        }
        // requestingSN部分
        if (live && sn == requestingSN) {
            Logger.i("receive requestingSN " + sn);
            requestingSN = 0;
            if (hangupLatch != null) {
                hangupLatch.countDown();
            }
        }
    }

    /**
     * Reverses the have bookkeeping: the SN leaves the peer's bitfield and its holder count drops
     * by one.
     */
    @Override
    public void onDataChannelLostSN(String peerId, long sn) {
        Logger.d("dc %s lost %d", peerId, sn);
        DataChannel peer = peers.get(peerId);
        if (peer == null) {
            return;
        }
        peer.bitFieldRemoveSN(sn);
        releaseSN(sn);
    }

    @Override
    public void onDataChannelPiece(String peerId, String segId, long sn) {

    }

    /**
     * Marks this node as an uploader for the live hang-up choice; bytes count in whole KB, so 2047
     * bytes adds 1.
     */
    @Override
    public void onDataChannelPieceAck(String peerId, String segId, long sn, long bytesLength) {
        uploader = true;
        long tmpP2pUploaded = bytesLength / 1024;  // transform byte to kb
        p2pUploaded += tmpP2pUploaded;
        if (statisticsListener != null) {
            statisticsListener.onP2pUploaded(tmpP2pUploaded);
        }
    }

    /**
     * The prefetch entry is cleared and the wait released even for an unknown peer, so a waiting
     * loadSegment moves on to HTTP sooner.
     */
    @Override
    public void onDataChannelPieceNotFound(String peerId, String segId, long sn) {
        DataChannel peer = peers.get(peerId);
        // sn无效时由segId获取
        if (sn <= 0) {
            // An SN of 0 or less means the peer sent only a segId, from which the SN is derived.
            sn = new Segment(segId).getSN();
        }
        Logger.i("piece %d not found", sn);
        // requestingPeers部分
        if (requestingPeers.containsKey(sn)) {
            requestingPeers.remove(sn);
            if (requestLatch != null) {
                requestLatch.countDown();
            }
        }
        if (peer == null) {
            return;
        }
        peer.bitFieldRemoveSN(sn);
        releaseSN(sn);
    }

    /**
     * Peer data is cached under segId unless loading was cancelled, the cache is gone or it is
     * already cached. A matching prefetch entry is removed and the latch counted down, so a
     * waiting loadSegment then finds the segment in the cache.
     */
    @Override
    public void onDataChannelResponse(String peerId, String segId, byte[] data) {
        receiver = true;
        if (!HttpLoader.cancelled && segmentCache != null && !segmentCache.contains(segId)) {
            Segment segment = new Segment(segId);
            segment.setBuffer(data);
            segment.setContentType(Segment.getDefaultContentType());
            broadcastHave(segment.getSN());   // have
            segmentCache.put(segId, segment);
            Logger.d("segment manager add seg %s", segId);
            snToSegId.put(segment.getSN(), segId);  // 更新segId列表
            if (requestingPeers.containsKey(segment.getSN())) {
                requestingPeers.remove(segment.getSN());
                if (requestLatch != null) {
                    requestLatch.countDown();
                }
            }
            // Counted in whole KB, so data under 1024 bytes adds nothing.
            long tmpP2pDownloaded = data.length / 1024;  // transform byte to kb
            p2pDownloaded += tmpP2pDownloaded;
            if (statisticsListener != null) {
                statisticsListener.onP2pDownloaded(tmpP2pDownloaded);
            }
        }
    }

}
