/*
 * Schedules media segment loads across a local cache, connected peers and HTTP, and keeps the
 * bookkeeping that peer exchange needs. loadSegment serves a segment from SegmentCache, else from
 * an available peer that announced its serial number when more than five seconds are buffered,
 * else over HTTP, handing results to PeerSegmentCallback or HttpSegmentCallback. DataChannel
 * events arrive through the DataChannelListener methods, which update each peer's bit field, the
 * per-serial count of peers offering a segment not held locally, and the traffic counters. For
 * non-live streams a timer prefetches upcoming segments from peers every three seconds, reading
 * currentSN and the shared maps from its own thread. destroy closes peers, empties the cache and
 * stops the timer.
 */
package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.segment.HttpLoader;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.segment.SegmentCache;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.CBTimer;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class Scheduler implements DataChannelListener{

    P2pStatisticsListener statisticsListener;
    Map<String, DataChannel> peers;
    /**
     * Number of peers that announced each serial number not yet held locally; raised by have
     * messages and handshake bit fields, lowered by lost or not-found replies, and dropped once
     * the segment arrives. A key present here is what allows a peer request for that serial
     * number.
     */
    HashMap<Long, Integer> pendingRequestCounts;
    /**
     * Traffic counters in kilobytes, from byte sizes divided by 1024 with integer division.
     */
    private int p2pDownloaded = 0;
    private int p2pUploaded = 0;
    int httpDownloaded = 0;
    /**
     * Serial number of the last segment served from cache; the prefetch timer scans just after it
     * and stays idle while it is 0.
     */
    long currentSN;
    /**
     * Serial number of the previous loadSegment call, used to tell sequential playback from a seek
     * and skipped by prefetch because loadSegment already handles it.
     */
    private long lastSN;
    /**
     * Serial numbers this node holds, announced to peers and sent as the handshake bit field.
     */
    HashSet<Long> haveSNs;
    SegmentCache segmentCache;
    private P2pConfig config;
    private Timer timer;
    private int prefetchStep;
    private int maxPrefetchCount;
    boolean isLive;
    /**
     * Last serial number of a non-live stream; stays -1 for live, where prefetch has no upper
     * bound.
     */
    private long endSN = -1;

    /**
     * Lets a peer request that carries only a serial number be answered with the segment id
     * learned from an earlier peer response.
     */
    HashMap<Long, String> snToSegId;

    public Scheduler(P2pConfig config, P2pStatisticsListener listener) {
        this.config = config;
        this.statisticsListener = listener;
        this.isLive = TrackerClient.isLive();
        // Live streams scan at most 5 positions starting one ahead; non-live ones scan up to 50
        // starting two ahead and learn the last serial number from the tracker.
        if (isLive) {
            maxPrefetchCount = 5;
            prefetchStep = 1;
        } else {
            maxPrefetchCount = 50;
            prefetchStep = 2;
            endSN = TrackerClient.getEndSN();
            // todo 直播流也要定时检查
            timer = new Timer();         //设置定时器
            // First run after 3 s, then every 3 s, on the timer's own thread.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Nothing to prefetch before a cache hit has set currentSN, or once playback
                    // reached the last segment.
                    if (currentSN == 0 || !isLive && currentSN == endSN)
                        return;
                    if (!hasIdlePeers())
                        return;
                    Logger.d("-------check peers--------");
                    // Snapshot of available peers taken once per tick; the loop below stops when
                    // each of them has received a request.
                    LinkedList<DataChannel> peerList = new LinkedList<>();
                    for (DataChannel peer : peers.values()) {
                        if (peer.isAvailable())
                            peerList.add(peer);
                    }
                    int i = 0;
                    long targetRID = currentSN + prefetchStep;
                    long tempRID = targetRID;
                    HashSet<DataChannel> requestDCs = new HashSet<>();
                    // Example: currentSN 10, step 2, haveSNs {12}: 12 is skipped without counting,
                    // then 13, 14 and on are checked; each peer gets at most one request per tick,
                    // up to eleven requests, and i caps the non-held positions scanned at
                    // maxPrefetchCount plus one.
                    while (requestDCs.size() <= 10 && requestDCs.size() < peerList.size() && i <= maxPrefetchCount && (isLive || tempRID <= endSN)) {
                        // Held serial numbers advance tempRID without incrementing i, so they do
                        // not use up the prefetch budget.
                        if (haveSNs.contains(tempRID)) {
                            tempRID += 1;
                            continue;
                        }
                        // Only serial numbers some peer has announced are requested, and lastSN is
                        // left out; the first peer not yet used this tick whose bit field has the
                        // number gets the request.
                        if (tempRID != lastSN && pendingRequestCounts.containsKey(tempRID)) {
                            for (DataChannel peer : peerList) {
                                if (!requestDCs.contains(peer) && peer.bitFieldHasSN(tempRID) && peer.isAvailable()) {
                                    Logger.i("request prefetch %d from peer %s", tempRID, peer.remotePeerId);
                                    peer.sendRequestSegmentMsg(tempRID, false);
                                    requestDCs.add(peer);
                                    break;
                                }
                            }
                        }
                        tempRID += 1;
                        i++;
                    }
                }

            }, 3000, 3000);
        }

        long downloadCacheLimit;
        // Live streams cap the download cache at the memory limit; others use the configured
        // maximum buffer size.
        if (isLive) {
            downloadCacheLimit = config.getMemoryCacheLimit();  // 如果是直播设置磁盘缓存为cache
        } else {
            downloadCacheLimit = config.getMaxBufferSize();
        }

        this.haveSNs = new HashSet<>();
        this.peers = new ConcurrentHashMap<>();
        this.pendingRequestCounts = new HashMap<>();

        this.snToSegId = new HashMap<>();

        String dir = String.valueOf(TrackerClient.getCacheDir());
        Logger.d("CacheDir: " + dir);
        // 直播禁止使用磁盘缓存
        boolean isUseDiskCache = !isLive;
        // A zero maximum buffer size also turns the disk cache off for non-live streams.
        if (config.getMaxBufferSize() == 0) {
            isUseDiskCache = false;
        }
        segmentCache = new SegmentCache(config.getMemoryCacheLimit(), downloadCacheLimit, isUseDiskCache, TrackerClient.getCacheDir());
        // Cache events go back to this scheduler through SegmentCacheListener.
        segmentCache.setListener(new SegmentCacheListener(this));
    }

    /**
     * Starts an HTTP load handled by HttpSegmentCallback; the cache-hit thread uses it when the
     * entry is gone.
     */
    final void loadSegmentFromHttp(Segment segment, Map<String, String> reqHeaders) {
        String segId = segment.getSegId();
        HttpLoader.loadSegment(segment, reqHeaders, new HttpSegmentCallback(this, segment, segId));
    }

    /**
     * Reports the current peer ids to the statistics listener, if one is set.
     */
    private void notifyPeersChanged() {
        ArrayList<String> peerIds = new ArrayList<>(peers.keySet());
        if (statisticsListener != null) {
            statisticsListener.onPeers(peerIds);
        }
    }

    /**
     * Marks a serial number as held and tells every connected peer, once only: a repeat call
     * returns before sending. Its pending count is dropped because no peer source is needed any
     * more.
     */
    final void broadcastHaveSN(long sn) {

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

    /**
     * Undoes one peer's offer of a serial number: two announcements of sn 7 give 2, a lost message
     * leaves 1, and a not-found reply at 1 removes the key. Unknown serial numbers are ignored.
     */
    private void decPendingCount(long sn) {
        if (!pendingRequestCounts.containsKey(sn)) {
            return;
        }
        Integer integer = pendingRequestCounts.get(sn);
        if (integer == null) {
            return;
        }
        int count = integer;
        if (count == 1) {
             pendingRequestCounts.remove(sn);
        } else {
             count--;
             pendingRequestCounts.put(sn, count);
        }
    }

    /**
     * Adds one peer offer, starting a missing key at 1.
     */
    private void incPendingCount(long sn) {
        if (!pendingRequestCounts.containsKey(sn)) {
            pendingRequestCounts.put(sn, 1);
        } else {
            Integer integer = pendingRequestCounts.get(sn);
            if (integer == null) {
                return;
            }
            int count = integer;
            count++;
            pendingRequestCounts.put(sn, count);
        }
    }

    /**
     * Subtracts only when the counter is at least kb, so it never goes below zero; a larger kb
     * leaves it unchanged.
     */
    public void decreP2pDownloadedBy(int kb) {
        if (p2pDownloaded >= kb)
            p2pDownloaded -= kb;
    }

    public void decreP2pUploadedBy(int kb) {
        if (p2pUploaded >= kb)
            p2pUploaded -= kb;
    }

    public void decreHttpDownloadedBy(int kb) {
        if (httpDownloaded >= kb)
            httpDownloaded -= kb;
    }

/***************************************************************************************
 *
 *                            以下是接口实现方法
 *
 ***************************************************************************************/
    @Override
    public void onDataChannelRequest(String fromPeerId, String segId, long sn, boolean isCurRID) {
        // Requests from unregistered peers are ignored.
        DataChannel peer = peers.get(fromPeerId);
        if (peer == null) {
            return;
        }
        // A request without a segment id is resolved through snToSegId; if none is known or the
        // segment is not cached, the peer gets a not-found reply, with a null segId in the first
        // case.
        if (segId == null) {
            segId = snToSegId.get(sn);
        }
        if (segId != null && segmentCache.contains(segId)) {
            peer.sendSegment(segmentCache.getSegment(segId));
        } else {
            peer.sendPieceNotFound(segId, sn);
        }

    }

    @Override
    public void onDataChannelHaveSN(String fromPeerId, long sn) {
        Logger.d("dc %s have %d", fromPeerId, sn);
        DataChannel peer = peers.get(fromPeerId);
        // The announcement always goes into the peer's bit field, but counts toward pending
        // requests only when this node lacks the segment.
        if (peer != null) {
            peer.bitFieldAddSN(sn);
            if (!haveSNs.contains(sn)) {
                incPendingCount(sn);
            }
        }
    }

    @Override
    public void onDataChannelLostSN(String fromPeerId, long sn) {
        Logger.d("dc %s lost %d", fromPeerId, sn);
        DataChannel peer = peers.get(fromPeerId);
        if (peer == null) {
            return;
        }
        peer.bitFieldRemoveSN(sn);
        decPendingCount(sn);
    }

    @Override
    public void onDataChannelPieceAck(String fromPeerId, String segId, long sn, long size) {
        // Integer division: acknowledgements under 1024 bytes add 0 kilobytes.
        long delta = size / 1024;
        p2pUploaded += delta;
        if (statisticsListener != null) {
            statisticsListener.onP2pUploaded(delta);
        }
    }

    @Override
    public void onDataChannelPieceNotFound(String fromPeerId, String segId, long sn) {
        DataChannel peer = peers.get(fromPeerId);
        if (peer == null) {
            return;
        }
        if (sn <= 0) {   // rid not valid, use segId instead
            sn = new Segment(segId).getSN();
        }
        Logger.i("piece %d not found", sn);
        // The peer no longer counts as a source for this serial number.
        peer.bitFieldRemoveSN(sn);
        decPendingCount(sn);
    }

    @Override
    public void onDataChannelResponse(String fromPeerId, String segId, byte[] data) {
        // A segment already cached is ignored, so copies from several peers are neither stored nor
        // counted twice.
        if (!segmentCache.contains(segId)) {
            Segment segment = new Segment(segId);
            segment.setBuffer(data);
            segment.setContentType(Segment.getDefaultContentType());
            segmentCache.put(segId, segment);
            Logger.i("segment manager add seg %s", segId);
            broadcastHaveSN(segment.getSN());
            // Records the id so later requests by serial number alone can be answered.
            snToSegId.put(segment.getSN(), segId);
            // 更新 p2p 下载量
            long delta = data.length / 1024;
            p2pDownloaded += delta;
            if (statisticsListener != null) {
                statisticsListener.onP2pDownloaded(delta);
            }
            return;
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
        return peers.size();
    }

    public void loadSegment(final Segment segment, final Map<String, String> reqHeaders) {
        // 1. try get segment from cache
        // 2. if not in cache, load from p2p
        // 3. otherwise load from http
        final String segId = segment.getSegId();
        final long sn = segment.getSN();
        Logger.d("scheduler loadSegment");

        float bufferTime = 0;
        // A first load, a repeat of the last serial number or the next one counts as continuous
        // playback and carries the buffer time into the available span; any other jump is treated
        // as a seek, resets the span to 0 and leaves bufferTime at 0, which rules out a peer
        // download below.
        if (lastSN == 0 || segment.getSN() == lastSN || segment.getSN() == lastSN + 1) {
            bufferTime = CBTimer.getInstance().getBufferTime();
            CBTimer.getInstance().updateBaseTime();
            CBTimer.getInstance().updateAvailableSpanWithBufferTime(bufferTime);
        } else {
            Logger.i("reset CBTimer");
            CBTimer.getInstance().updateBaseTime();
            CBTimer.getInstance().resetAvailableSpan(0);
        }

        Logger.i("bufferTime: "+bufferTime);
        lastSN = segment.getSN();

        // 检查缓存
        if (segmentCache.contains(segment.getSegId())) {
            Logger.i("hit cache "+segId);
            currentSN = sn;
            // The cached copy is handed over on a new thread, which fills the caller's segment and
            // wakes a thread waiting on the segment's monitor.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Segment segcache = segmentCache.getSegment(segId);
                    if (segcache == null) {   // left the cache since contains: over HTTP then
                        loadSegmentFromHttp(segment, reqHeaders);
                        return;
                    }
                    CBTimer.getInstance().updateAvailableSpanWithSegmentDuration(segment.getDuration());
                    segment.setBuffer(segcache.getBuffer());
                    segment.setContentType(segcache.getContentType());
                    synchronized(segment) {
                        segment.notify();
                    }
                }
            }).start();
            return;
        }

        // 没有缓存则检查 p2p
        DataChannel tempDC = null;
        // Peers are tried only with more than five seconds buffered, an available peer, and at
        // least one announcement of this serial number; the first available peer whose bit field
        // has it is chosen.
        if (bufferTime > 5.0F && hasIdlePeers() && pendingRequestCounts.containsKey(sn)) {
            for (DataChannel peer : peers.values()) {
                if (peer.isAvailable() && peer.bitFieldHasSN(sn)) {
                    tempDC = peer;
                    Logger.i("found sn %d from peer %s", sn, tempDC.remotePeerId);
                    break;
                }
            }
        }

        if (tempDC != null) {
            int timeout = 0;
            if (bufferTime > 5.0F) {
                // Buffer time beyond five seconds in milliseconds, lowered to the configured peer
                // timeout when above it, otherwise raised to at least 3000: 6.5 s gives 1500,
                // raised to 3000; 20 s gives 15000, lowered if the configured limit is smaller.
                timeout = (int) ((bufferTime - 5.0F)*1000.0F);
                if (timeout > config.getDcDownloadTimeout())
                    timeout = config.getDcDownloadTimeout();
                else if (timeout < 3000)
                    timeout = 3000;
            }
            Logger.i("request ts from peer %s timeout %d", tempDC.remotePeerId, timeout);
            tempDC.loadSegmentFromPeer(segId, sn, new PeerSegmentCallback(this, tempDC, sn, segment, reqHeaders), timeout);
        } else {
            Logger.i("http loadSegment");
            HttpLoader.loadSegment(segment, reqHeaders, new HttpSegmentCallback(this, segment, segId));
        }
    }

    /**
     * Peers are closed before the maps are cleared, and the final notification reports an empty
     * peer list. The cache reference is set to null, so calls that use it must not follow destroy.
     */
    public void destroy() {
        closeAllPeers();
        if (segmentCache != null) {
            segmentCache.clear();
            segmentCache = null;
        }
        peers.clear();
        snToSegId.clear();
        if (timer != null) {
            timer.cancel();
        }
        notifyPeersChanged();
        Logger.i("scheduler destroy");
    }

    /**
     * True when at least one registered peer reports itself available.
     */
    public boolean hasIdlePeers() {
        if (peers.size() == 0) {
            return false;
        }
        for (DataChannel peer : peers.values()) {
            if (peer.isAvailable())
                return true;
        }
        return false;
    }

    /**
     * Registers a peer, routes its messages here and counts each serial number in its bit field
     * that this node lacks.
     */
    public void addPeer(DataChannel peer, JSONArray bitfield) {
        peers.put(peer.remotePeerId, peer);
        peer.setMsgListener(this);
        for (int i = 0; i < bitfield.size(); i++) {
            Long sn = bitfield.getLong(i);
            if (!haveSNs.contains(sn)) {
                incPendingCount(sn);
            }
        }
        notifyPeersChanged();
    }

    public void closeAllPeers() {
        for (DataChannel peer : peers.values()) {
            peer.close();
        }
        notifyPeersChanged();
    }

    /**
     * Sends the held serial numbers as this node's bit field; a null channel is ignored.
     */
    public void handshakePeer(DataChannel dc) {
        if (dc != null)
            dc.sendBitfield(haveSNs);
    }

    /**
     * Removes one peer by id and reports the new peer list.
     */
    public void notifyPeersChange(String peerId) {
        peers.remove(peerId);
        notifyPeersChanged();
    }
}
