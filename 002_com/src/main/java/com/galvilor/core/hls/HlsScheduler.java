/*
 * Decides, for each HLS segment the player asks for, whether to serve it from the segment cache,
 * from a peer data channel or over HTTP, mainly by how many seconds of playback are buffered, and
 * keeps download and upload totals. Peer messages arrive through the DataChannelMsgListener
 * callbacks and update shared maps: which sns this node holds, how many peers announce each sn,
 * and which prefetch requests are in flight. loadSegment may block its thread on a latch that
 * those callbacks count down. The player gets each result when a loader sets the Segment's buffer
 * and calls notifyAll on that Segment. Timers on the main looper run VOD prefetching and a
 * statistics report, and destroy stops them.
 */
package com.galvilor.core.hls;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.DataChannelMsgListener;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.p2p.PeerManager;
import com.galvilor.core.p2p.Scheduler;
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

/**
 * Schedules HLS segment loading between cache, peers and HTTP.
 */
public class HlsScheduler implements DataChannelMsgListener, Scheduler {

    /**
     * Supplies cache sizes, the optional player interactor and the peer download timeout used in
     * loadSegment.
     */
    private final P2pConfig config;
    /**
     * Every call on this listener is posted to the main handler rather than made on the loader or
     * data-channel thread.
     */
    P2pStatisticsListener statisticsListener;
    /**
     * The three totals are in KB, each increased by length/1024, so a buffer under 1024 bytes adds
     * 0.
     */
    long httpDownloaded;
    private long p2pDownloaded;
    private long p2pUploaded;

    /**
     * Sns this node already holds, from HTTP or from peers; a synchronized set because
     * data-channel callbacks and loaders touch it from different threads.
     */
    Set<Long> receivedSNs;
    /**
     * Last sn of a VOD stream, read from TrackerClient only when not live; stays -1 for live.
     */
    private long endSN = -1;
    PeerManager peers;
    Map<Long, Integer> requestCounts;  // sn -> number of peers that have it
    Map<Long, String> snToSegId;  // sn -> segId
    /**
     * Filled by checkPeers when a prefetch is sent, and emptied for an sn by a response, a
     * download error or a not-found reply.
     */
    private Map<Long, String> pendingPeers;  // sn -> peerId (for dc callback)
    int peerCount = 0;  // peers requested in the last prefetch check
    /**
     * Non-null only while loadSegment is waiting for a prefetched sn; response and failure
     * callbacks count it down to end the wait early.
     */
    private CountDownLatch requestLatch;
    long lastSN;
    /**
     * Volatile because onDataChannelRequest reads these on data-channel threads to decide whether
     * a requested sn is the one now loading.
     */
    private volatile long currentSN;
    private volatile Segment currentSegment = null;

    volatile SegmentManager segmentManager;
    boolean live;
    /**
     * Guards putSegment together with a second null check, since destroy sets segmentManager to
     * null on a pool thread.
     */
    final Object segmentLock = new Object();

    /**
     * liveLatch and requestingSN drive the live wait in loadSegment: onDataChannelHaveSN sets
     * requestingSN to 0 and counts the latch down when a peer announces the awaited sn.
     */
    private CountDownLatch liveLatch;
    private long requestingSN;
    /**
     * Applied to a channel only when addPeer registers it.
     */
    private boolean shareOnly;

    private Runnable checkPeersTask;
    private Runnable periodicTask;

    /**
     * While positive, checkPeers skips until currentSN has moved more than 30 past it.
     */
    long lastCheckSN = -1;
    /**
     * One static main-looper handler is shared by all instances; destroy removes only this
     * instance's two runnables from it.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * maxRequests caps how many unreceived sns one checkPeers pass inspects; prefetchStep is how
     * far past currentSN that pass starts.
     */
    private int maxRequests;
    private int prefetchStep;
    /**
     * Set by piece acks and peer responses, read and cleared by the live branch of loadSegment to
     * decide whether to wait for peers.
     */
    private boolean isUploader;
    private boolean isReceiver;

    /**
     * Reads the live flag first because it selects the request limits, whether the VOD prefetch
     * timer starts, and the memory cache size.
     */
    public HlsScheduler(P2pConfig config, P2pStatisticsListener statisticsListener) {
        this.config = config;
        this.statisticsListener = statisticsListener;
        live = TrackerClient.isLive();

        // Reschedules itself after each run with an interval recomputed from peerCount, so the
        // prefetch rate follows how many peers the last pass used.
        checkPeersTask = new Runnable() {
            @Override
            public void run() {
                checkPeers();
                mainHandler.postDelayed(this, getCheckInterval());
            }
        };

        periodicTask = new Runnable() {
            @Override
            public void run() {
                // Reads both fields once into locals so the null check and the calls below see the
                // same listener.
                PeerManager peerManager = peers;
                P2pStatisticsListener listener = HlsScheduler.this.statisticsListener;
                if (peerManager != null && listener != null) {
                    peers.updateAllDcStatus();
                    listener.onAnnouncePeers(peerManager.getPeerIds(), peerManager.getTotalSpeed(), peerManager.getSpeed(PeerManager.P2P_UPLOADED), peerManager.getSpeed(PeerManager.P2P_DOWNLOADED));
                    listener.onDcStatus(peerManager.getDcStatusMap());
                }
                // Report every 15 seconds
                mainHandler.postDelayed(this, 15 * 1000);
            }
        };
        // scheduler tasks
        if (live) {
            // Live: at most 5 sns inspected per prefetch pass, starting one past the current
            // segment.
            maxRequests = 5;
            prefetchStep = 1;
        } else {
            // VOD: up to 100 sns inspected, starting two ahead; only VOD runs checkPeers on a
            // timer, and live calls it at the end of loadSegment.
            maxRequests = 100;
            prefetchStep = 2;
            endSN = TrackerClient.getEndSN();
            mainHandler.postDelayed(checkPeersTask, getCheckInterval());
        }
        mainHandler.postDelayed(periodicTask, 15000);
        // The configured buffer size applies to VOD; live gets no memory cache unless the device
        // is a set-top box, which gets 80 MiB (83,886,080 bytes).
        long memoryCacheSize = config.getMaxBufferSize();

        // Concurrent collections because peer callbacks, HTTP callbacks and loadSegment all read
        // and write these maps.
        receivedSNs = Collections.synchronizedSet(new HashSet<>());
        peers = new PeerManager();
        requestCounts = new ConcurrentHashMap<>();
        snToSegId = new ConcurrentHashMap<>();
        pendingPeers = new ConcurrentHashMap<>();

        if (live) {
            memoryCacheSize = 0;
        }
        int maxBufferCount = config.getMemoryCacheCountLimit();
        Logger.d("scheduler cacheDir: " + TrackerClient.getCacheDir());
        if (config.isSetTopBox() && live) {
            memoryCacheSize = 80*1024*1024;
        }
        segmentManager = new SegmentManager(maxBufferCount, memoryCacheSize, TrackerClient.getCacheDir());

        // The manager reports its changes back to this scheduler through SegmentManagerCallback.
        segmentManager.setObserver(new SegmentManagerCallback(this));
    }

    /**
     * Fetches the rest of a segment a peer had partly sent: with 300,000 bytes already loaded the
     * Range header is "bytes=300000-", and the reply is appended to the partial bytes. The
     * caller's headers map is modified in place.
     */
    private void resumeHttpDownload(byte[] loadedBuffer, Segment segment, Map<String, String> headers) {
        Logger.i("continue download from "+segment.getUrlString()+" range: "+loadedBuffer.length+"-");
        headers.put("Range", "bytes=" + loadedBuffer.length + "-");
        SegmentHttpLoader.loadSegment(segment, headers, new SegmentLoaderCallback() {
            @Override
            public void onFailure(String errorMessage, boolean isLoadTimeout) {
                Logger.e("failed to request ts from %s", segment.getSegId());
                // A failed request marks the segment completed and wakes waiters with no buffer
                // set.
                segment.setCompleted(true);
                synchronized (segment) {
                    segment.notifyAll();
                }
            }

            @Override
            public void onResponse(byte[] buffer, String contentType) {
                Logger.d("receive ts from http size %d segId %s", buffer.length, segment.getSegId());
                segment.setContentType(contentType);

                final byte[] resultBuffer = UtilFunc.mergeBytes(loadedBuffer, buffer);
                // The content-type check uses the merged length, so the peer's partial bytes count
                // toward it.
                boolean isVideo = UtilFunc.isVideoContentType(contentType, resultBuffer.length);
                if (isVideo) {
                    segment.setBuffer(resultBuffer);
                    snToSegId.put(segment.getSN(), segment.getSegId());

                    // containsSegment is checked outside the lock to skip locking when cached; the
                    // null check inside repeats because destroy may clear the manager meanwhile.
                    if (segmentManager != null && !segmentManager.containsSegment(segment.getSegId())) {
                        synchronized (segmentLock) {
                            if (segmentManager != null)
                                segmentManager.putSegment(segment.getSegId(), segment);
                        }
                    }
                }
                // Waiters are woken only if the segment was not already marked completed.
                if (!segment.isCompleted()) {
                    synchronized (segment) {
                        segment.notifyAll();
                    }
                }

                // report download
                if (receivedSNs.contains(segment.getSN())) {
                    // Each sn is counted and announced once; a later load of an already received
                    // sn only feeds the player.
                    return;
                }
                if (!isVideo) {
                    Logger.w("loaded segment contentType is " + contentType);
                    return;
                }
                lastSN = segment.getSN();
                markSNReceived(segment.getSN());
                notifyPeersHave(segment.getSN());
                // downloaded amount
                final long kb = buffer.length/1024;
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
     * 命中缓存
     */
    private void loadFromCache(Segment segment) {
        // Copies the cached buffer and content type into the Segment the player holds, on a pool
        // thread, then wakes it. If the manager is gone or the entry vanished, the player is woken
        // with no buffer.
        Logger.i("hit cache "+segment.getSegId());
        lastSN = segment.getSN();

        FixedThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (segmentManager != null) {
                    Segment targetSegment = segmentManager.getSegment(segment.getSegId());
                    if (targetSegment != null) {
                        byte[] segmentByte = targetSegment.getBuffer();
                        if (segmentByte != null) {
                            segment.setBuffer(segmentByte);
                            segment.setContentType(targetSegment.getContentType());
                        }
                    }
                }
                synchronized (segment) {
                    segment.notifyAll();
                }
            }
        });
    }

    /**
     * Loads the whole segment over HTTP. Unlike the resume path, the response is cached whatever
     * its content type; the video check only decides whether the sn is marked received, announced
     * to peers and counted.
     */
    private void loadFromHttp(final Segment segment,  Map<String, String> headers) {
        final String segId = segment.getSegId();
        SegmentHttpLoader.loadSegment(segment, headers, new SegmentLoaderCallback() {
            @Override
            public void onFailure(String errorMessage, boolean isLoadTimeout) {
                Logger.d("failed to request ts from %s", segment.getSegId());
                segment.setCompleted(true);
                synchronized (segment) {
                    segment.notifyAll();
                }
            }

            @Override
            public void onResponse(byte[] buffer, String contentType) {
                Logger.d("receive ts from http size %d segId %s", buffer.length, segment.getSegId());
                segment.setContentType(contentType);
                segment.setBuffer(buffer);
                if (segmentManager != null && !segmentManager.containsSegment(segment.getSegId())) {
                    synchronized (segmentLock) {
                        if (segmentManager != null)
                            segmentManager.putSegment(segment.getSegId(), segment);
                    }
                    // The sn-to-id mapping is recorded only when this response is the one that
                    // added the segment to the cache.
                    snToSegId.put(segment.getSN(), segId);
                }
                // The player is woken before the bookkeeping below so it does not wait on peer
                // announcements.
                synchronized (segment) {
                    segment.notifyAll();
                }
                // report download
                if (receivedSNs.contains(segment.getSN())) {
                    return;
                }
                if (!UtilFunc.isVideoContentType(contentType, buffer.length)) {
                    Logger.w("loaded segment contentType is " + contentType);
                    return;
                }
                lastSN = segment.getSN();
                markSNReceived(segment.getSN());
                notifyPeersHave(segment.getSN());
                // downloaded amount
                final long kb = buffer.length/1024;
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
     * 向拥有后续分片的空闲peer发起预取请求
     */
    void checkPeers() {
        // Nothing to prefetch before any segment has loaded, or once a VOD stream has reached its
        // last sn.
        if (lastSN == 0)
            return;
        if (!live && lastSN == endSN)
            return;
        if (lastCheckSN > 0 && currentSN - lastCheckSN <= 30) {
            return;
        }
        if (!hasIdlePeers()) {
            return;
        }
        final int reqNumber = 10;
        // Example: VOD with currentSN 100 starts at 102. Received sns are skipped without using up
        // checkCount; an sn that some peer announced and that has no pending request goes to the
        // first available peer not yet used in this pass, so each peer gets at most one request.
        long tempSN = currentSN + prefetchStep;
        int checkCount = 0;
        Logger.d("-------check peers--------");
        final ArrayList<DataChannel> activePeers = peers.getAvailableChannels();
        HashSet<DataChannel> tmpPeers = new HashSet<>();
        // Stops after 10 peers, after every available peer has a request, or after maxRequests sns
        // have been inspected.
        while (tmpPeers.size() < reqNumber && tmpPeers.size() < activePeers.size() && checkCount < maxRequests) {
            // Passing the VOD end returns before peerCount is updated, so the next interval uses
            // the previous count.
            if (!live && tempSN > endSN) {
                return;
            }
            if (receivedSNs.contains(tempSN)) {
                tempSN++;
                continue;
            }
            if (tempSN != currentSN && requestCounts.containsKey(tempSN) && !pendingPeers.containsKey(tempSN)) {
                for (DataChannel p : activePeers) {
                    if (!tmpPeers.contains(p) && p.bitFieldHasSN(tempSN)) {
                        Logger.i("request prefetch %d from peer %s", tempSN, p.remotePeerId);
                        // false marks this as a prefetch rather than an immediate request.
                        p.sendRequestSegmentMsg(tempSN, false);
                        tmpPeers.add(p);
                        pendingPeers.put(tempSN, p.remotePeerId);
                        break;
                    }
                }
            }
            tempSN++;
            checkCount++;
        }
        // getCheckInterval turns this into the delay before the next pass.
        peerCount = tmpPeers.size();
    }

    /**
     * No peers used means a 3 s delay; otherwise roughly 330 ms per peer plus 670 ms, so about 1 s
     * for one peer and about 3.97 s for ten.
     */
    long getCheckInterval() {
        if (peerCount == 0)
            return 3 * 1000;
        double factor = peerCount * 0.33 + 0.67;
        return (long) (factor*1000);
    }

    private void notifyPeersChanged() {
        // The id list is taken on the calling thread and only the listener call is posted to the
        // main thread.
        final ArrayList<String> peerList = peers.getPeerIds();
        if (statisticsListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    statisticsListener.onPeers(peerList);
                }
            });
        }
    }

    /**
     * Receiving an sn drops its peer count, so checkPeers and loadSegment stop treating it as
     * something to fetch.
     */
    void markSNReceived(long sn) {
        if (receivedSNs.contains(sn))
            return;
        receivedSNs.add(sn);
        if (requestCounts.containsKey(sn)) {
            requestCounts.remove(sn);
        }
    }

    /**
     * Sends HAVE to each connected peer whose bitfield lacks the sn. In live mode the sn is also
     * added to that bitfield locally, so a repeat call does not resend; in VOD nothing is recorded
     * and repeat calls resend.
     */
    void notifyPeersHave(long sn) {
        Logger.i("notifyAllPeers " + sn);
        for (DataChannel p : peers.getChannels()) {
            if (p.connected && !p.bitFieldHasSN(sn)) {
                if (live) {
                    p.sendMsgHave(sn);
                    p.bitFieldAddSN(sn);
                } else {
                    p.sendMsgHave(sn);
                }
            }
        }
    }

    /**
     * A count of 1 is removed instead of stored as 0, so requestCounts holds only positive counts;
     * an absent sn is ignored.
     */
    private void decreaseRequestCount(long sn) {
        if (requestCounts.containsKey(sn)) {
            Integer c = requestCounts.get(sn);
            if (c == null)
                return;
            if (c == 1) {
                requestCounts.remove(sn);
            } else {
                requestCounts.put(sn, c - 1);
            }
        }
    }

    private void increaseRequestCount(long sn) {
        if (!requestCounts.containsKey(sn)) {
            requestCounts.put(sn, 1);
        } else {
            Integer c = requestCounts.get(sn);
            if (c == null)
                return;
            requestCounts.put(sn, c + 1);
        }
    }

    @Override
    public void decreP2pDownloadedBy(long value) {
        if (p2pDownloaded >= value) {
            p2pDownloaded -= value;
        } else {
            p2pDownloaded = 0;
        }
    }

    @Override
    public void decreP2pUploadedBy(long value) {
        if (p2pUploaded >= value) {
            p2pUploaded -= value;
        } else {
            p2pUploaded = 0;
        }
    }

    @Override
    public void decreHttpDownloadedBy(long value) {
        if (httpDownloaded >= value) {
            httpDownloaded -= value;
        } else {
            httpDownloaded = 0;
        }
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
    @Override
    public int getPeersNum() {
        return peers.peerCount();
    }

    @Override
    public void setShareOnly(boolean shareOnly) {
        this.shareOnly = shareOnly;
    }

    @Override
    public void setP2pListener(P2pStatisticsListener listener) {
        statisticsListener = listener;
    }

    @Override
    public Piece loadPiece(Piece piece, Map<String, String> headers) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Picks the source for one segment and returns once a load has been started; the result
     * reaches the player through the Segment's monitor. The call can block for several seconds
     * while waiting on a prefetch or a live peer announcement, so it must not run on the main
     * thread.
     */
    @Override
    public void loadSegment(Segment segment, Map<String, String> headers) {
        final String segId = segment.getSegId();
        final long sn = segment.getSN();
        // cbTimer prediction
        float bufferTime = 0;
        // The predictor's buffer estimate is used only for the first segment or the next sn in
        // order; a jump resets it and leaves bufferTime at 0, which forces HTTP unless the player
        // reports a buffer.
        if (currentSN == 0 || segment.getSN() == currentSN + 1) {
            bufferTime = (HlsPredictor.getInstance().getAvailableDuration());
        } else {
            Logger.i("reset HlsPredictor");
            HlsPredictor.getInstance().reset();
        }
        Logger.i("HlsPredictor bufferTime: "+bufferTime);
        if (config.getPlayerInteractor() != null) {
            // The player is queried on the main thread and given 70 ms; on timeout or error
            // duration stays -1 and the predictor's value is kept. From the main thread the posted
            // task cannot run before the wait ends.
            FutureTask<Long> future = new FutureTask<>(new Callable<Long>() {
                @Override
                public Long call() throws Exception {
                    return config.getPlayerInteractor().onBufferedDuration();
                }
            });
            mainHandler.post(future);

            long duration = -1;
            try {
                duration = future.get(70, TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
            if (duration >= 0) {
                // The player reports milliseconds: 9500 becomes 9.5 s.
                bufferTime = (float) (duration / 1000.0);
                Logger.i("onBufferedDuration: " + bufferTime);
            }
        }
        Logger.i("bufferTime: "+bufferTime);
        // Set before choosing a source so onDataChannelRequest can recognise requests for this sn
        // and wait on this Segment.
        currentSN = segment.getSN();
        currentSegment = segment;
        // there is cached
        if (segmentManager != null && segmentManager.containsSegment(segId)) {
            loadFromCache(segment);
        // buffer length > 6s, try p2p
        } else if (bufferTime > 6) {
            // The peer budget is the buffer beyond 6 s: 9.5 s gives 3500 ms, 7 s gives 1000 ms
            // raised to 2500. The configured maximum is applied first, so it wins over the 2500
            // floor when smaller.
            int dataChannelTimeout = (int) ((bufferTime - 6)*1000);
            if (dataChannelTimeout > config.getDcDownloadTimeout()) {
                dataChannelTimeout = config.getDcDownloadTimeout();
            } else if (dataChannelTimeout < 2500){
                dataChannelTimeout = 2500;
            }

            // 1.wait for pending prefetch request
            if (pendingPeers.containsKey(sn) && requestLatch == null) {
                Logger.i("waiting for requesting sn " + sn);
                // Live mode announces the sn before it is loaded; onDataChannelRequest handles
                // peers asking for it by waiting on the current segment.
                if (live) notifyPeersHave(currentSN);
                requestLatch = new CountDownLatch(1);
                if (dataChannelTimeout > 5000)
                    dataChannelTimeout = 5000;
                try {
                    Logger.i("latch await for " + dataChannelTimeout);
                    requestLatch.await(dataChannelTimeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Cleared in finally so a later call can start its own wait even after an
                    // interrupt.
                    requestLatch = null;
                }
                // A prefetch response that arrived during the wait has been cached by
                // onDataChannelResponse, so the cache is checked again.
                if (segmentManager != null && segmentManager.containsSegment(segId)) {
                    loadFromCache(segment);
                } else {
                    // get peer id from pending request
                    DataChannel target = null;
                    final String peerId = pendingPeers.get(sn);
                    if (peerId != null) {
                        target = peers.getChannel(peerId);
                    }
                    byte[] loadedBuffer = new byte[0];
                    if (target != null) {
                        try {
                            loadedBuffer = target.getLoadedBuffer();
                        } catch (Exception e ){
                            e.printStackTrace();
                        }
                    }
                    int loadedLength = loadedBuffer.length;
                    // Resumes over HTTP only if the server supports ranges, the peer's partial
                    // buffer belongs to this sn and its length passes the video check; otherwise
                    // the peer is checked for closing and the full segment is fetched.
                    final boolean resume = TrackerClient.isHttpRangeSupported() && target != null && target.getCurrentBufSN() == sn && UtilFunc.isVideoContentType(loadedLength);
                    if (resume) {
                        // 尝试http续接下载
                        Logger.i("miss cache, target has loaded partial");
                        resumeHttpDownload(loadedBuffer, segment, headers);
                    } else {
                        Logger.i("miss cache turn to http loadSegment " + segId);
                        if (target != null) {
                            target.checkIfNeedClose();
                        }
                        loadFromHttp(segment, headers);
                    }
                }
            } else
            {
                Logger.i("isUploader "+isUploader+" isReceiver "+isReceiver);
                long start = System.currentTimeMillis();
                DataChannel target = null;
                // With no available peer, target stays null and the segment goes to HTTP below.
                if (hasIdlePeers()) {
                    // 2.peers have this sn
                    if (requestCounts.containsKey(sn)) {
                        final ArrayList<DataChannel> activePeers = peers.getAvailableChannels();

                        // sort
                        Collections.sort(activePeers);

                        for (DataChannel p : activePeers) {
                            if (p.bitFieldHasSN(sn)) {
                                target = p;
                                if (live) notifyPeersHave(currentSN);
                                Logger.i("found sn %d from peer %s", sn, target.remotePeerId);
                                break;
                            }
                        }
                    }
                    if (target == null) {  // 3.no peer found, wait for a peer to announce it
                        if (live) {

                            // Both flags are cleared so the next decision reflects only uploads
                            // and receipts since now. Both set or only received: wait; neither:
                            // wait with probability 0.8; only uploaded: no wait, go to HTTP.
                            boolean wasReceiver = isReceiver;
                            boolean wasUploader = isUploader;

                            isReceiver = false;
                            isUploader = false;
                            boolean handoff = false;
                            // 选择等待peer还是cdn-down
                            if (wasReceiver && wasUploader) {
                                handoff = true;
                            } else if (!wasReceiver && !wasUploader) {
                                if (Math.random() > 0.2) {
                                    handoff = true;
                                }
                            } else if (wasReceiver) {
                                handoff = true;
                            }

                            // Only one live wait at a time; a second caller goes straight to HTTP.
                            if (handoff && liveLatch == null) {
                                // not in requests -> handoff
                                requestingSN = sn;
                                Logger.i("getTargetPeerBySN strat hangup");

                                liveLatch = new CountDownLatch(1);
                                // The live wait lasts the peer budget, capped at 4000 ms.
                                int liveTimeout = dataChannelTimeout;
                                if (liveTimeout > 4000)
                                    liveTimeout = 4000;
                                try {
                                    Logger.i("liveLatch await for " + liveTimeout);
                                    liveLatch.await(liveTimeout, TimeUnit.MILLISECONDS);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } finally {
                                    liveLatch = null;
                                }
                                // requestingSN is 0 only if onDataChannelHaveSN saw a peer
                                // announce this sn during the wait; on timeout it still equals sn
                                // and target stays null.
                                if (requestingSN == 0) {
                                    // find peer to send request
                                    for (DataChannel p : peers.getAvailableChannels()) {
                                        if (p.bitFieldHasSN(sn)) {
                                            target = p;
                                            Logger.i("found sn %d from peer %s", sn, target.remotePeerId);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // 4 no suitable peer, do http
                int elapsed = (int) (System.currentTimeMillis() - start);
                int waitTime = dataChannelTimeout - elapsed;
                if (waitTime < 3000)
                    waitTime = 3000;
                if (target != null) {
                    // 5 send request
                    Logger.i("request ts from peer %s timeout %d", target.remotePeerId, waitTime);
                    final DataChannel peer = target;
                    target.loadBufferFromPeer(segId, sn, new SegmentLoaderCallback() {
                        @Override
                        public void onFailure(String errorMessage, boolean isLoadTimeout) {
                            byte[] loadedBuffer = new byte[0];
                            try {
                                loadedBuffer = peer.getLoadedBuffer();
                            } catch (Exception e ){
                                e.printStackTrace();
                            }
                            int loadedLength = loadedBuffer.length;
                            // Unlike the prefetch path, resuming here also requires that the peer
                            // load failed by timeout.
                            final boolean resume = TrackerClient.isHttpRangeSupported() && peer.getCurrentBufSN() == sn && isLoadTimeout && UtilFunc.isVideoContentType(loadedLength);
                            if (resume) {
                                // 尝试http续接下载
                                resumeHttpDownload(loadedBuffer, segment, headers);
                            } else {
                                Logger.w("load Segment " + errorMessage + " FromPeerById failed, turn to http");
                                loadFromHttp(segment, headers);
                                peer.checkIfNeedClose();
                            }
                        }

                        @Override
                        public void onResponse(byte[] buffer, String contentType) {
                            // This callback only hands the bytes to the player; it does not cache
                            // the segment or count traffic.
                            lastSN = segment.getSN();
                            synchronized (segment) {
                                segment.setBuffer(buffer);
                                segment.setContentType(contentType);
                                segment.notifyAll();
                            }
                        }
                    }, waitTime);

                } else {
                    // http
                    Logger.i("http loadSegment " + segId);
                    loadFromHttp(segment, headers);
                }
            }
        } else {  // buffer length <= 6s, do http download
            // At 6 s or less of buffer HTTP is used directly; live mode still announces the sn so
            // peers can ask for it.
            if (live)  {
                notifyPeersHave(currentSN);
            }
            Logger.i("http loadSegment "+segId);
            loadFromHttp(segment, headers);
        }
        // prefetch from peers after loading segment
        if (live) checkPeers();
    }

    @Override
    public void destroy() {
        // Stops HTTP requests, both timers and the predictor, then clears the cache on a pool
        // thread; other methods null-check segmentManager because it becomes null there.
        SegmentHttpLoader.cancelAllRequests();
        Logger.i("handler removeCallbacks");
        mainHandler.removeCallbacks(checkPeersTask);
        mainHandler.removeCallbacks(periodicTask);
        Logger.i("reset CBTimer");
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
        // The listener is then told about the emptied peer list.
        peers.clear();
        notifyPeersChanged();
        Logger.i("HlsScheduler destroy");
    }

    public boolean hasIdlePeers() {
        Logger.i("total peers "+getPeersNum());
        return peers.hasAvailableChannel();
    }

    /** Registers a connected peer and counts the segments it has. */
    @Override
    public void addPeer(DataChannel dc, JSONArray bits) {
        // Each sn in bits that this node lacks adds to its peer count; setting the listener routes
        // this channel's messages to the callbacks below.
        peers.addChannel(dc.remotePeerId, dc);
        dc.setMsgListener(this);
        if (shareOnly) {
            dc.shareOnly();
        }
        for (int i = 0; i < bits.size(); i++) {
            Long value = bits.getLong(i);
            if (!receivedSNs.contains(value))
                increaseRequestCount(value);
        }
        notifyPeersChanged();
    }

    public void closeAllPeers() {
        // Each channel stops sending messages here before it is closed and removed.
        for (DataChannel dc : peers.getChannels()) {
            dc.unregisterMsgListener();
            dc.close();
            peers.removeChannel(dc.remotePeerId);
        }
        notifyPeersChanged();
    }

    @Override
    public void handshakePeer(DataChannel dc) {
        if (dc != null) {
            // Iterating a synchronized set needs its lock held, so the copy sent as metadata is
            // made under it.
            synchronized (receivedSNs) {
                dc.sendMetaData(new HashSet<>(receivedSNs));
            }
        }
    }

    @Override
    public void notifyPeersChange(String peerId) {
        peers.removeChannel(peerId);
        notifyPeersChanged();
    }

    @Override
    public void onDataChannelRequest(String peerId, String segId, long sn, boolean isImmediate) {
        Logger.d("onDataChannelRequest "+sn+" thread: "+Thread.currentThread().getName());
        DataChannel target;
        if ((target = peers.getChannel(peerId)) == null || segmentManager == null)
            return;
        if (segId == null) {
            segId = snToSegId.get(sn);
        }
        if (segId != null &&
                segmentManager.containsSegment(segId)) {
            Segment targetSegment = segmentManager.getSegment(segId);
            if (targetSegment != null) {
                target.sendBuffer(targetSegment.getBuffer(), targetSegment.getSegId(), targetSegment.getLevel(), targetSegment.getSN());
            } else {
                target.sendPieceNotFound(segId, sn);
                Logger.i("notify segment removed " + sn);
                segmentManager.notifyDiskSegmentRemoved(sn);
            }
        } else {
            if (currentSegment != null && currentSN == sn) {
                Segment waitingSegment = currentSegment;
                synchronized (waitingSegment) {
                    try {
                        Logger.i("peer request "+sn+" wait for "+ 4000);
                        waitingSegment.wait(4000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Segment targetSegment = null;
                segId = snToSegId.get(sn);
                Logger.i("peer request notify _segId "+segId+" to "+peerId);
                if (segId != null && segmentManager != null) {
                    targetSegment = segmentManager.getSegment(segId);
                    if (targetSegment != null) {
                        target.sendBuffer(targetSegment.getBuffer(), targetSegment.getSegId(), targetSegment.getLevel(),targetSegment.getSN());
                    } else {
                        target.sendPieceNotFound(segId, sn);
                    }
                } else{
                    target.sendPieceNotFound(segId, sn);
                }
            } else {
                target.sendPieceNotFound(segId, sn);
            }
        }
    }

    @Override
    public void onDataChannelHaveSN(String peerId, long sn) {
        Logger.d("dc %s have %d", peerId, sn);
        DataChannel target = peers.getChannel(peerId);
        if (target != null) {
            target.bitFieldAddSN(sn);
            if (!receivedSNs.contains(sn))
                increaseRequestCount(sn);
        }
        // wakeup wait
        if (live && sn == requestingSN) {
            Logger.i("receive requestingSN " + sn);
            requestingSN = 0;
            CountDownLatch latch = liveLatch;
            if (latch != null) latch.countDown();
        }
    }

    @Override
    public void onDataChannelLostSN(String peerId, long sn) {
        Logger.d("dc %s lost %d", peerId, sn);
        DataChannel target = peers.getChannel(peerId);
        if (target == null)
            return;
        target.bitFieldRemoveSN(sn);
        decreaseRequestCount(sn);
    }

    @Override
    public void onDataChannelPieceAck(String peerId, String segId, long sn, long size) {
        isUploader = true;
        final long kb = size/1024;
        p2pUploaded += kb;
        if (statisticsListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    statisticsListener.onP2pUploaded(kb);
                }
            });
        }
        Logger.i("Uploaded sn " + sn + " to " + peerId);
    }

    @Override
    public void onDataChannelPiece(String peerId, String segId, long sn) {
    }

    @Override
    public void onDataChannelDownloadError(String peerId, String segId, long sn) {
        Logger.w("datachannel download error "+sn+" from "+peerId);
        if (pendingPeers.containsKey(sn)) {
            pendingPeers.remove(sn);
            CountDownLatch latch = requestLatch;
            if (latch != null) latch.countDown();
        }
    }

    @Override
    public void onDataChannelPieceNotFound(String peerId, String segId, long sn) {
        DataChannel target = peers.getChannel(peerId);
        Logger.i("piece %d not found", sn);
        if (pendingPeers.containsKey(sn)) {
            pendingPeers.remove(sn);
            CountDownLatch latch = requestLatch;
            if (latch != null) latch.countDown();
        }
        if (target != null) {
            target.bitFieldRemoveSN(sn);
            decreaseRequestCount(sn);
        }
    }

    @Override
    public void onDataChannelResponse(String peerId, int level, long sn, String segId, byte[] buf) {
        isReceiver = true;
        if (segmentManager != null && !segmentManager.containsSegment(segId)) {
            Segment segment = new Segment(level, sn, segId);
            segment.setBuffer(buf);
            segment.setContentType(Segment.getDefaultContentType());
            markSNReceived(segment.getSN());
            notifyPeersHave(segment.getSN());

            synchronized (segmentLock) {
                if (segmentManager != null)
                    segmentManager.putSegment(segId, segment);
            }
            Logger.d("segment manager add seg %s", segId);
            snToSegId.put(segment.getSN(), segId);
            if (pendingPeers.containsKey(segment.getSN())) {
                pendingPeers.remove(segment.getSN());
                CountDownLatch latch = requestLatch;
                if (latch != null) latch.countDown();
            }
            final long kb = buf.length/1024;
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
