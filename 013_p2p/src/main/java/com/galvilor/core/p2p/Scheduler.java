/*
 * Decides where each media segment comes from (the local cache, a connected peer, or HTTP) and
 * keeps the bookkeeping peers use to trade segments. loadSegment is the player-facing entry point:
 * it fills the caller's Segment and calls notify on that Segment's monitor, so a thread waiting on
 * it can resume, and on HTTP failure it notifies without a buffer. Peer messages arrive through
 * the DataChannelMsgListener callbacks, which update each peer's bitfield, requestCounts
 * (advertisements of sequence numbers this node lacks) and haveSNs (sequence numbers this node
 * holds and has announced). For on-demand content a timer prefetches segments ahead of lastSN from
 * idle peers, and KB traffic counters are reported to the statistics listener.
 */
package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.segment.HttpLoader;
import com.galvilor.core.segment.ObservableSegmentCache;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.CBTimer;
import com.orhanobut.logger.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class Scheduler implements DataChannelMsgListener {

    /**
     * Last sequence number of on-demand content, taken from TrackerClient; it stays -1 for live,
     * where the only code that reads it (the prefetch timer) is never created.
     */
    private long endSN;

    private Map<String, DataChannel> peerChannels;
    /**
     * Sequence number of the latest segment handed to the player from cache, peer or HTTP;
     * prefetching starts prefetchOffset past it, and 0 means nothing has been delivered yet, so
     * the timer does nothing.
     */
    long lastSN;
    /**
     * Sequence number of the previous loadSegment call, used to tell sequential playback from a
     * seek and excluded from prefetching.
     */
    private long previousSN;

    private Timer timer;
    boolean isLive;

    P2pStatisticsListener statisticsListener;

    /**
     * Maps sequence numbers of cached segments to their ids, so a peer request that carries only a
     * sequence number can still be served from the cache.
     */
    HashMap<Long, String> snToSegId;

    ObservableSegmentCache segmentCache;

    /**
     * For each sequence number this node lacks, how many peer advertisements have been seen; a key
     * exists only while at least one peer has claimed it, and broadcastHave removes it once the
     * segment is held here.
     */
    Map<Long, Integer> requestCounts;
    Set<Long> haveSNs;

    private int prefetchOffset;
    private int maxPrefetch;

    private int p2pDownloaded = 0;
    private int p2pUploaded = 0;
    int httpDownloaded = 0;

    /**
     * Live playback prefetches a short window of 5 starting just after lastSN; on-demand scans up
     * to 20 starting two ahead and also learns the last sequence number. The disk cache and the
     * prefetch timer exist only for on-demand playback.
     */
    public Scheduler(P2pConfig config, P2pStatisticsListener statisticsListener) {
        this.statisticsListener = statisticsListener;

        this.endSN = -1;

        this.isLive = TrackerClient.isLive();
        if (isLive) {
            this.maxPrefetch = 5;
            this.prefetchOffset = 1;
        } else {
            this.maxPrefetch = 20;
            this.prefetchOffset = 2;
            this.endSN = TrackerClient.getEndSN();
        }

        long memoryCacheSize;
        if (isLive) {
            memoryCacheSize = config.getMemoryCacheLimit();
        } else {
            memoryCacheSize = config.getMaxBufferSize();
        }

        this.haveSNs = ConcurrentHashMap.newKeySet();
        this.peerChannels = new ConcurrentHashMap<>();
        this.requestCounts = new ConcurrentHashMap<>();
        this.snToSegId = new HashMap<>();

        Logger.d("CacheDir: "+TrackerClient.getCacheDir());
        boolean diskCache = !isLive; // 只有点播使用磁盘缓存
        // 参数中设置不使用磁盘缓存，强制diskCache为false
        if (config.getMaxBufferSize() == 0) {
            diskCache = false;
        }
        // 创建缓存
        this.segmentCache = new ObservableSegmentCache(config.getMemoryCacheLimit(), memoryCacheSize, diskCache, TrackerClient.getCacheDir());
        this.segmentCache.setSegmentCacheListener(new SegmentCacheListener(this));
        if (!isLive) {
            this.timer = new Timer();
            // Runs on the timer's own thread every 3000 ms after an initial 3000 ms delay, so it
            // reads lastSN, haveSNs and requestCounts while loads and peer callbacks change them.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // 暂不处理直播
                    if (lastSN == 0 || (isLive == false  && lastSN == endSN) ) {
                        return;
                    }

                    if (hasIdlePeers() == false) {
                        return;
                    }
                    Logger.d("-------check peers--------");
                    List<DataChannel> idlePeers = new LinkedList<>();
                    for (DataChannel peer : peerChannels.values()) {
                        if (peer.isAvailable()) {
                            idlePeers.add(peer);
                        }
                    }
                    // 计算拉取序号
                    long prefetchSN = lastSN + prefetchOffset;
                    // 记录已拉取的节点
                    HashSet<DataChannel> fetchedPeers = new HashSet<>();

                    int preFetchNum = 0;   // 已经预拉取的数量
                    // 向节点请求数据
                    while (fetchedPeers.size() <= 10 && fetchedPeers.size() < idlePeers.size() && preFetchNum <= maxPrefetch) {

                        // Past the last segment the whole tick ends, not just this loop.
                        if (isLive == false  && prefetchSN > endSN) { // 直播虽然endSN=-1，但这里不影响，预拉取不检查直播时的endSN
                            return;
                        }
                        // 本地已经存在
                        if (haveSNs.contains(prefetchSN)) {
                            // Segments already held do not count toward preFetchNum, so the window
                            // slides past them.
                            ++prefetchSN;
                            continue;
                        }

                        // 排除正在播放的分片，且该分片有对等节点拥有
                        if (prefetchSN != previousSN && requestCounts.containsKey(prefetchSN)) {
                            // Asks the first unused idle peer whose bitfield claims the segment
                            // and that is still available, sending the request with the flag
                            // false; if no such peer exists, the position is still counted below.
                            for (DataChannel peer : idlePeers) {
                                if (fetchedPeers.contains(peer)) {
                                    continue;
                                }

                                if (peer.bitFieldHasSN(prefetchSN) && peer.isAvailable()) {
                                    Logger.i("request prefetch %d from peer %s", prefetchSN, peer.remotePeerId);
                                    peer.sendRequestSegmentMsg(prefetchSN, false);
                                    fetchedPeers.add(peer);
                                    break;
                                }
                            }
                        }

                        preFetchNum++;
                        prefetchSN ++;
                    }
                }
            }, 3000, 3000);
        }
    }

    /**
     * Subtracts from the matching counter only when the result stays non-negative, otherwise
     * leaves it unchanged; for example 3 minus 5 keeps 3. The two methods below follow the same
     * rule.
     */
    public void decreP2pDownloadedBy(int kbyte) {
        if (p2pDownloaded >= kbyte) {
            p2pDownloaded -= kbyte;
        }
    }

    public void decreP2pUploadedBy(int kbyte) {
        if (p2pUploaded >= kbyte) {
            p2pUploaded -= kbyte;
        }
    }

    public void decreHttpDownloadedBy(int kbyte) {
        if (httpDownloaded >= kbyte) {
            httpDownloaded -= kbyte;
        }
    }

    public int getP2pDownloaded() {
        return p2pDownloaded;
    }

    public int getP2pUploaded() {
        return p2pUploaded;
    }

    public int getHttpDownloaded() {
        return httpDownloaded;
    }

    public int getPeersNum() {
        return peerChannels.size();
    }

    /**
     * Failure only wakes the waiting thread, leaving the Segment without data. On success it adds
     * the size in whole KB (1500 bytes count as 1), extends the available play span, records
     * lastSN, hands the data to the waiter, and then caches and announces the segment if the cache
     * does not hold it yet.
     */
    private void loadSegmentByHttp(Segment segment, Map<String, String> headers) {
        String segId = segment.getSegId();
        HttpLoader.loadSegment(segment, headers, new SegmentLoaderCallback() {
            @Override
            public void onFailure(String message) {
                synchronized (segment) {
                    segment.notify();
                }
            }

            @Override
            public void onResponse(byte[] data, String contentType) {
                int kbyte = data.length/1024;
                httpDownloaded += kbyte;
                if (statisticsListener != null) {
                    statisticsListener.onHttpDownloaded(kbyte);
                }

                CBTimer.getInstance().updateAvailableSpanWithSegmentDuration(segment.getDuration());
                lastSN = segment.getSN();
                // Buffer and content type are set inside the same synchronized block as notify, so
                // the woken thread sees both.
                synchronized (segment) {
                    segment.setBuffer(data);
                    segment.setContentType(contentType);
                    segment.notify();
                }

                // segmentCache is null after destroy. Caching happens after the player has been
                // notified, and broadcastHave also records the segment in haveSNs and drops its
                // request count.
                if (segmentCache != null && !segmentCache.contains(segId)) {
                    segmentCache.put(segId, segment);
                    Logger.i("segment manager add seg %s", segId);
                    broadcastHave(segment.getSN());
                    snToSegId.put(segment.getSN(), segId);
                }
            }
        });
    }

    private void reportPeers() {
        List<String> peers = new ArrayList<>(peerChannels.keySet());
        if (statisticsListener != null) {
            statisticsListener.onPeers(peers);
        }
    }

    /**
     * Idempotent: the first call for a sequence number records it, drops its request count, and
     * sends a have message to each connected peer; later calls return at once.
     */
    final void broadcastHave(long sn) {
        if (haveSNs.contains(sn)) {
            return;
        }
        haveSNs.add(sn);
        // 从请求队列中移除已有的分片
        if (requestCounts.containsKey(sn)) {
            requestCounts.remove(sn);
        }
        for (DataChannel peer : peerChannels.values()) {
            if (peer.connected) {
                peer.sendMsgHave(sn);
            }
        }
    }

    /**
     * Removes the entry when the count is 1 and otherwise lowers it by one, so 3 becomes 2; an
     * absent entry is left alone.
     */
    private void decreaseRequestCount(long sn) {
        if (!requestCounts.containsKey(sn)) {
            return;
        }
        Integer count = requestCounts.get(sn);
        if (count == null) {
            return;
        }
        if (count == 1) {
            requestCounts.remove(sn);
        } else {
            requestCounts.put(sn, count - 1);
        }
    }

    /**
     * Starts an absent entry at 1, otherwise adds one.
     */
    private void increaseRequestCount(long sn) {
        if (!requestCounts.containsKey(sn)) {
            requestCounts.put(sn, 1);
        } else {
            Integer count = requestCounts.get(sn);
            if (count == null) {
                return;
            }
            requestCounts.put(sn, count + 1);
        }
    }

    public void loadSegment(final Segment segment, final Map<String, String> headers) {
        final String segId = segment.getSegId();
        final long sn = segment.getSN();

        Logger.d("scheduler loadSegment");
        float bufferTime = 0;
        // A request that does not directly follow the previous one is treated as a seek. From 10
        // to 11 the buffered time is read before resetting the base time; from 10 to 15 the span
        // is reset to 0 and bufferTime stays 0, which rules out the peer path below. The first
        // call, with previousSN 0, takes the sequential branch.
        if (previousSN != 0 && segment.getSN() != previousSN + 1) { // seek
            CBTimer.getInstance().updateBaseTime();
            CBTimer.getInstance().resetAvailableSpan(0);
        } else {
            bufferTime = (CBTimer.getInstance().getBufferTime()); // 在updateBaseTime之前获取
            CBTimer.getInstance().updateBaseTime();
            CBTimer.getInstance().updateAvailableSpanWithBufferTime(bufferTime);
        }
        Logger.d("bufferTime: " + bufferTime);

        previousSN = segment.getSN();

        // On a cache hit the copy and notify run on a new thread, so this method returns first;
        // lastSN is updated right away.
        if (segmentCache.contains(segment.getSegId())) {
            Logger.i("hit cache " + segId);
            lastSN = sn;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Segment cacheSegment = segmentCache.get(segId);
                    // 缓存命中时更新可用时间，自动增加segment的duration
                    CBTimer.getInstance().updateAvailableSpanWithSegmentDuration(segment.getDuration());
                    segment.setBuffer(cacheSegment.getBuffer());
                    segment.setContentType(cacheSegment.getContentType());
                    synchronized (segment) {
                        segment.notify();
                    }
                }
            }).start();
            return;
        }

        DataChannel peer = null;
        // 如果可用缓存大于5秒，使用p2p拉取
        if (bufferTime > 5) {
            // A peer is used only when an idle peer exists, some peer has advertised this sequence
            // number, and a peer that is available and has it in its bitfield is found; the first
            // match wins.
            if (hasIdlePeers()) {
                if (requestCounts.containsKey(sn)) {
                    for (DataChannel p: peerChannels.values()) {
                        if (p.isAvailable() && p.bitFieldHasSN(sn)) {
                            peer = p;
                            Logger.i("found sn %d from peer %s", sn, peer.remotePeerId);
                            break;
                        }
                    }
                }
            }
        }

        if (peer != null) {
            Logger.i("request ts from peer %s", peer.remotePeerId);
            // A peer failure falls back to HTTP. Unlike the HTTP path, this success callback does
            // not itself cache or announce the segment or count traffic.
            peer.loadSegmentFromPeer(segId, sn, new SegmentLoaderCallback() {
                @Override
                public void onFailure(String message) {
                    Logger.w("loadSegmentFromPeerById failed, turn to http");
                    loadSegmentByHttp(segment, headers);
                }

                @Override
                public void onResponse(byte[] data, String contentType) {
                    CBTimer.getInstance().updateAvailableSpanWithSegmentDuration(segment.getDuration());
                    lastSN = segment.getSN();
                    synchronized (segment) {
                        segment.setBuffer(data);
                        segment.setContentType(contentType);
                        segment.notify();
                    }
                }
            });
        } else {
            Logger.i("http loadSegment");
            loadSegmentByHttp(segment, headers);
        }
    }

    /**
     * Clears and drops the cache, empties the peer and id maps, cancels the prefetch timer if one
     * exists, and reports the now empty peer list.
     */
    public void destroy() {
        if (segmentCache != null) {
            segmentCache.clearSilently();
            segmentCache = null;
        }
        peerChannels.clear();
        snToSegId.clear();
        closeAllPeers();
        if (timer != null) {
            timer.cancel();
        }
        reportPeers();
        Logger.i("scheduler destroy");
    }

    /**
     * True as soon as any registered channel reports itself available.
     */
    public boolean hasIdlePeers() {
        if (peerChannels.size() == 0) {
            return false;
        }
        for (DataChannel peer: peerChannels.values()) {
            if (peer.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers the channel under its remote id, routes its messages to this scheduler, and counts
     * each advertised sequence number not held here; a number listed twice is counted twice.
     */
    public void addPeer(DataChannel peer, JSONArray knownSN) {
        peerChannels.put(peer.remotePeerId, peer);
        peer.setMsgListener(this);

        // 统计对等节点拥有的SN
        for (int i = 0; i < knownSN.size(); i++){
            Long sn = knownSN.getLong(i);
            if (haveSNs.contains(sn) == false) {
                increaseRequestCount(sn);
            }
        }

        reportPeers();
    }

    public void closeAllPeers() {
        for (DataChannel peer: peerChannels.values()){
            peer.close();
        }
        reportPeers();
    }

    /**
     * Sends a copy of haveSNs as the bitfield, so later changes to the set do not touch what is
     * sent.
     */
    public void handshakePeer(DataChannel peer) {
        if (peer != null) {
            peer.sendBitfield(new HashSet<>(haveSNs));
        }
    }

    /**
     * Drops the peer from the map only; request counts from its advertisements stay as they are.
     */
    public void notifyPeersChange(String peerId) {
        peerChannels.remove(peerId);
        reportPeers();
    }

    @Override
    public void onDataChannelRequest(String remotePeerId, String segId, long sn, boolean urgent) {
        DataChannel p = peerChannels.get(remotePeerId);
        if (p == null) {
            return;
        }
        if (segId == null) {
            segId = snToSegId.get(sn);
        }
        if (segId != null && segmentCache.contains(segId)) {
            p.sendSegment(segmentCache.get(segId));
        } else {
            p.sendPieceNotFound(segId, sn);
        }
    }

    @Override
    public void onDataChannelHaveSN(String remotePeerId, long sn) {
        Logger.d("dc %s have %d", remotePeerId, sn);
        DataChannel peer = peerChannels.get(remotePeerId);
        if (peer != null) {
            peer.bitFieldAddSN(sn);
            // 如果本地没有该序号，就增加请求计数
            if (haveSNs.contains(sn) == false) {
                increaseRequestCount(sn);
            }
        }
    }

    @Override
    public void onDataChannelLostSN(String remotePeerId, long sn) {
        Logger.d("dc %s lost %d", remotePeerId, sn);
        DataChannel peer = peerChannels.get(remotePeerId);
        if (peer == null) {
            return;
        }
        peer.bitFieldRemoveSN(sn);
        decreaseRequestCount(sn);
    }

    @Override
    public void onDataChannelPieceAck(String remotePeerId, final String segId, final long sn, long uploadSize) {
        long uploadedKb = uploadSize/1024;
        p2pUploaded += uploadedKb;

        if (statisticsListener != null) {
            statisticsListener.onP2pUploaded(uploadedKb);
        }
    }

    @Override
    public void onDataChannelPieceNotFound(String remotePeerId, String segId, long sn) {
        DataChannel peer = peerChannels.get(remotePeerId);
        if (peer == null) {
            return;
        }
        if (sn <= 0) {
            Segment segment = new Segment(segId);
            sn = segment.getSN();
        }
        Logger.i("piece %d not found", sn);
        peer.bitFieldRemoveSN(sn);
        decreaseRequestCount(sn);
    }

    @Override
    public void onDataChannelResponse(String remotePeerId, String segId, ByteBuffer data) {
        if (segmentCache != null && ! segmentCache.contains(segId)) {
            Segment segment = new Segment(segId);
            segment.setBuffer(data.array());
            segment.setContentType(segment.getDefaultContentType());
            segmentCache.put(segId, segment);

            Logger.i("segment manager add seg %s", segId);
            broadcastHave(segment.getSN());
            snToSegId.put(segment.getSN(), segId);

            // 使用P2p流量
            long downloadedKb = data.array().length/1024; // KB
            p2pDownloaded += downloadedKb;

            if (statisticsListener != null) {
                statisticsListener.onP2pDownloaded(downloadedKb);
            }
        }
    }

}
