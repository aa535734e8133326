/*
 * Picks where each media segment comes from (the local cache, a connected peer or HTTP) and keeps
 * the records peers need in order to share segments. loadSegment fills the given Segment and calls
 * notify on it, so threads waiting on its monitor wake when data arrives or a load fails. Finished
 * HTTP and peer downloads are cached, mapped from SN to segment id in snToSegId, and announced
 * through broadcastHave. Peer messages arrive through the DataChannelMsgListener callbacks, which
 * update each peer's bitfield and snRefCount. For non-live streams a timer sends prefetch requests
 * for upcoming SNs to available peers every three seconds.
 */
package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.segment.HttpLoader;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.segment.SegmentCache;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.CBTimer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.orhanobut.logger.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class Scheduler implements DataChannelMsgListener {

    /**
     * Sequence number of the most recent segment obtained; 0 means none yet, and the prefetch
     * timer does nothing until it changes.
     */
    long lastSN;
    /**
     * SNs this node has announced as held; an SN in this set is never counted in snRefCount,
     * because both increment paths check it and broadcastHave removes the entry.
     */
    HashSet<Long> haveSNs;
    /**
     * Traffic counters are in KB by integer division, so a transfer under 1024 bytes adds nothing.
     */
    private int p2pDownloaded = 0;
    private int p2pUploaded = 0;
    int httpDownloaded = 0;
    SegmentCache segmentCache;
    private Timer checkTimer;
    // 维护 SN -> number of peers 的关系
    private Map<Long, Integer> snRefCount;
    // 维护id到DataChannel的对应关系
    private Map<String, DataChannel> peers;
    /**
     * Lets a request that carries only an SN be served from the cache, which is keyed by segment
     * id.
     */
    Map<Long, String> snToSegId;
    /**
     * Last SN of a non-live stream; it stays -1 for live streams, which have no prefetch timer.
     */
    private long endSN = -1;
    /**
     * Each timer round checks at most maxPrefetch + 1 SNs that are not already held.
     */
    private int maxPrefetch;
    private int prefetchOffset;
    /**
     * SN that loadSegment was last asked for; it decides whether playback counts as sequential and
     * is kept out of prefetch.
     */
    private long lastRequestSN;

    private boolean isLive;
    P2pStatisticsListener statisticsListener;

    /**
     * Live streams get a short lookahead (5 SNs, offset 1), a fixed 60 MiB buffer and no disk
     * cache; other streams get 20 SNs, offset 2, endSN from the tracker, and the configured buffer
     * size.
     */
    public Scheduler(P2pConfig p2pConfig, P2pStatisticsListener listener) {
        statisticsListener = listener;
        isLive = TrackerClient.isLive();
        if (isLive) {
            maxPrefetch = 5;
            prefetchOffset = 1;
        } else {
            maxPrefetch = 20;
            prefetchOffset = 2;
            endSN = TrackerClient.getEndSN();
        }
        long maxBuffer = isLive ? 60 * 1024 * 1024 : p2pConfig.getMaxBufferSize();
        haveSNs = new HashSet<>();
        peers = new ConcurrentHashMap<>();
        this.snRefCount = new ConcurrentHashMap<>();
        snToSegId = new ConcurrentHashMap<>();
        Logger.d("CacheDir: " + TrackerClient.getCacheDir());
        boolean enableDiskCache = !isLive;
        // A configured buffer size of 0 turns the disk cache off even for non-live streams.
        if (p2pConfig.getMaxBufferSize() == 0) enableDiskCache = false;
        segmentCache = new SegmentCache(60 * 1024 * 1024, maxBuffer, enableDiskCache, TrackerClient.getCacheDir());

        // Only non-live streams get the prefetch timer; it first fires after 3 s and then every 3
        // s.
        if (!isLive) {
            checkTimer = new Timer();
            checkTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Nothing to do before any segment is loaded, or once the last SN of the
                    // stream has been reached.
                    if (lastSN == 0 || (!isLive && lastSN == endSN)) return;
                    if (hasIdlePeers()) {
                        Logger.d("-------check peers--------");
                        List<DataChannel> availablePeers = new LinkedList<>();
                        for (DataChannel dc : peers.values()) {
                            if (dc.isAvailable()) availablePeers.add(dc);
                        }
                        int searchCount = 0;
                        // Example: with lastSN 40 and offset 2 the search starts at SN 42; with
                        // maxPrefetch 20 it checks up to 21 unheld SNs, reaching SN 62 if none is
                        // held, and it never passes endSN.
                        long sn = lastSN + prefetchOffset;
                        HashSet<DataChannel> prefetchPeers = new HashSet<>();

                        // Each peer gets at most one request per round; the loop ends once every
                        // available peer has been used, 11 peers have been picked, or the
                        // lookahead is spent.
                        while (prefetchPeers.size() <= 10 && prefetchPeers.size() < availablePeers.size() && searchCount <= maxPrefetch && (isLive || sn <= endSN)) {
                            // Held SNs are skipped without using up searchCount, so a run of
                            // cached segments does not shorten the lookahead.
                            if (haveSNs.contains(sn)) {
                                sn += 1;
                                continue;
                            }
                            // The SN that loadSegment is currently handling is left alone, and an
                            // SN is tried only if at least one peer has announced it.
                            if (sn != lastRequestSN && snRefCount.containsKey(sn)) {
                                long targetSN = sn;
                                // targetSN is copied because the lambda needs an effectively final
                                // value; the first available peer not yet used this round whose
                                // bitfield has the SN is chosen.
                                Optional<DataChannel> result = availablePeers.stream().filter(dc -> !prefetchPeers.contains(dc) && dc.isAvailable() && dc.bitFieldHasSN(targetSN)).findFirst();
                                if (result.isPresent()) {
                                    DataChannel peer = result.get();
                                    Logger.i("request prefetch %d from peer %s", sn, peer.remotePeerId);
                                    peer.sendRequestSegmentMsg(sn, false);
                                    prefetchPeers.add(peer);
                                }
                            }
                            searchCount += 1;
                            sn += 1;
                        }
                    }
                }
            }, 3000, 3000);
        }



    }

    /**
     * Subtracts only when the counter covers the amount, so it never goes negative: 3 minus 5
     * leaves 3. The other two decrement methods work the same way.
     */
    public void decreP2pDownloadedBy(int size) {
        if (p2pDownloaded >= size) {
            p2pDownloaded -= size;
        }
    }

    public void decreP2pUploadedBy(int size) {
        if (p2pUploaded >= size) {
            p2pUploaded -= size;
        }
    }

    public void decreHttpDownloadedBy(int size) {
        if (httpDownloaded >= size) {
            httpDownloaded -= size;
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

    /**
     * Works asynchronously and calls notify on the segment when data or a failure arrives. The
     * order of preference is the cache, then a peer when enough is buffered, and HTTP otherwise.
     */
    public void loadSegment(Segment segment, AsyncHttpServerRequest request) {
        String segId = segment.getSegId();
        long sn = segment.getSN();
        float bufferTime;
        Logger.d("scheduler loadSegment");
        // A first request, or the SN right after the previous one, counts as sequential and keeps
        // the buffered time. A jump such as SN 10 to 30 resets the span and forces bufferTime to
        // 0, which sends the segment to HTTP.
        if (lastRequestSN == 0 ||segment.getSN() == lastRequestSN + 1) {
            bufferTime = CBTimer.getInstance().getBufferTime();
            CBTimer.getInstance().updateBaseTime();
            CBTimer.getInstance().updateAvailableSpanWithBufferTime(bufferTime);
        } else {
            bufferTime = 0;
            CBTimer.getInstance().updateBaseTime();
            CBTimer.getInstance().resetAvailableSpan(0);
        }

        Logger.d("bufferTime: " + bufferTime);
        // Recorded before any load starts so the prefetch timer skips this SN.
        lastRequestSN = segment.getSN();

        // find cache
        if (segmentCache.hasSegment(segment.getSegId())) {
            Logger.i("hit cache "+segId);
            lastSN = sn;
            // Served on a new thread, so the notify comes after this method returns; if destroy
            // has nulled the cache meanwhile, the waiter is woken with no buffer.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SegmentCache segCache = segmentCache;
                    Segment cache = segCache == null ? null : segCache.getSegment(segId);
                    CBTimer.getInstance().updateAvailableSpanWithSegmentDuration(segment.getDuration());
                    if (cache != null) {
                        segment.setBuffer(cache.getBuffer());
                        segment.setContentType(cache.getContentType());
                    }
                    synchronized (segment) {
                        segment.notify();
                    }
                }
            }).start();
            return;
        }



        // Peers are tried only when bufferTime is above 5; with less, or after a seek, the segment
        // goes straight to HTTP.
        if (bufferTime > 5) {
            // find peer
            DataChannel peer = null;
            // A peer is looked for only if snRefCount shows that some peer announced the SN; the
            // first available one whose bitfield has it wins.
            if (hasIdlePeers()) {
                if (snRefCount.containsKey(sn)) {
                    for (DataChannel dc : peers.values()) {
                        if (dc.isAvailable() && dc.bitFieldHasSN(sn)) {
                            peer = dc;
                            Logger.i("found sn %d from peer %s", sn, dc.remotePeerId);
                            break;
                        }
                    }
                }
            }

            if (peer == null) {
                Logger.i("http loadSegment");
                String httpSegId = segment.getSegId();
                HttpLoader.loadSegment(segment, request, new SegmentLoaderCallback() {
                    @Override
                    public void onFailure(String err) {
                        Logger.e("failed to request ts from %s", segment.getSegId());
                        synchronized (segment) {
                            segment.notify();
                        }
                    }

                    @Override
                    public void onResponse(byte[] buffer, String mime) {
                        Logger.d("receive ts from http size %d segId %s", buffer.length, segment.getSegId());
                        segment.setBuffer(buffer);
                        segment.setContentType(mime);
                        synchronized (segment) {
                            segment.notify();
                        }

                        if (segmentCache != null) {
                            if (!segmentCache.hasSegment(segment.getSegId())) {
                                segmentCache.putSegment(httpSegId, segment);
                            }
                        }

                        // An SN already held returns here, so a repeat download is neither
                        // announced again nor counted.
                        if (haveSNs.contains(segment.getSN())) return;
                        lastSN = segment.getSN();
                        // 加入索引映射
                        snToSegId.put(segment.getSN(), httpSegId);
                        broadcastHave(segment.getSN());
                        long sizeKb = buffer.length / 1024;
                        httpDownloaded += sizeKb;
                        if (statisticsListener != null) {
                            statisticsListener.onHttpDownloaded(sizeKb);
                        }
                    }
                });
            }else {
                // request from peer
                Logger.i("request ts from peer %s", peer.remotePeerId);
                peer.loadSegmentFromPeer(segId, sn, new SegmentLoaderCallback() {
                    @Override
                    public void onFailure(String err) {
                        // A failed peer load falls back to HTTP, which then caches, announces and
                        // counts the segment.
                        Logger.w("loadSegmentFromPeerById failed, turn to http");
                        loadFromHttp(segment, request);
                    }

                    @Override
                    public void onResponse(byte[] data, String contentType) {
                        // Peer data goes to the waiter here; unlike the HTTP callbacks, this one
                        // neither caches nor announces the segment.
                        CBTimer.getInstance().updateAvailableSpanWithSegmentDuration(segment.getDuration());
                        lastSN = segment.getSN();
                        synchronized (segment) {
                            segment.setBuffer(data);
                            segment.setContentType(contentType);
                            segment.notify();
                        }
                    }
                });
            }
        } else {
            // request from http
            Logger.i("http loadSegment");
            String httpSegId = segment.getSegId();
            // Same handling as the HTTP branch above: wake the waiter, cache, then index, announce
            // and count unless the SN is already held.
            HttpLoader.loadSegment(segment, request, new SegmentLoaderCallback() {
                @Override
                public void onFailure(String err) {
                    Logger.e("failed to request ts from %s", segment.getSegId());
                    synchronized (segment) {
                        segment.notify();
                    }
                }

                @Override
                public void onResponse(byte[] buffer, String mime) {
                    Logger.d("receive ts from http size %d segId %s", buffer.length, segment.getSegId());
                    segment.setBuffer(buffer);
                    segment.setContentType(mime);
                    synchronized (segment) {
                        segment.notify();
                    }

                    if (segmentCache != null) {
                        if (!segmentCache.hasSegment(segment.getSegId())) {
                            segmentCache.putSegment(httpSegId, segment);
                        }
                    }

                    if (haveSNs.contains(segment.getSN())) return;
                    lastSN = segment.getSN();
                    // 加入索引映射
                    snToSegId.put(segment.getSN(), httpSegId);
                    broadcastHave(segment.getSN());
                    long sizeKb = buffer.length / 1024;
                    httpDownloaded += sizeKb;
                    if (statisticsListener != null) {
                        statisticsListener.onHttpDownloaded(sizeKb);
                    }
                }
            });
        }
    }

    /**
     * Sends a snapshot of the current peer ids to the statistics listener.
     */
    private void reportPeers() {
        List<String> peerList = new ArrayList<>(peers.keySet());
        if (statisticsListener != null) {
            statisticsListener.onPeers(peerList);
        }
    }

    /**
     * Marks the SN as held, drops its snRefCount entry because no peer fetch is needed any more,
     * and sends a have message to each connected peer; repeated calls for the same SN do nothing.
     */
    final void broadcastHave(long sn) {
        if (haveSNs.contains(sn)) {
            return;
        }
        haveSNs.add(sn);
        if (snRefCount.containsKey(sn)) {
            snRefCount.remove(sn);
        }
        for (DataChannel dc : peers.values()) {
            if (dc.connected) {
                dc.sendMsgHave(sn);
            }
        }
    }

    /**
     * A count of 1 removes the entry instead of storing 0, so containsKey still means that some
     * peer offers the SN; SNs with no entry are ignored.
     */
    private void decreaseSNRef(long sn) {
        if (!snRefCount.containsKey(sn)) return;
        Integer count = snRefCount.get(sn);
        if (count == null) return;
        if (count == 1) {
            snRefCount.remove(sn);
        } else {
            snRefCount.put(sn, count - 1);
        }
    }

    /**
     * A new SN starts at 1 and each further announcement adds one.
     */
    private void increaseSNRef(long sn) {
        if (!snRefCount.containsKey(sn)) {
            snRefCount.put(sn, 1);
        } else {
            Integer count = snRefCount.get(sn);
            if (count == null) return;
            snRefCount.put(sn, count + 1);
        }
    }

    /**
     * Nulling segmentCache lets late HTTP and peer callbacks see that the scheduler is gone. Peers
     * are closed before the map is cleared, and the final report sends an empty list.
     */
    public void destroy() {
        if (segmentCache != null) {
            segmentCache.clear();
            segmentCache = null;
        }
        closeAllPeers();
        peers.clear();
        snToSegId.clear();
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
        reportPeers();
        Logger.i("scheduler destroy");
    }

    /**
     * True as soon as one peer is available; with no peers it returns false.
     */
    public boolean hasIdlePeers() {
        if (peers.size() == 0) return false;
        for (DataChannel dc : peers.values()) {
            if (dc.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the peer under its remote id, makes this scheduler its message listener, and counts
     * each SN in the initial list that this node lacks.
     */
    public void addPeer(DataChannel dc, JSONArray sns) {
        peers.put(dc.remotePeerId, dc);
        dc.setMsgListener(this);
        
        for (int i = 0; i < sns.size(); i++) {
            Long sn = sns.getLong(i);
            if (!haveSNs.contains(sn)) {
                increaseSNRef(sn);
            }
        }
        reportPeers();
    }

    /**
     * Closes every peer but leaves them in the map; destroy clears the map afterward.
     */
    public void closeAllPeers() {
        for (DataChannel dc : peers.values()) {
            dc.close();
        }
        reportPeers();
    }

    /**
     * Sends the peer the full set of SNs this node holds.
     */
    public void handshakePeer(DataChannel peer) {
        if (peer != null) {
            peer.sendBitfield(haveSNs);
        }
    }

    /**
     * Removes the peer by id and reports the new peer list.
     */
    public void notifyPeersChange(String remotePeerId) {
        peers.remove(remotePeerId);
        reportPeers();
    }

    @Override
    public void onDataChannelRequest(String remotePeerId, String segId, long sn, boolean urgent) {
        DataChannel peer = peers.get(remotePeerId);
        if (peer == null) return;
        // find seg id by sn
        String finalSegId;
        if (segId != null) {
            finalSegId = segId;
        } else {
            finalSegId = snToSegId.get(sn);
        }
        if (finalSegId != null && segmentCache.hasSegment(finalSegId)) {
            peer.sendSegment(segmentCache.getSegment(finalSegId));
        } else {
            peer.sendPieceNotFound(finalSegId, sn);
        }
    }

    @Override
    public void onDataChannelHaveSN(String remotePeerId, long sn) {
        Logger.d("dc %s have %d", remotePeerId, sn);
        DataChannel dc = peers.get(remotePeerId);
        if (dc != null) {
            dc.bitFieldAddSN(sn);
            if (!haveSNs.contains(sn)) {
                increaseSNRef(sn);
            }
        }
    }

    @Override
    public void onDataChannelLostSN(String remotePeerId, long sn) {
        Logger.d("dc %s lost %d", remotePeerId, sn);
        DataChannel dc = peers.get(remotePeerId);
        if (dc == null) return;
        dc.bitFieldRemoveSN(sn);
        decreaseSNRef(sn);
    }

    @Override
    public void onDataChannelPieceAck(String remotePeerId, String segId, long sn, long uploadedSize) {
        long sizeKb = uploadedSize / 1024;
        p2pUploaded += sizeKb;
        if (statisticsListener != null) {
            statisticsListener.onP2pUploaded(sizeKb);
        }
    }

    @Override
    public void onDataChannelPieceNotFound(String remotePeerId, String segId, long sn) {
        DataChannel peer = peers.get(remotePeerId);
        if (peer == null) return;
        long actualSN = sn > 0 ? sn : new Segment(segId).getSN();
        Logger.i("piece %d not found", actualSN);
        peer.bitFieldRemoveSN(actualSN);
        decreaseSNRef(actualSN);
    }

    @Override
    public void onDataChannelResponse(String remotePeerId, String segId, ByteBuffer data) {
        // Ignored after destroy or if the id is already cached; otherwise the segment is stored
        // with the default content type, announced and indexed.
        if (segmentCache == null || segmentCache.hasSegment(segId)) {
            return;
        }
        Segment segment = new Segment(segId);
        // The backing array is stored as it is, not only the bytes between position and limit.
        segment.setBuffer(data.array());
        segment.setContentType(Segment.getDefaultContentType());
        segmentCache.putSegment(segId, segment);
        Logger.i("segment manager add seg %s", segId);
        broadcastHave(segment.getSN());
        // 加入索引映射
        snToSegId.put(segment.getSN(), segId);

        long sizeKb = data.array().length / 1024;
        p2pDownloaded += sizeKb;
        if (statisticsListener != null) {
            statisticsListener.onP2pDownloaded(sizeKb);
        }
    }

    /**
     * HTTP fallback after a failed peer load, with the same callback handling as the HTTP branches
     * of loadSegment.
     */
    private void loadFromHttp(Segment segment, AsyncHttpServerRequest request) {
        String httpSegId = segment.getSegId();
        HttpLoader.loadSegment(segment, request, new SegmentLoaderCallback() {
            @Override
            public void onFailure(String err) {
                Logger.e("failed to request ts from %s", segment.getSegId());
                synchronized (segment) {
                    segment.notify();
                }
            }

            @Override
            public void onResponse(byte[] buffer, String mime) {
                Logger.d("receive ts from http size %d segId %s", buffer.length, segment.getSegId());
                segment.setBuffer(buffer);
                segment.setContentType(mime);
                synchronized (segment) {
                    segment.notify();
                }

                if (segmentCache != null) {
                    if (!segmentCache.hasSegment(segment.getSegId())) {
                        segmentCache.putSegment(httpSegId, segment);
                    }
                }

                if (haveSNs.contains(segment.getSN())) return;
                lastSN = segment.getSN();
                // 加入索引映射
                snToSegId.put(segment.getSN(), httpSegId);
                broadcastHave(segment.getSN());
                long sizeKb = buffer.length / 1024;
                httpDownloaded += sizeKb;
                if (statisticsListener != null) {
                    statisticsListener.onHttpDownloaded(sizeKb);
                }
            }
        });
    }
}
