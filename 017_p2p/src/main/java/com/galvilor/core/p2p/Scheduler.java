/*
 * Serves each media segment the player asks for from one of three sources: the local segment
 * cache, a connected peer's data channel, or HTTP. It also tells peers which sequence numbers this
 * node holds. Shared state links these paths: haveSNs is what we advertise, prefetchCounts counts
 * peer advertisements for numbers we lack, and snToSegId maps sequence numbers back to cache keys
 * so peer requests can be answered. Peer messages arrive through the DataChannelMsgListener
 * callbacks and update that state. For non-live streams a timer also prefetches segments ahead of
 * lastLoadedSN from idle peers.
 */
package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.segment.HttpLoader;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.galvilor.core.segment.ObservableSegmentCache;
import com.galvilor.core.segment.SegmentDeleteListener;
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
    private Map<String, DataChannel> channels;
    /**
     * Traffic counters are kept in whole kilobytes; the decre methods below never take them below
     * zero.
     */
    private int p2pDownloaded = 0;
    private int p2pUploaded = 0;
    int httpDownloaded = 0;
    /**
     * maxPrefetch caps how many missing numbers one prefetch tick examines; prefetchStep is how
     * far past lastLoadedSN the scan starts.
     */
    private int maxPrefetch, prefetchStep;
    ObservableSegmentCache cache;
    /**
     * Stays -1 for live streams; for on-demand it comes from the tracker and bounds both the
     * prefetch scan and the idle check in the timer.
     */
    private long endSN = -1;
    private Timer timer;
    boolean live;
    /**
     * Compared with the next request to tell consecutive playback from a seek, and skipped by the
     * prefetch scan because loadSegment already fetches it.
     */
    private long lastRequestedSN;
    long lastLoadedSN;
    Set<Long> haveSNs;
    /**
     * Maps a sequence number we do not hold to the number of peer advertisements seen for it; an
     * entry is removed once we hold the number or its count would drop to zero, so containsKey
     * means some peer offers it.
     */
    Map<Long, Integer> prefetchCounts;
    HashMap<Long, String> snToSegId;
    P2pStatisticsListener statisticsListener;

    public Scheduler(P2pConfig config, P2pStatisticsListener listener) {
        statisticsListener = listener;
        live = TrackerClient.isLive();
        // Live streams use a short window stepping by one; on-demand streams look further ahead,
        // starting two past the last loaded segment.
        if (live) {
            maxPrefetch = 5;
            prefetchStep = 1;
        } else {
            maxPrefetch = 20;
            prefetchStep = 2;
            endSN = TrackerClient.getEndSN();
        }

        long storageCacheSize;
        if (live) {
            storageCacheSize = config.getMemoryCacheLimit(); // 直播不写入缓存指定大小为memory cache的大小
        } else {
            storageCacheSize = config.getMaxBufferSize();
        }
        haveSNs = ConcurrentHashMap.newKeySet();

        channels = new ConcurrentHashMap<>();
        prefetchCounts = new ConcurrentHashMap<>();
        snToSegId = new HashMap<>();

        Logger.d("CacheDir: "+TrackerClient.getCacheDir());
        // 因为直播没有本地缓存完全不同于点播，所以使用不同的策略
        cache = new ObservableSegmentCache(config.getMemoryCacheLimit(), storageCacheSize, !live && config.getMaxBufferSize()!=0, TrackerClient.getCacheDir());

        // On eviction, each segment is rebuilt from its id only to parse its sequence number; if
        // we were advertising that number, we withdraw it and every connected peer is sent a lost
        // message.
        cache.setDeleteListener(new SegmentDeleteListener() {
            @Override
            public void onDelete(List<String> segIds) {
                for (String segId : segIds) {
                    Segment seg = new Segment(segId);
                    long sn = seg.getSN();
                    if (haveSNs.contains(sn)) {
                        haveSNs.remove(sn);
                        for (DataChannel channel : channels.values()) {
                            if (channel.connected) {
                                channel.sendMsgLost(sn);
                            }
                        }
                    }
                    // The sequence-number mapping is dropped even when the number was not
                    // advertised, so peer requests by number can no longer resolve to an evicted
                    // id.
                    snToSegId.remove(sn);
                }
            }
        });

        if (!live) { // 非直播开启
            timer = new Timer();

            // 预取
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Nothing is done until something has loaded, or once the last on-demand
                    // segment has been loaded.
                    if (lastLoadedSN == 0 || (!live && lastLoadedSN == endSN)) { // 若源url是直播则 endSN = -1
                    } else if (hasIdlePeers()) {
                        Logger.d("-------check peers--------");

                        // Snapshot of idle channels; its size limits how many requests one tick
                        // can send.
                        LinkedList<DataChannel> idleChannels = new LinkedList<>();
                        for (DataChannel channel : channels.values()) {
                            if (channel.isAvailable()) {
                                idleChannels.add(channel);
                            }
                        }

                        int count = 0;
                        // Example: lastLoadedSN 10, step 2, endSN 15 starts at 12, examines 12
                        // through 15, then breaks at 16; numbers we already hold are skipped
                        // without using up the maxPrefetch count.
                        long sn = lastLoadedSN + prefetchStep;
                        HashSet<DataChannel> requestedChannels = new HashSet<>();
                        while (requestedChannels.size() <= 10 && requestedChannels.size() < idleChannels.size() && count <= maxPrefetch) {
                            if (live || sn <= endSN) {
                                if (haveSNs.contains(sn)) {
                                    // already owned segments do not count towards the prefetch window
                                    sn++;
                                    continue;
                                } else if (sn != lastRequestedSN) {
                                    // Only numbers some peer has advertised are worth a request.
                                    if (prefetchCounts.containsKey(sn)) {
                                        DataChannel foundChannel = null;
                                        // Each idle channel receives at most one request per tick,
                                        // and only if its bitfield contains the number.
                                        for (DataChannel channel : idleChannels) {
                                            if (!requestedChannels.contains(channel) &&
                                                    channel.bitFieldHasSN(sn) &&
                                                    channel.isAvailable()) {
                                                foundChannel = channel;
                                                break;
                                            }
                                        }
                                        if (foundChannel != null) {
                                            Logger.i("request prefetch %d from peer %s", sn, foundChannel.remotePeerId);
                                            foundChannel.sendRequestSegmentMsg(sn, false);
                                            requestedChannels.add(foundChannel);
                                        }
                                    }
                                }
                            } else {
                                break;
                            }
                            // The window count grows even when no peer was found, so unavailable
                            // numbers still use up the window.
                            count++;
                            sn++;
                        } // end of while
                    }
                }
            }, 3000, 3000);
        }
    }

    /**
     * On success, the number is announced before the buffer is set and waiters are woken; the
     * segment is then cached and mapped so later peer requests can be served.
     */
    private void loadSegmentByHttp(Segment segment, Map<String, String> headers) {
        String segId = segment.getSegId();
        HttpLoader.loadSegment(segment, headers, new SegmentLoaderCallback() {
            @Override
            public void onFailure(String msg) {
                // After destroy the cache is null, so the failure is always reported; otherwise it
                // is suppressed if the segment reached the cache some other way.
                if (cache == null || !cache.contains(segId))
                    segment.loaderFailed(msg);
            }

            @Override
            public void onResponse(byte[] buffer, String contentType) {
                announceHave(segment.getSN()); // 收到成功再广播have
                lastLoadedSN = segment.getSN();
                // Integer division: a 1500-byte response adds 1 KB, and anything under 1024 bytes
                // adds nothing.
                httpDownloaded += buffer.length / 1024;
                // notify requires holding the segment's monitor; it wakes a thread waiting on that
                // segment.
                synchronized (segment) {
                    segment.setBuffer(buffer);
                    segment.setContentType(contentType);
                    segment.notify();
                }
                if (cache != null)
                    cache.put(segId, segment);
                snToSegId.put(segment.getSN(), segId);
            }
        });
    }

    private void notifyPeers() {
        List<String> peerIds = new ArrayList<>(channels.keySet());
        if (statisticsListener != null)
            statisticsListener.onPeers(peerIds);
    }

    /**
     * Idempotent: a number already held is not re-announced. Holding it ends any need to prefetch
     * it, so its count is dropped.
     */
    final void announceHave(long sn) {
        if (haveSNs.contains(sn)) {
            return;
        }
        haveSNs.add(sn);
        if (prefetchCounts.containsKey(sn)) {
            prefetchCounts.remove(sn);
        }
        for (DataChannel channel : channels.values()) {
            if (channel.connected) {
                channel.sendMsgHave(sn);
            }
        }
    }

    /**
     * Removes the entry instead of storing zero, which keeps prefetchCounts.containsKey meaning at
     * least one advertiser.
     */
    private void decreasePrefetch(long sn) {
        if (prefetchCounts.containsKey(sn)) {
            Integer num = prefetchCounts.get(sn);
            if (num == null) return;
            if (num == 1) {
                prefetchCounts.remove(sn);
            } else {
                prefetchCounts.put(sn, num-1);
            }
        }
    }

    private void increasePrefetch(long sn) {
        if (!prefetchCounts.containsKey(sn)) {
            prefetchCounts.put(sn, 1);
        } else {
            Integer num = prefetchCounts.get(sn);
            if (num == null) return;
            prefetchCounts.put(sn, num + 1);
        }
    }

    /**
     * Subtracts only when the counter covers the amount; for example, a counter of 3 with kb 5
     * stays at 3.
     */
    public void decreP2pDownloadedBy(int kb) {
        if (p2pDownloaded >= kb) {
            p2pDownloaded -= kb;
        }
    }

    public void decreP2pUploadedBy(int kb) {
        if (p2pUploaded >= kb) {
            p2pUploaded -= kb;
        }
    }

    public void decreHttpDownloadedBy(int kb) {
        if (httpDownloaded >= kb) {
            httpDownloaded -= kb;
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
        return channels.size();
    }

    /**
     * Entry point for the player. It updates the playback timer, then tries the cache, then HTTP
     * when little is buffered, then an idle peer advertising the number, and finally falls back to
     * HTTP.
     */
    public void loadSegment(final Segment segment, final Map<String, String> headers) {
        final String segId = segment.getSegId();
        long sn = segment.getSN();

        Logger.d("scheduler loadSegment");

        float bufferTime = 0;
        // On the first request or a consecutive one, buffered time is read before the base time is
        // reset and is carried into the available span. On a jump the span is reset and bufferTime
        // stays 0.
        if (lastRequestedSN == 0 || segment.getSN() == lastRequestedSN + 1) {// 连续分段
            bufferTime = CBTimer.getInstance().getBufferTime();
            CBTimer.getInstance().updateBaseTime();
            CBTimer.getInstance().updateAvailableSpanWithBufferTime(bufferTime);
        } else {
            CBTimer.getInstance().updateBaseTime();
            CBTimer.getInstance().resetAvailableSpan(0);
        }

        Logger.d("bufferTime: "+bufferTime);

        // Recorded before dispatch so the prefetch timer will not request the same number from a
        // peer.
        lastRequestedSN = segment.getSN();

        // A cache hit is copied into the requested segment on a separate thread, and the waiter is
        // notified under its lock as in the HTTP path.
        if (cache.contains(segment.getSegId())) {
            Logger.i("hit cache "+segId);
            lastLoadedSN = sn;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Segment cacheSeg = cache.get(segId);
                    CBTimer.getInstance().updateAvailableSpanWithSegmentDuration(segment.getDuration());
                    segment.setBuffer(cacheSeg.getBuffer());
                    segment.setContentType(cacheSeg.getContentType());
                    synchronized (segment) {
                        segment.notify();
                    }
                }
            }).start();
        } else if (bufferTime <= 5) { // loadByHttp

            // With buffered time at most 5, including the 0 left by a non-consecutive request, the
            // segment goes straight to HTTP.
            Logger.i("http loadSegment");
            loadSegmentByHttp(segment, headers);

        } else { // try loadByPeer

            DataChannel dataChannel = null;
            // A peer is searched for only if some channel is idle and the number has been
            // advertised at least once.
            if (hasIdlePeers() && prefetchCounts.containsKey(sn)) {
                for (DataChannel channel : channels.values()) {
                    if (channel.isAvailable() && channel.bitFieldHasSN(sn)) {
                        dataChannel = channel;
                        Logger.i("found sn %d from peer %s", sn, channel.remotePeerId);
                        break;
                    }
                }
            }
            if (dataChannel != null) {
                Logger.i("request ts from peer %s", dataChannel.remotePeerId);
                // A peer failure falls back to HTTP for the same segment; on success the timer
                // span and lastLoadedSN are updated and the waiter is woken.
                dataChannel.loadSegmentFromPeer(segId, sn, new SegmentLoaderCallback() {
                    @Override
                    public void onFailure(String msg) {
                        Logger.w("loadSegmentFromPeerById failed, turn to http");
                        loadSegmentByHttp(segment, headers);
                    }

                    @Override
                    public void onResponse(byte[] buffer, String contentType) {
                        CBTimer.getInstance().updateAvailableSpanWithSegmentDuration(segment.getDuration());
                        lastLoadedSN = segment.getSN();

                        synchronized (segment) {
                            segment.setBuffer(buffer);
                            segment.setContentType(contentType);
                            segment.notify();
                        }
                    }
                });
            } else { // no one have it, loadByHttp

                Logger.i("http loadSegment");

                // No idle peer advertises this number.
                loadSegmentByHttp(segment, headers);

            }
        }
    }

    public boolean hasIdlePeers() {
        if (channels.size() == 0) {
            return false;
        }
        for (DataChannel channel : channels.values()) {
            if (channel.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nulling the cache makes later HTTP and peer responses skip caching; cancelling the timer
     * stops on-demand prefetching.
     */
    public void destroy() {
        if (cache != null) {
            cache.clearSilently();
            cache = null;
        }
        channels.clear();
        snToSegId.clear();

        closeAllPeers();
        if (timer != null) {
            timer.cancel();
        }
        notifyPeers();
        Logger.i("scheduler destroy");
    }

    /**
     * Registers this scheduler as the channel's listener and counts each number in the peer's
     * initial list that we do not yet hold.
     */
    public void addPeer(DataChannel channel, JSONArray segments) {
        channels.put(channel.remotePeerId, channel);
        channel.setMsgListener(this);
        for (int i = 0; i < segments.size(); i++) {
            Long sn = segments.getLong(i);
            if (!haveSNs.contains(sn)) {
                increasePrefetch(sn);
            }
        }
        notifyPeers();
    }

    public void closeAllPeers() {
        for (DataChannel channel : channels.values()) {
            channel.close();
        }
        notifyPeers();
    }

    /**
     * Sends a copy of haveSNs so later changes to the set do not affect the message.
     */
    public void handshakePeer(DataChannel channel) {
        if (channel != null) {
            channel.sendBitfield(new HashSet<>(haveSNs));
        }
    }

    public void notifyPeersChange(String remotePeerId) {
        channels.remove(remotePeerId);
        notifyPeers();
    }

    @Override
    public void onDataChannelRequest(String remotePeerId, String segID, long sn, boolean urgent) {
        DataChannel channel = channels.get(remotePeerId);
        if (channel == null) return;

        if (segID == null) {
            segID = snToSegId.get(sn);
        }
        if (segID != null && cache.contains(segID)) { // 本地已下载完成
            channel.sendSegment(cache.get(segID));
        } else {
            channel.sendPieceNotFound(segID, sn);
        }

    }

    @Override
    public void onDataChannelHaveSN(String remotePeerId, long sn) {
        Logger.d("dc %s have %d", remotePeerId, sn);
        DataChannel channel = channels.get(remotePeerId);
        if (channel != null) {
            channel.bitFieldAddSN(sn);
            if (!haveSNs.contains(sn)) {
                increasePrefetch(sn);
            }
        }
    }

    @Override
    public void onDataChannelLostSN(String remotePeerId, long sn) {
        Logger.d("dc %s lost %d", remotePeerId, sn);
        DataChannel channel = channels.get(remotePeerId);
        if (channel == null) return;
        channel.bitFieldRemoveSN(sn);
        decreasePrefetch(sn);
    }

    @Override
    public void onDataChannelPieceAck(String peerId, String segID, long sn, long byteLength) {
        // Acknowledged upload size is truncated to whole kilobytes before counting and reporting.
        long kb = byteLength / 1024;
        p2pUploaded += kb;
        if (statisticsListener != null)
            statisticsListener.onP2pUploaded(kb);
    }

    @Override
    public void onDataChannelPieceNotFound(String peerId, String segId, long sn) {
        DataChannel channel = channels.get(peerId);
        if (channel == null) return;
        // A non-positive number means the peer sent only the id, so the number is parsed from it.
        if (sn <= 0) {
            Segment segment = new Segment(segId);
            sn = segment.getSN();
        }
        Logger.i("piece %d not found", sn);
        channel.bitFieldRemoveSN(sn);
        decreasePrefetch(sn);
    }

    @Override
    public void onDataChannelResponse(String remotePeerId, String segId, ByteBuffer data) {
        // Ignored after destroy and for segments already cached, so duplicate deliveries neither
        // count traffic nor re-announce.
        if (cache == null || cache.contains(segId)) {
            return;
        }

        Segment segment = new Segment(segId);
        segment.setBuffer(data.array());
        // Peer data carries no content type, so the default one is applied.
        segment.setContentType(Segment.getDefaultContentType());
        cache.put(segId, segment);
        Logger.i("segment manager add seg %s", segId);

        announceHave(segment.getSN());
        snToSegId.put(segment.getSN(), segId);

        // Counted from the whole backing array of the buffer, truncated to kilobytes.
        int kb = data.array().length / 1024;
        p2pDownloaded += kb;
        if (statisticsListener != null)
            statisticsListener.onP2pDownloaded(kb);
    }

}
