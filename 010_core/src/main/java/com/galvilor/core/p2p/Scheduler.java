/*
 * Decides where each media segment comes from (local cache, a connected peer or HTTP) and keeps
 * the state that peers and cache callbacks share. loadSegment is the entry point. It updates the
 * buffer timer, then serves a cache hit on a new thread, asks an idle peer holding the sn when
 * more than 4 s of buffer remain, and otherwise loads over HTTP. Results reach the caller by
 * filling the segment and calling notify on it. Successful loads are cached, recorded in haveSNs
 * and pieceSegIds, and broadcast as have messages. As the channel message listener it tracks which
 * peers hold which sn, serves peer requests from the cache, and in non-live mode prefetches
 * upcoming sn values on a timer.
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
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 调度器
 */
public class Scheduler implements DataChannelMsgListener {

    private final P2pConfig config;

    /**
     * Traffic totals in KB, each byte count divided by 1024 with integer division. The decre
     * methods clamp them at zero.
     */
    private long p2pDownloaded;
    private long p2pUploaded;
    long httpDownloaded;
    P2pStatisticsListener statisticsListener;

    /**
     * Data channels keyed by remote peer id. checkPeers iterates it on the executor thread while
     * addPeer and notifyPeersChange change it.
     */
    Map<String, DataChannel> peers;

    /**
     * sn values held here and already announced to peers. broadcastHave is the only place entries
     * are added.
     */
    HashSet<Long> haveSNs;
    /**
     * For each sn not held here, the number of have announcements from peers. A key exists only
     * while some peer is counted as a holder, and that presence gates both peer loads and
     * prefetch.
     */
    Map<Long, Integer> pendingRequestCounts;
    /**
     * Maps sn to segId, filled from piece messages and completed loads, so a request carrying only
     * an sn can be answered from the cache.
     */
    Map<Long, String> pieceSegIds;

    /**
     * Main-looper handler shared by every instance; the peer-check task runs on it.
     */
    static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last sn of a non-live stream, set from TrackerClient; it stays -1 for live.
     */
    long endSN = -1;
    /**
     * Most recent sn obtained by a load or a cache hit. While it is 0, checkPeers does nothing;
     * otherwise prefetch starts prefetchStep past it.
     */
    long lastRequestedSN = 0;
    /**
     * sn of the previous loadSegment call. It tells loadSegment whether the request is sequential
     * and keeps checkPeers from prefetching the segment being played.
     */
    long lastLoadedSN = 0;
    /**
     * destroy sets this to null on the executor thread, so several callbacks copy it to a local
     * first and then check that copy.
     */
    volatile SegmentCache cache;

    boolean isLive;
    /**
     * checkPeers overwrites this with the number of peers asked in its last round, and
     * getCheckInterval reads it.
     */
    int prefetchPeerCount = 0;  // 预下载时peer数量
    private boolean shareOnly;
    /**
     * prefetchWindow caps how many unheld sn values one check examines; prefetchStep is how far
     * past lastRequestedSN the check starts.
     */
    int prefetchWindow;
    int prefetchStep;

    /**
     * A single thread, so checkPeers runs and the cache release in destroy execute one at a time
     * in submit order.
     */
    final static ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Static: each constructor overwrites it, and destroy removes whichever task it holds.
     */
    private static Runnable peerCheckTask;

    /**
     * Reads live mode from TrackerClient, picks the prefetch parameters, builds the cache and
     * registers the removal listener. Only non-live mode starts the peer-check loop; its first run
     * comes after 3000 ms, because prefetchPeerCount is still 0.
     */
    public Scheduler(P2pConfig config, P2pStatisticsListener statisticsListener) {
        this.config = config;
        this.statisticsListener = statisticsListener;
        isLive = TrackerClient.isLive();
        // The cancel flag is static, so clearing it lets loads run again after an earlier destroy.
        HttpLoader.cancelled = false;
        peerCheckTask = new PeerCheckRunnable(this);
        if (isLive) {
            // 设置直播预下载参数
            prefetchWindow = 5;
            prefetchStep = 1;
        } else {
            prefetchWindow = 100;
            prefetchStep = 2;
            endSN = TrackerClient.getEndSN();
            handler.postDelayed(peerCheckTask, getCheckInterval());
        }

        long maxBufferSize = config.getMaxBufferSize();
        // Live streams never use the disk cache; the check below also turns it off for a zero
        // buffer limit.
        boolean diskCacheEnabled = !isLive;
        if (config.getMaxBufferSize() == 0) {     // 最大缓存为0时不开启硬盘缓存
            diskCacheEnabled = false;
        }
        haveSNs = new HashSet<>();
        peers = new ConcurrentHashMap<>();
        pendingRequestCounts = new ConcurrentHashMap<>();
        pieceSegIds = new ConcurrentHashMap<>();
        Logger.d("CacheDir: " + TrackerClient.getCacheDir());
        cache = new SegmentCache(config.getMemoryCacheCountLimit(), true,
                maxBufferSize, diskCacheEnabled,
                TrackerClient.getCacheDir());
        // Registered after the collections exist, because the listener clears entries in them.
        cache.setRemovalListener(new CacheEventListener(this));
    }

    /**
     * Loads over HTTP and completes the segment through its monitor. The first response wins: if
     * the segment is already completed, a later response is only logged. A timeout raises the
     * segment's timeout count and retries recursively while the segment is not completed and
     * isExceededTimeoutRetry is false. Any other failure, or exhausted retries, marks the segment
     * completed and notifies it so the waiter wakes without data.
     */
    void loadSegmentByHttp(final Segment segment, Map<String, String> httpHeaders) {
        final String segId = segment.getSegId();
        HttpLoader.loadSegment(segment, httpHeaders, new SegmentLoaderCallback() {
            @Override
            public void onResponse(byte[] data, String contentType) {
                // After destroy the response is dropped and the segment is not notified.
                if (HttpLoader.cancelled) {
                    Logger.i("http canceled");
                    return;
                }
                if (!segment.isCompleted()) {
                    segment.setBuffer(data);
                    segment.setContentType(contentType);
                    // Waiters are woken before the cache and broadcast work runs.
                    synchronized (segment) {
                        segment.notify();
                    }
                    SegmentCache segmentCache = cache;
                    if (segmentCache != null && !segmentCache.containsSegment(segId)) {
                        segmentCache.putSegment(segId, segment);
                    }
                    if (haveSNs.contains(segment.getSN())) {
                        return;
                    }
                    // Moving lastRequestedSN shifts the window that checkPeers prefetches from.
                    lastRequestedSN = segment.getSN();
                    pieceSegIds.put(segment.getSN(), segId);
                    broadcastHave(segment.getSN());
                    long kb = data.length / 1024;
                    httpDownloaded += kb;
                    if (statisticsListener != null) {
                        statisticsListener.onHttpDownloaded(kb);
                    }
                } else {
                    Logger.i("scheduler response duplicate");
                }
            }
            @Override
            public void onFailure(String reason) {
                if (HttpLoader.cancelled) {
                    Logger.i("http canceled");
                } else {
                    Logger.e(reason);
                    if ("timeout".equals(reason)) {
                        segment.increaseTimeoutCount();
                    }
                    Logger.i("peers:"+peers+" segment:"+segment+" haveSNs:"+haveSNs);
                    if ("timeout".equals(reason) && !segment.isCompleted() && !segment.isExceededTimeoutRetry()) {
                        loadSegmentByHttp(segment, httpHeaders);
                        return;
                    }
                    segment.setCompleted(true);
                    synchronized (segment) {
                        segment.notify();
                    }
                }
            }
        });
    }

    /**
     * Check period in ms: 3000 with no prefetch peers, otherwise (0.33·n + 1.67)·1000 truncated.
     * For example, n = 1 gives about 2000 and n = 10, the most checkPeers can set, gives about
     * 4970.
     */
    final long getCheckInterval() {
        if (prefetchPeerCount == 0) {
            return 3000;
        }
        double interval = (0.33 * prefetchPeerCount + 1.67) * 1000;
        return Double.valueOf(interval).longValue();
    }

    /**
     * Prefetch round run on the executor. Starting prefetchStep past lastRequestedSN, it walks at
     * most prefetchWindow + 1 sn values not held here. For each sn some peer has announced, it
     * asks one idle peer not yet used this round. It stops at 10 peers, when the idle peers run
     * out, or past endSN in non-live mode. Example: with lastRequestedSN 10 and step 2 it starts
     * at 12; if 12 is held, it moves to 13 without using up the window.
     */
    void checkPeers() {
        // Nothing is prefetched before the first load, once a non-live stream has reached endSN,
        // or when no peer is idle.
        if (lastRequestedSN == 0 || (!isLive && lastRequestedSN == endSN) || !hasIdlePeers()) {
            return;
        }

        Logger.d("-------check peers--------");
        List<DataChannel> idlePeers = new LinkedList<>();
        for (DataChannel dc : peers.values()) {
            // The idle list is built once, and isAvailable is checked again at request time below.
            if (dc.isAvailable()) {
                idlePeers.add(dc);
            }
        }
        long targetSeg = lastRequestedSN + prefetchStep;
        int count = 0;
        Set<DataChannel> remoteHavePeers = new HashSet<>();
        while (remoteHavePeers.size() < 10 && remoteHavePeers.size() < idlePeers.size() && count <= prefetchWindow) {
            if (!isLive && targetSeg > endSN) {
                // 点播到了最后的分片直接退出
                return;
            }
            if (haveSNs.contains(targetSeg)) {
                // 已经载入的分片不进行检查
                ++targetSeg;
                continue;
            }
            // Request prefetch
            if (targetSeg != lastLoadedSN && pendingRequestCounts.containsKey(targetSeg)) {
                DataChannel remotePeer = null;
                for (DataChannel peer : idlePeers) {
                    if (!remoteHavePeers.contains(peer)
                            && peer.bitFieldHasSN(targetSeg) && peer.isAvailable()) {
                        Logger.i("request prefetch %d from peer %s", targetSeg, peer.remotePeerId);
                        remotePeer = peer;
                        break;
                    }
                }
                if (remotePeer != null) {
                    remotePeer.sendRequestSegmentMsg(targetSeg, false);
                    remoteHavePeers.add(remotePeer);
                }
            }
            ++count;
            ++targetSeg;
        }
        // A round that asked more peers lengthens the wait before the next one.
        prefetchPeerCount = remoteHavePeers.size();
    }

    /**
     * Records sn as held, drops its pending count and sends a have message to each connected peer.
     * An sn already held returns early, so each sn is announced once while it stays held.
     */
    final void broadcastHave(long sn) {
        if (haveSNs.contains(sn)) {
            return;
        }
        haveSNs.add(sn);
        if (pendingRequestCounts.containsKey(sn)) {
            pendingRequestCounts.remove(sn);
        }
        for (DataChannel peer : peers.values()) {
            if (peer.connected) {
                peer.sendMsgHave(sn);
            }
        }
    }

    private void reportPeers() {
        List<String> peerIds = new ArrayList<>(peers.keySet());
        if (statisticsListener!= null) {
            statisticsListener.onPeers(peerIds);
        }
    }

    /**
     * Lowers the holder count for sn; a count of 2 becomes 1, and a count of 1 removes the key, so
     * containsKey keeps meaning at least one holder. An absent sn stays absent.
     */
    private void decrementPending(long sn) {
        if (pendingRequestCounts.containsKey(sn)) {
            Integer count = pendingRequestCounts.get(sn);
            if (count == null) {
                return;
            } else if (count == 1) {
                pendingRequestCounts.remove(sn);
            } else {
                pendingRequestCounts.put(sn, count - 1);
            }
        }
    }

    /**
     * A new sn starts at 1; an existing count of 1 becomes 2.
     */
    private void incrementPending(long sn) {
        if (!pendingRequestCounts.containsKey(sn)) {
            pendingRequestCounts.put(sn, 1);
        } else {
            Integer count = pendingRequestCounts.get(sn);
            if (count == null) {
                return;
            }
            pendingRequestCounts.put(sn, count + 1);
        }
    }

    /**
     * Subtracts but floors at zero: 5 minus 8 gives 0, not -3; the next two methods work the same
     * way.
     */
    public void decreP2pDownloadedBy(long value) {
        if (p2pDownloaded >= value) {
            p2pDownloaded -= value;
        } else {
            p2pDownloaded = 0;
        }
    }

    public void decreP2pUploadedBy(long value) {
        if (p2pUploaded >= value) {
            p2pUploaded -= value;
        } else {
            p2pUploaded = 0;
        }
    }

    public void decreHttpDownloadedBy(long value) {
        if (httpDownloaded >= value) {
            httpDownloaded -= value;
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
        return peers.size();
    }

    public void setShareOnly(boolean shareOnly) {
        this.shareOnly = shareOnly;
    }

    /**
     * Chooses the source for a segment the player asked for, from cache presence and the buffer
     * time reported by CBTimer. Buffer time is read only on the first call or when this sn repeats
     * or directly follows the previous one. Otherwise bufferTime stays 0, which sends a cache miss
     * to HTTP.
     */
    public void loadSegment(final Segment segment, final Map<String, String> httpHeaders) {
        final String segId = segment.getSegId();
        final long sn = segment.getSN();
        Logger.d("scheduler loadSegment");

        float bufferTime = 0;
        // Any other sn resets the timer's available span to 0 instead of carrying it over.
        if (lastLoadedSN == 0 || segment.getSN() == lastLoadedSN || segment.getSN() == lastLoadedSN + 1) {
            bufferTime = CBTimer.getInstance().getBufferTime();
            CBTimer.getInstance().updateBaseTime();
            CBTimer.getInstance().updateAvailableSpanWithBufferTime(bufferTime);
        } else {
            Logger.i("reset CBTimer");
            CBTimer.getInstance().updateBaseTime();
            CBTimer.getInstance().resetAvailableSpan(0);
        }
        Logger.i("bufferTime: "+bufferTime);
        lastLoadedSN = segment.getSN();

        // A cache hit runs on a new thread. It copies the cached buffer into the caller's segment
        // and notifies whether or not a buffer was found.
        if (cache != null && cache.containsSegment(segId)) {
            Logger.i("hit cache " + segId);
            // A hit still moves the point where prefetch starts.
            lastRequestedSN = sn;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SegmentCache segmentCache = cache;
                    Segment cachedSeg = segmentCache == null ? null : segmentCache.getSegment(segId);
                    if (cachedSeg != null && cachedSeg.getBuffer() != null) {
                        segment.setBuffer(cachedSeg.getBuffer());
                        segment.setContentType(cachedSeg.getContentType());
                        CBTimer.getInstance().updateAvailableSpanWithSegmentDuration(segment.getDuration());

                    }
                    synchronized (segment) {
                        segment.notify();
                    }
                }
            }).start();
        } else if (bufferTime > 4) {
            DataChannel selectedPeer = null;

            // Looking for a peer
            if (hasIdlePeers() && pendingRequestCounts.containsKey(sn)) {
                for (DataChannel peer : peers.values()) {
                    if (peer.isAvailable() && peer.bitFieldHasSN(sn)) {
                        Logger.i("found sn %d from peer %s", sn, peer.remotePeerId);
                        selectedPeer = peer;
                        break;
                    }
                }
            }

            if (selectedPeer != null) {
                final DataChannel targetPeer = selectedPeer;
                // directly get segment from peer
                int timeout = (int)((bufferTime - 4)*1000); // s转ms
                // With a 10000 ms limit, 6.5 s of buffer gives 2500, raised to 3000; 16 s gives
                // 12000, cut to 10000.
                if (timeout > config.getDcDownloadTimeout()) {
                    timeout = config.getDcDownloadTimeout();
                } else if (timeout < 3000) {   // 最小3s timeout
                    timeout = 3000;
                }
                Logger.i("request ts from peer %s timeout %d", selectedPeer.remotePeerId, timeout);
                selectedPeer.loadSegmentFromPeer(segId, sn, new PeerRequestCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(long length) {

                    }

                    @Override
                    public void onSuccess(byte[] data) {
                        if (!segment.isCompleted()) {
                            segment.setBuffer(data);
                            segment.setContentType(Segment.getDefaultContentType());
                            synchronized (segment) {
                                segment.notify();
                            }
                            SegmentCache segmentCache = cache;
                            if (segmentCache != null && !segmentCache.containsSegment(segment.getSegId())) {
                                segmentCache.putSegment(segment.getSegId(), segment);
                            }
                            if (haveSNs.contains(sn)) {
                                return;
                            }
                            lastRequestedSN = sn;
                            pieceSegIds.put(sn, segment.getSegId());
                            broadcastHave(sn);
                            long kb = data.length / 1024;
                            p2pDownloaded += kb;
                            if (statisticsListener != null) {
                                statisticsListener.onP2pDownloaded(kb);
                            }
                        } else {
                            Logger.i("scheduler response duplicate");
                        }
                    }

                    @Override
                    public void onFailure(String reason) {
                        // try it by http
                        if (HttpLoader.cancelled) {
                            Logger.i("DataChannel canceled");
                        } else {
                            if ("timeout".equals(reason)) {
                                Logger.i("piece timeout for sn "+sn);
                                targetPeer.piecePending = false;
                            }
                            // The fallback uses PeerFallbackCallback with an empty prefix; a
                            // failure there marks the segment completed without another retry.
                            HttpLoader.loadSegment(segment, httpHeaders,
                                    new PeerFallbackCallback(Scheduler.this, segment, new byte[0]));
                        }
                    }
                }, timeout);
            } else {
                // http if no available peer
                Logger.i("http loadSegment " + segId);
                loadSegmentByHttp(segment, httpHeaders);
            }
        } else {
            // http load if buffer time is too short
            Logger.i("http loadSegment " + segId);
            loadSegmentByHttp(segment, httpHeaders);
        }
    }

    /**
     * Shuts the scheduler down. The static cancel flag stops the HTTP callbacks and
     * onDataChannelResponse from storing new data, and the peer-check task is removed. The cache
     * is released on the executor, after any checkPeers run already queued. peers.clear only drops
     * map entries; closeAllPeers is what closes channels.
     */
    public void destroy() {
        HttpLoader.cancelled = true;
        Logger.i("handler removeCallbacks");
        handler.removeCallbacks(peerCheckTask);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Release memory cache and disk cache.
                if (cache != null) {
                    cache.release();
                    cache = null;
                }
            }
        });
        peers.clear();
        pieceSegIds.clear();
        // The listener receives the now empty peer list.
        reportPeers();
        Logger.i("scheduler destroy");
    }

    /**
     * True as soon as one peer reports isAvailable; false for an empty map.
     */
    public boolean hasIdlePeers() {
        Logger.i("total peers "+peers.size());
        if (peers.isEmpty()) {
            return false;
        }
        for (DataChannel peer:peers.values()) {
            if(peer.isAvailable()) {
                Logger.i("has idle peer");
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the channel and makes this scheduler its message listener. Each sn in the peer's
     * initial list that is not held here counts as one more holder.
     */
    public void addPeer(DataChannel peer, JSONArray sns) {
        peers.put(peer.remotePeerId, peer);
        peer.setMsgListener(this);
        if (shareOnly) {
            peer.shareOnly();
        }
        for (int i=0; i<sns.size(); ++i) {
            Long sn = sns.getLong(i);
            if (!haveSNs.contains(sn)) {
                incrementPending(sn);
            }
        }
        reportPeers();
    }

    /**
     * Entries stay in the peers map; notifyPeersChange is what removes one.
     */
    public void closeAllPeers() {
        for (DataChannel peer : peers.values()) {
            peer.unregisterMsgListener();
            peer.close();
        }
        reportPeers();
    }

    /**
     * Sends the peer the current held set as its bitfield; a null peer is ignored.
     */
    public void handshakePeer(DataChannel peer) {
        if (peer != null) {
            peer.sendBitfield(haveSNs);
        }
    }

    public void notifyPeersChange(String remoteId) {
        peers.remove(remoteId);
        reportPeers();
    }

    @Override
    public void onDataChannelRequest(String remotePeerId, String segId, long sn, boolean urgent) {
        DataChannel peer = peers.get(remotePeerId);
        if (peer == null) {
            return;
        }
        if (segId == null) {
            segId = pieceSegIds.get(sn);
        }
        if (cache == null) {
            return;
        }
        if (segId != null && cache.containsSegment(segId)) {
            Segment segment = cache.getSegment(segId);
            peer.sendSegment(segment);
        } else {
            peer.sendPieceNotFound(segId, sn);
        }
    }

    @Override
    public void onDataChannelHaveSN(String remotePeerId, long sn) {
        Logger.d("dc %s have %d", remotePeerId, sn);
        DataChannel dc = peers.get(remotePeerId);
        if (dc != null) {
            dc.bitFieldAddSN(sn);
            if (!haveSNs.contains(sn)) {
                incrementPending(sn);
            }
        }
    }

    @Override
    public void onDataChannelLostSN(String remotePeerId, long sn) {
        Logger.d("dc %s lost %d", remotePeerId, sn);
        DataChannel dc = peers.get(remotePeerId);
        if (dc == null) {
            return;
        }
        dc.bitFieldRemoveSN(sn);
        decrementPending(sn);
    }

    @Override
    public void onDataChannelPieceAck(String remotePeerId, String pieceId, long sn, long sentSize) {
        // after sending a segment successfully
        long kb = sentSize / 1024;
        p2pUploaded += kb;
        if (statisticsListener!= null) {
            statisticsListener.onP2pUploaded(kb);
        }
    }

    @Override
    public void onDataChannelPieceNotFound(String remotePeerId, String segId, long sn) {
        DataChannel peer = peers.get(remotePeerId);
        if (peer == null) {
            return;
        }
        if (sn <= 0) {
            Segment segment = new Segment(segId);
            sn = segment.getSN();
        }
        Logger.i("piece %d not found", sn);
        peer.bitFieldRemoveSN(sn);
        decrementPending(sn);
    }

    @Override
    public void onDataChannelResponse(String peerId, String segId, byte[] data) {
        if (!HttpLoader.cancelled && cache != null && !cache.containsSegment(segId)) {
            Segment segment = new Segment(segId);
            segment.setBuffer(data);
            segment.setContentType(Segment.getDefaultContentType());
            cache.putSegment(segId, segment);
            broadcastHave(segment.getSN());
            Logger.d("segment manager add seg %s", segId);
            long kb = data.length / 1024;
            p2pDownloaded += kb;
            if (statisticsListener!= null) {
                statisticsListener.onP2pDownloaded(kb);
            }
        }
    }

    @Override
    public void onDataChannelPiece(String peerId, String segId, long sn) {
        pieceSegIds.put(sn, segId);
    }
}
