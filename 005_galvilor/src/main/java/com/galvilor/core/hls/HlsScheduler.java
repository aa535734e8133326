/*
 * Loads HLS segments by sequence number (sn). For each request it picks the local segment cache, a
 * peer data channel or HTTP, and blocks the caller until the segment arrives or the download
 * timeout passes. loadSegment is the entry point. It measures the buffered playback time, then
 * serves from the SegmentManager, waits for a prefetch already in flight, asks a peer that holds
 * the sn (in live mode it may first hang up until a peer announces it), or falls back to HTTP.
 * When a peer delivered part of a segment, the HTTP request can resume with a Range header. The
 * data-channel callbacks update per-peer bitfields, refCounts, requestingPeers and the blacklist,
 * and count down requestLatch or liveLatch to release a waiting loadSegment. Results reach the
 * caller through GuardedObject events keyed by segId.
 */
package com.galvilor.core.hls;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.download.GuardedObject;
import com.galvilor.core.p2p.AbstractScheduler;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.piece.Piece;
import com.galvilor.core.segment.HlsSegment;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.segment.SegmentHttpLoader;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.galvilor.core.segment.SegmentManager;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.EngineException;
import com.galvilor.core.utils.EventDispatcher;
import com.galvilor.core.utils.FixedThreadPool;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

import lombok.SneakyThrows;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Pieces are keyed by Long sequence numbers, and isSequential reports true.
 */
public class HlsScheduler extends AbstractScheduler<Long> {

    /**
     * Sn of the segment most recently obtained from cache, HTTP or a peer. A value of 0 means
     * nothing has loaded yet, and prefetchFromPeers then returns early. In live mode
     * onDataChannelResponse drops peer data older than lastSN - 1.
     */
    long lastSN;
    /**
     * Maps an sn to the remote peer id of the prefetch request sent for it. Entries are added in
     * prefetchFromPeers and removed when a response, not-found or download error for that sn
     * arrives, so a remaining entry means the request is still outstanding.
     */
    private HashMap<Long, String> requestingPeers;
    volatile SegmentManager segmentManager;
    /**
     * The sn most recently passed to loadSegment. Prefetch scanning starts after it, and peer
     * requests for exactly this sn wait on currentSegment instead of being refused.
     */
    private volatile long playSN;
    private volatile SegmentBase currentSegment = null;
    /**
     * Last sn of a VOD stream, read from TrackerClient. It stays -1 for live streams, where the
     * end checks are skipped because bitFieldSync is true.
     */
    private long endSN = -1;
    /**
     * When positive, prefetchFromPeers does nothing until playSN has moved more than 30 past it.
     */
    long lastCheckSN = -1;
    /**
     * Number of channels sent a prefetch request in the last prefetchFromPeers pass;
     * getCheckInterval scales the check period with it.
     */
    int activePrefetchCount = 0;

    /**
     * prefetchWindow caps how many non-blacklisted sn one prefetch pass examines. prefetchOffset
     * is how far ahead of playSN the scan begins.
     */
    private int prefetchWindow, prefetchOffset;
    private Runnable peerCheckTask;
    /**
     * Resolves an sn to its segId for segments stored after a successful HTTP or peer load, so
     * peer requests that arrive without a segId can still be served.
     */
    Map<Long, String> snToSegId;

    // 等待正在请求的sn
    private CountDownLatch requestLatch;

    // For live stream
    private volatile long requestingSN;
    /**
     * isUploader is set on a piece ack and isReceiver on a peer response. Both are reset to false
     * each time loadSegment makes a hang-up decision, so each decision only sees activity since
     * the previous one.
     */
    private volatile boolean isUploader, isReceiver;  // 标记是否成功上传、下载过分片，用于hang up设计
    /**
     * Non-null only during a hang-up wait; the null check in loadSegment stops a second hang-up
     * from starting meanwhile.
     */
    private CountDownLatch liveLatch;  // 用于升级hang up机制，只用于直播流

    @Override
    public boolean isSequential() {
        return true;
    }

    /**
     * Live streams get a 5-sn prefetch window starting 1 past playSN, plus bitfield sync; their
     * prefetch is triggered from loadSegment. VOD gets a 150-sn window starting 2 past playSN,
     * reads the end sn, and schedules the first peer check on mainHandler. That first delay is
     * 3000 ms because activePrefetchCount is still 0.
     */
    public HlsScheduler(P2pConfig config, P2pStatisticsListener listener, boolean isLive) {
        super(config, listener, isLive);
        bitFieldSync = isLive;
        Logger.i("Use SnScheduler");
        peerCheckTask = new PeerCheckTask(this);
        if (isLive) {
            prefetchWindow = 5;
            prefetchOffset = 1;
        } else {
            prefetchWindow = 150;
            prefetchOffset = 2;
            // detect end sn
            endSN = TrackerClient.getEndSN();
            mainHandler.postDelayed(peerCheckTask, getCheckInterval());
        }
        requestingPeers = new HashMap<>();
        snToSegId = new ConcurrentHashMap<>();
        blacklist = new HashSet<>();
        refCounts = new ConcurrentHashMap<>();
        long maxBufferSize = config.getMaxBufferSize();
        // Live streams pass a max buffer size of 0 to SegmentManager; VOD passes the configured
        // limit.
        if (isLive) maxBufferSize = 0;
        int memoryCacheCountLimit = config.getMemoryCacheCountLimit();
        Logger.d("scheduler cacheDir: " + TrackerClient.getCacheDir());
        segmentManager = new SegmentManager(memoryCacheCountLimit, maxBufferSize, TrackerClient.getCacheDir());
        segmentManager.setEventListener(new SegmentEventListener(this));
    }

    /**
     * Sends at most one request per channel, to at most 10 channels, for upcoming sn that
     * refCounts says some peer holds and that are neither blacklisted nor already requested. The
     * early returns leave activePrefetchCount unchanged. Example: live mode, playSN 100, offset 1,
     * window 5. The cursor checks 101 to 105, and blacklisted sn do not use up the window. With
     * three channels that each hold only 102 and 103, the first channel is asked for 102 and the
     * second for 103, so activePrefetchCount becomes 2.
     */
    final void prefetchFromPeers() {
        if (lastSN == 0) { // 尚未加载过分片
            return;
        }
        if (!bitFieldSync && lastSN == endSN) { // 到点播结尾，结束
            return;
        }
        if (lastCheckSN > 0 && playSN - lastCheckSN <= 30) {
            return;
        }
        if (!hasIdlePeers()) {
            return;
        }

        Logger.d("-------check peers--------");

        List<DataChannel> dcs = peers.getAvailableChannels();
        long cursor = playSN + prefetchOffset;
        HashSet<DataChannel> usedDCs = new HashSet<>();
        int i = 0;
        // The loop stops once 10 channels are used, every available channel is used, or
        // prefetchWindow sn have been examined.
        while (usedDCs.size() < 10 && usedDCs.size() < dcs.size() && i < prefetchWindow) {
            // fetch missing blocks, skipping blocks at playhead
            if (!bitFieldSync && cursor > endSN) { // 点播视频播到了末尾
                return;
            }

            // 黑名单中的sn不计入预取窗口
            if (blacklist.contains(cursor)) {
                cursor++;
                continue;
            }
            // The request goes to the first unused channel whose bitfield has the sn. It is
            // recorded in requestingPeers so that loadSegment can wait for it instead of issuing a
            // second request.
            if (cursor != playSN && refCounts.containsKey(cursor) && !requestingPeers.containsKey(cursor)) {
                for (DataChannel dc : dcs) {
                    if (!usedDCs.contains(dc) && dc.bitFieldHas(cursor)) {
                        Logger.i("request prefetch %d from peer %s", cursor, dc.remotePeerId);
                        dc.sendRequestSegmentMsg(cursor, false);
                        usedDCs.add(dc);
                        requestingPeers.put(cursor, dc.remotePeerId);
                        break;
                    }
                }
            }
            i++;
            cursor++;
        }

        activePrefetchCount = usedDCs.size();
    }

    /**
     * Sets lastSN at once. On a pool thread it then copies the cached buffer into the requested
     * segment object and fires the event for segId, which releases object.get in loadSegment. If
     * the manager is gone or holds no buffer, the event still fires with a segment that has no
     * buffer.
     */
    private void playFromCache(final SegmentBase segment) {
        Logger.i("hit cache " + segment.getSN());
        lastSN = segment.getSN();
        FixedThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                SegmentBase cached = null;
                if (segmentManager != null) {
                    cached = segmentManager.getSegment(segment.getSegId());
                }
                if (cached != null && cached.getBuffer() != null) {
                    segment.setBuffer(cached.getBuffer());
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                GuardedObject.fireEvent(segment.getSegId(), segment);
            }
        });
    }

    /**
     * HttpLoadCallback receives this scheduler, the segment and its segId to handle the HTTP
     * outcome.
     */
    private void loadSegmentFromHttp(final SegmentBase segment, Map<String, String> headers) {
        String segId = segment.getSegId();
        HttpLoadCallback httpLoadCallback = new HttpLoadCallback(this,segment, segId);
        SegmentHttpLoader.loadSegment(segment, headers, httpLoadCallback);
    }

    /**
     * Fetches the rest of a segment after the part1Buffer bytes a peer already delivered, by
     * rewriting the Range header in the caller's headers map and merging both parts on response.
     * Example: "bytes=1000-1999" with 300 bytes received becomes "bytes=1300-1999". With no Range
     * header and 300 bytes received, it becomes "bytes=300-".
     */
    private void resumeSegmentDownload(final byte[] part1Buffer, final SegmentBase segment, final Map<String, String> headers) {
        String rangeStr;
        if (headers.containsKey("Range")) {
            String range = headers.get("Range");
            // substring(6) drops the "bytes=" prefix. An open range such as "1000-" splits into
            // one element, so no end is appended.
            String[] ranges = range.substring(6).split("-"); // bytes=13566936-
            int start1 = Integer.parseInt(ranges[0]);
            int start = start1 + part1Buffer.length;
            rangeStr = "bytes=" + start + "-";
            if (ranges.length == 2) {
                int end = Integer.parseInt(ranges[1]);
                rangeStr += end;
            }
        } else {
            rangeStr = "bytes=" + part1Buffer.length + "-";
        }
        headers.put("Range", rangeStr);

        Logger.i("continue download from " + segment.getUrlString() + " range: " + rangeStr);
        SegmentHttpLoader.loadSegment(segment, headers, new SegmentLoaderCallback() {

            @Override
            public void onResponse(byte[] part2Buffer, String contentType) {
                Logger.d("receive ts from http size %d segId %s", part2Buffer.length, segment.getSegId());

                segment.setContentType(contentType);

                byte[] buffer = UtilFunc.mergeBytes(part1Buffer, part2Buffer);
                // The merged buffer, not just the HTTP part, is checked against the content type
                // and total length.
                boolean isVideo = UtilFunc.isVideoContentType(contentType, buffer.length);
                if (isVideo) {
                    segment.setBuffer(buffer);
                    snToSegId.put(segment.getSN(), segment.getSegId());
                    if (segmentManager != null && !segmentManager.hasSegment(segment.getSegId())) {
                        synchronized (lock) {
                            // segmentManager is checked again under the lock because destroy can
                            // set it to null from a pool thread.
                            if (segmentManager != null) {
                                segmentManager.addSegment(segment.getSegId(), segment);
                            }
                        }
                    }
                }

                synchronized (segment) {
                    // Wakes onDataChannelRequest threads that wait on this segment because a peer
                    // asked for the sn being played.
                    segment.notifyAll();
                }

                // Fires whether or not the content is video, so the waiting loadSegment is
                // released either way.
                GuardedObject.fireEvent(segment.getSegId(), segment);

                // An sn already blacklisted was obtained earlier, so announcing it and counting
                // bytes again is skipped.
                if (blacklist.contains(segment.getSN())) {
                    return;
                }

                if (!isVideo) {
                    Logger.w("loaded segment contentType is " + contentType);
                } else {
                    lastSN = segment.getSN();
                    onSegmentSN(segment.getSN());

                    notifyPeersOfPiece(segment.getSN(), segment.getSegId());

                    // Only the HTTP part is counted as HTTP traffic, since part1 came from a peer.
                    recordHttpDownloaded(part2Buffer.length);
                }
            }

            @Override
            public void onFailure(String errMsg, boolean isLocalErr) {
                Logger.e("failed to request ts from %s", segment.getSegId());
                GuardedObject.fireEvent(errMsg, segment);
            }
        });
    }

    @Override
    public void destroy() {
        super.destroy();
        Logger.i("SnScheduler destroy");
        SegmentHttpLoader.cancelAllRequests();
        mainHandler.removeCallbacks(peerCheckTask);
        FixedThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (segmentManager != null) {
                    segmentManager.destroy();
                    segmentManager = null;
                }
            }
        });
    }

    @SneakyThrows
    @Override
    public SegmentBase loadSegment(final SegmentBase segment, final Map<String, String> headers) {
        final String segId = segment.getSegId();
        final long sn = segment.getSN();

        // Registered before any load starts; the loaders fire the event for segId that object.get
        // below waits on.
        final GuardedObject<SegmentBase> object = GuardedObject.create(segId);

        long bufferTime = HlsPredictor.getInstance().getAvailableDurationMs();
        Logger.i("HlsPredictor bufferTime: " +bufferTime);
        if (config.getPlayerInteractor() != null) {
            // The player is queried on the main handler thread and waited on for up to 70 ms. On
            // timeout, error or a negative result, the predictor estimate is kept.
            FutureTask<Long> task = new FutureTask<>(new Callable() {
                @Override
                public Object call() {
                    return config.getPlayerInteractor().onBufferedDuration();
                }
            });
            mainHandler.post(task);
            long bufferTimeFromPlayer = -1;
            try {
                bufferTimeFromPlayer = task.get(70, TimeUnit.MILLISECONDS);
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                e.printStackTrace();
            }
            if (bufferTimeFromPlayer >= 0) {
                bufferTime = bufferTimeFromPlayer;
                Logger.i("onBufferedDuration: " +bufferTime);
            }
        }
        Logger.i("bufferTime: " +bufferTime);
        //// Try to play from cache
        playSN = segment.getSN();
        currentSegment = segment;
        if (segmentManager != null && segmentManager.hasSegment(segId)) {
            playFromCache(segment);
        } else if (bufferTime > 5000) {
            //// Try to get segment from peer and fallback to http
            long timeOutMillis = bufferTime - 5000;
            // 限制超时时间范围
            if (timeOutMillis > config.getDcDownloadTimeout()) {
                timeOutMillis = config.getDcDownloadTimeout();
            } else if (timeOutMillis < 2500) {
                timeOutMillis = 2500;
            }

            // 正在请求该sn，就等待一段时间
            if (requestingPeers.containsKey(sn) && requestLatch == null) {
                Logger.i("waiting for requesting sn " + sn);

                if (bitFieldSync) notifyPeersOfPiece(playSN, segId);

                requestLatch = new CountDownLatch(1);
                try {
                    // The wait ends early when a response, not-found or error for an in-flight sn
                    // counts the latch down.
                    long waitTime = timeOutMillis > 5000 ? 5000 : timeOutMillis;
                    Logger.i("latch await for " + waitTime);
                    requestLatch.await(waitTime, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    requestLatch = null;
                }

                // If the prefetch finished during the wait, the segment is served from cache.
                if (segmentManager != null && segmentManager.hasSegment(segId)) {
                    playFromCache(segment);
                } else {
                    // The peer id is still present only if no response, not-found or error arrived
                    // for the sn.
                    DataChannel targetPeer = null;
                    String peerId = requestingPeers.get(sn);
                    if (peerId != null) {
                        targetPeer = peers.getChannel(peerId);
                    }

                    byte[] part1Buffer = new byte[0];
                    if (targetPeer != null) {
                        try {
                            part1Buffer = targetPeer.getLoadedBuffer();
                        } catch (Exception e) {
                            e.printStackTrace();
                            EventDispatcher.getInstance().dispatchException(new EngineException(e));
                        }
                    }

                    // Resuming over HTTP needs server Range support, a peer whose current buffer
                    // is this sn, and a partial buffer that passes the video check; otherwise the
                    // whole segment is loaded over HTTP.
                    if (TrackerClient.isHttpRangeSupported() && targetPeer != null &&
                            targetPeer.getCurrentBufSN() == sn && UtilFunc.isVideoContentType(part1Buffer.length)) {
                        Logger.i("miss cache, target has loaded partial");

                        resumeSegmentDownload(part1Buffer, segment, headers);
                    } else { // p2p fail, turn to http loadSegment
                        Logger.i("miss cache turn to http loadSegment " + segId);
                        if (targetPeer != null) {
                            targetPeer.checkIfNeedChoke();
                        }
                        loadSegmentFromHttp(segment, headers);
                    }
                }
            } else { // load sn from peer, fallback to http

                Logger.i("isUploader " + isUploader + " isReceiver " + isReceiver);

                long startTime = System.currentTimeMillis();
                DataChannel targetPeer = null;
                // Channels are searched only when idle peers exist and refCounts says some peer
                // holds the sn. In live mode the sn is also announced to peers when found.
                if (hasIdlePeers()) { // There exists idle peer
                    if (refCounts.containsKey(sn)) {
                        List<DataChannel> dcs = peers.getAvailableChannels();
                        for (DataChannel peer : dcs) {
                            if (peer.bitFieldHas(sn)) {
                                targetPeer = peer;
                                if (bitFieldSync) notifyPeersOfPiece(sn, segId);

                                Logger.i("found sn %d from peer %s", sn, peer.remotePeerId);
                                break;
                            }
                        }
                    }
                    // Hang-up decision for live mode when no peer has the sn. If the last period
                    // saw any upload or download, it hangs up only if a download succeeded (the
                    // condition reduces to wasReceiver). Otherwise it hangs up with 80%
                    // probability.
                    if (targetPeer == null && bitFieldSync) { // 尝试hang up请求

                        boolean wasReceiver = isReceiver;
                        boolean wasUploader = isUploader;
                        boolean isRU = wasReceiver || wasUploader;
                        isReceiver = false;
                        isUploader = false;
                        if ((isRU ? (wasReceiver && wasUploader) || wasReceiver :
                                Math.random() > 0.2) && liveLatch == null) { //80%
                            requestingSN = sn;
                            Logger.i("getTargetPeerBySN strat hangup");
                            liveLatch = new CountDownLatch(1);
                            try {
                                // The wait is capped at 4500 ms and ends early when
                                // onDataChannelHaveSN sees requestingSN announced.
                                long waitTime = timeOutMillis > 4500 ? 4500 : timeOutMillis;
                                Logger.i("liveLatch await for " + waitTime);
                                liveLatch.await(waitTime, TimeUnit.MILLISECONDS);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } finally {
                                liveLatch = null;
                            }

                            // requestingSN被置0表示已有peer拥有该sn
                            if (requestingSN == 0) { // 重新到datachannel中请求一下，无需hang up
                                // The rescan covers all channels, not only the available ones.
                                List<DataChannel> dcs = peers.getChannels();
                                for (DataChannel peer : dcs) {
                                    if (peer.bitFieldHas(sn)) {
                                        targetPeer = peer;
                                        Logger.i("found sn %d from peer %s", sn, peer.remotePeerId);
                                        break;
                                    }
                                }
                            }
                        } else {
                            // When not hanging up, the sn is announced to peers right away.
                            notifyPeersOfPiece(sn, segId);
                        }
                    }
                }

                // Subtracts the time spent searching or hanging up, with a floor of 3000 ms.
                // Example: 4000 ms minus a 1500 ms hang-up gives 2500, which is raised to 3000.
                timeOutMillis -= System.currentTimeMillis() - startTime;
                // 超时时间至少3秒
                if (timeOutMillis < 3000) {
                    timeOutMillis = 3000;
                }
                if (targetPeer != null) {
                    Logger.i("request ts from peer %s timeout %d", targetPeer.remotePeerId, timeOutMillis);
                    final DataChannel target = targetPeer;
                    SegmentLoaderCallback callback = new SegmentLoaderCallback() {

                        @Override
                        public void onResponse(byte[] buffer, String contentType) {
                            lastSN = segment.getSN();
                            segment.setBuffer(buffer);
                            segment.setContentType(contentType);
                            synchronized (segment) {
                                segment.notifyAll();
                            }
                            GuardedObject.fireEvent(segId, segment);
                        }

                        @Override
                        public void onFailure(String message, boolean isLocalErr) {
                            // Try to download segment using segments http method
                            byte[] part1Buffer = new byte[0];
                            try {
                                part1Buffer = target.getLoadedBuffer();
                            } catch (Exception e) {
                                e.printStackTrace();
                                EventDispatcher.getInstance().dispatchException(new EngineException(e));
                            }

                            // Resuming over HTTP is attempted only for a local error on a peer
                            // whose current buffer is this sn and whose partial data passes the
                            // video check; other failures reload the whole segment.
                            if (TrackerClient.isHttpRangeSupported() && target.getCurrentBufSN() == sn
                                    && isLocalErr && UtilFunc.isVideoContentType(part1Buffer.length)) {

                                resumeSegmentDownload(part1Buffer, segment, headers);

                                // 连接数达到最大连接数的1/3时检查是否需要choke
                                if (peers.getPeerCount() >= config.getMaxPeerConns() / 3) {
                                    target.checkIfNeedChoke();
                                }
                            } else {
                                Logger.w("load Segment " + message + " FromPeerById failed, turn to http");
                                loadSegmentFromHttp(segment, headers);
                                target.checkIfNeedChoke();
                            }
                        }
                    };
                    targetPeer.loadBufferFromPeer(segId, sn, callback, timeOutMillis);
                } else {
                    Logger.i("no peer target, http loadSegment " + segId);
                    loadSegmentFromHttp(segment, headers);
                }
            }
        } else {
            // Under 5000 ms of buffer there is no time for peers, so HTTP is used directly; live
            // mode still announces playSN.
            if (bitFieldSync) {
                notifyPeersOfPiece(playSN, segment.getSegId());
            }
            Logger.i("low buffer time, http loadSegment " + segId);
            loadSegmentFromHttp(segment, headers);
        }

        // pre check
        if (bitFieldSync) prefetchFromPeers();

        return object.get(config.getDownloadTimeout());
    }

    @Override
    public Piece loadPiece(Piece piece, Map<String, String> headers) {
        Logger.e("loadPiece not implemented");
        return null;
    }

    @Override
    public void onDataChannelRequest(String remotePeerId, String segId, long sn, boolean fromFirst) {
        Logger.d("onDataChannelRequest "+sn+" thread: "+Thread.currentThread().getName());
        final DataChannel src = peers.getChannel(remotePeerId);
        if (src == null)
            return;
        if (segmentManager == null) {
            return;
        }
        if (segId == null) {
            segId = snToSegId.get(sn);
        }
        if (segId != null && segmentManager.hasSegment(segId)) {
            SegmentBase segment = segmentManager.getSegment(segId);
            if (segment != null) {
                src.sendBuffer(segment.getBuffer(), segment.getSegId(), segment.getSN());
            } else {
                src.sendPieceNotFound(segId, sn);
                Logger.i("notify segment removed " + sn);
                if (segmentManager != null) segmentManager.removeSegment(sn, segId);
            }
        } else {
            if (currentSegment!= null && playSN == sn) {
                SegmentBase segment = currentSegment;
                try {
                    Logger.i("peer request " + sn + " wait for 4000");
                    synchronized (segment){
                        segment.wait(4000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Only a stored successful load leaves an entry here, so a null value means the
                // segment is not available yet.
                String loadedSegId = snToSegId.get(sn);
                Logger.i("peer request notify _segId " + loadedSegId + " to " + remotePeerId);
                if (loadedSegId == null || segmentManager == null) {
                    src.sendPieceNotFound(loadedSegId, sn);
                    return;
                }
                SegmentBase loaded = segmentManager.getSegment(loadedSegId);
                if (loaded != null) {
                    src.sendBuffer(loaded.getBuffer(), loaded.getSegId(), loaded.getSN());
                } else {
                    src.sendPieceNotFound(loadedSegId, sn);
                    return;
                }
            } else {
                src.sendPieceNotFound(segId, sn);
            }
        }
    }

    @Override
    public void handshakePeer(DataChannel<Long> dataChannel) {
        if (dataChannel != null) {
            dataChannel.sendMetaData(new HashSet<Long>(blacklist), true);
        }
    }

    @Override
    public void breakOffPeer(DataChannel<Long> dc) {
        super.breakOffPeer(dc);
        if (dc == null) {
            return;
        }
        // 如果是死亡peer引用的分片，及时清除其引用
        try {
            for (Long sn : dc.getBitmap()) {
                releaseRef(sn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDataChannelLostSN(String fromPeerId, long sn, String segId) {
        Logger.d("dc %s lost %d", fromPeerId, sn);
        DataChannel dc = peers.getChannel(fromPeerId);
        dc.bitFieldRemove(sn);
        releaseRef(sn);
    }

    @Override
    public void onDataChannelPieceAck(String remotePeerId, String segId, long sn, long size) {
        isUploader = true; // 标记本计时成功上传过分片

        super.onDataChannelPieceAck(remotePeerId, segId, sn,size);

    }

    @Override
    public void onDataChannelPieceNotFound(String remotePeerId, String segId, long sn) {
        DataChannel srcDataChannel = peers.getChannel(remotePeerId);
        Logger.i("piece %d not found", sn);

        if (requestingPeers.containsKey(sn)) {
            requestingPeers.remove(sn);
            CountDownLatch latch = requestLatch;
            if (latch != null) {
                latch.countDown();
            }
        }
        srcDataChannel.bitFieldRemove(sn);
        releaseRef(sn);
    }

    @Override
    public void addPeer(DataChannel<Long> peerDataChannel, JSONArray pieces) {
        super.addPeer(peerDataChannel,pieces);
        for (int i = 0; i < pieces.size(); ++i) {
            Long sn = pieces.getLong(i);
            if (!blacklist.contains(sn)) {
                addRef(sn);
            }
        }
    }

    @Override
    public void onDataChannelHaveSN(String fromPeerId, long sn, String segId) {
        Logger.d("dc %s have %d", fromPeerId, sn);

        DataChannel dc = peers.getChannel(fromPeerId);
        if (dc != null) {
            dc.bitFieldAdd(sn);
            if (!blacklist.contains(sn)) {
                addRef(sn);
            }
        }
        if (bitFieldSync) {// 用作hangup退出等待
            if (sn == requestingSN) {
                Logger.i("receive requestingSN " + sn);
                requestingSN = 0; // 区别值
                CountDownLatch latch = liveLatch;
                if (latch != null) {
                    latch.countDown();
                }
            }
        }
    }

    @Override
    public void onDataChannelResponse(String fromPeerId, long sn, String segId, byte[] data, int speed) {
        isReceiver = true; // 标记本计时成功下载过分片

        if (null == segmentManager) {
            return;
        }
        if (segmentManager.hasSegment(segId)) {
            return;
        }

        if (bitFieldSync && sn < lastSN - 1) {
            return;
        }
        SegmentBase segment = SegmentBase.newSegment(sn, segId);
        segment.setBuffer(data);
        segment.setContentType(HlsSegment.getDefaultContentType());

        onSegmentSN(segment.getSN());

        notifyPeersOfPiece(sn, segId);

        synchronized (lock) {
            if (segmentManager != null) {
                Logger.d("segment manager add seg %s", segId);
                segmentManager.addSegment(segId, segment);
            }
        }
        snToSegId.put(segment.getSN(), segId);

        if (requestingPeers.containsKey(segment.getSN())) {
            requestingPeers.remove(segment.getSN());
            CountDownLatch latch = requestLatch;
            if (latch != null) {
                latch.countDown();
            }
        }

        recordP2pDownloaded(data.length, speed);
    }

    @Override
    public void onDataChannelDownloadError(String remotePeerId, String segId, long pieceIndex) {
        Logger.w("datachannel download error " + pieceIndex + " from " + remotePeerId);
        if (requestingPeers.containsKey(pieceIndex)) {
            requestingPeers.remove(pieceIndex);
            CountDownLatch latch = requestLatch;
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    /**
     * Blacklists an sn once it has been loaded, so prefetch and reference counting skip it.
     */
    void onSegmentSN(long sn){
        super.addToBlacklist(sn);
    }

    /**
     * With no active prefetch the interval is 3000 ms. Otherwise it is (0.67 + 0.33 ×
     * activePrefetchCount) seconds: a count of 1 gives 1000 ms, and each further peer adds about
     * 330 ms.
     */
    final long getCheckInterval() {
        if (activePrefetchCount == 0) return 3000; // 没有预取请求
        long blockDuration = 1;
        double interval = (blockDuration * 0.67 + 0.33 * activePrefetchCount) * 1000;
        return Double.valueOf(interval).longValue();
    }
}
