/*
 * IdScheduler fetches media segments by string id and also serves them to other peers. A load
 * first checks the local SegmentManager cache, then asks peers that announced the id, and
 * otherwise falls back to HTTP, including an HTTP range request that finishes a partial peer
 * download. loadSegment registers a GuardedObject for the id and blocks on it, and each load path
 * ends by firing an event for that id with the segment. Monitor objects held in segmentWaiters let
 * request-serving threads and partial-download threads sleep until a segment is cached or
 * announced. PeerRequestRegistry counts the outstanding peer requests per id. Subclasses supply
 * the buffer time and a hook for repeated ids.
 */
package com.galvilor.core.abs;

import com.alibaba.fastjson.JSONArray;
import com.galvilor.core.download.GuardedObject;
import com.galvilor.core.logger.LoggerUtil;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pScheduler;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.p2p.PieceMessage;
import com.galvilor.core.piece.Piece;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.segment.SegmentHttpLoader;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.galvilor.core.segment.SegmentManager;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.EngineException;
import com.galvilor.core.utils.ErrorReporter;
import com.galvilor.core.utils.FixedThreadPool;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public abstract class IdScheduler extends P2pScheduler<String> {

    /**
     * Held in loadSegment around choosing peers and dispatching their requests, so concurrent
     * loads pick and start their targets one at a time.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * One monitor per segment id. getSegmentWaiter creates it, and notifySegmentWaiters removes
     * and wakes it. handleLoadedBuffer and onDataChannelRequest wait on it with a timeout.
     */
    private Map<String, Object> segmentWaiters = new HashMap<>();
    /**
     * Id passed to the previous loadSegment call. If the next call has the same id,
     * onSegmentChanged fires.
     */
    private volatile String lastSegId;

    // schedule
    public abstract long getBufferTime();
    /**
     * getBufferTime is read in seconds, since loadSegment multiplies it by 1000 before subtracting
     * a millisecond HTTP load time. onSegmentChanged runs when loadSegment receives the same id
     * twice in a row.
     */
    public abstract void onSegmentChanged();

    /**
     * Cache of loaded segments. destroy sets it to null from a pool thread, so every user checks
     * for null first.
     */
    volatile SegmentManager segmentManager;

    /**
     * For live streams the byte size limit handed to SegmentManager is forced to 0. The count
     * limit comes from config and the cache directory from TrackerClient. SegmentManager events go
     * to a SegmentEventHandler bound to this scheduler.
     */
    public IdScheduler(P2pConfig config, P2pStatisticsListener listener, boolean isLive) {
        super(config, listener, isLive);
        this.isLive = isLive;
        Logger.i("Use IdScheduler");
        long maxBufSize = config.getMaxBufferSize();
        if (isLive) {
            maxBufSize = 0;
        }
        int segmentLimit = config.getMemoryCacheCountLimit();
        if (LoggerUtil.isDebug()) Logger.d("scheduler cacheDir: " + TrackerClient.getCacheDir());
        segmentManager = new SegmentManager(segmentLimit, maxBufSize, TrackerClient.getCacheDir());
        segmentManager.setEventListener(new SegmentEventHandler(this));
    }

    /**
     * Segments are handled by string id here, and this scheduler reports itself as not sequential.
     */
    @Override
    public boolean isSequential() {
        return false;
    }

    /**
     * HTTP requests and pending GuardedObjects are cleared at once. The cache is destroyed on a
     * pool thread and the field then nulled, so callbacks that run afterwards find null and skip
     * caching.
     */
    @Override
    public void destroy() {
        super.destroy();
        Logger.i("IdScheduler destroy");
        SegmentHttpLoader.cancelAllRequests();
        GuardedObject.clear();
        segmentWaiters.clear();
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

    /**
     * The GuardedObject is created before any loader starts. Every branch below only starts work,
     * and the return value is whatever go.get yields within the download timeout, once a cache-hit
     * task, peer response or HTTP callback fires for segId.
     */
    @Override
    public SegmentBase loadSegment(SegmentBase segment, Map<String, String> headers) {
        final String segId = segment.getSegId();
        final GuardedObject go = GuardedObject.create(segId);

        // Compared with the previous call's id before lastSegId is overwritten below.
        if (segment.getSegId().equals(lastSegId)) {
            onSegmentChanged();
        }
        final long bufferTime = getBufferTime();
        Logger.i("bufferTime: " + bufferTime);
        lastSegId = segment.getSegId();

        // 查看是否存在内存中
        if (segmentManager != null && segmentManager.hasSegment(segId)) {
            Logger.i("hit cache " + segment.getSegId());
            FixedThreadPool.getInstance().execute(new CacheHitTask(this, segment));
        } else if (bufferTime > minBufferTime) {
            // Leave room for an HTTP fallback: the peer timeout is the buffer left (s, so scaled
            // by 1000) minus the HTTP load time (ms), capped by the data channel timeout. For
            // example, bufferTime 10 and httpLoadTime 3000 give 7000 before the cap.
            int timeout = (int)(bufferTime * 1000 - p2pConfig.getHttpLoadTime());
            // With the cap, bufferTime 30 and httpLoadTime 3000 give 27000, which is reduced to
            // the data channel timeout if that is smaller.
            if (timeout > p2pConfig.getDcDownloadTimeout()) {
                timeout = p2pConfig.getDcDownloadTimeout();
            }
            // 从其他peer获取
            lock.lock();
            List<DataChannel<String>> selectedDcs = null;
            // With no idle peers, selectedDcs stays null and the request falls through to HTTP
            // below.
            if (!hasIdlePeers()) {
                if (LoggerUtil.isDebug()) Logger.d("no idle peers");
            } else {
                selectedDcs = new ArrayList<>();
                // segmentPeerCounts must first show that some peer announced segId. Peers are then
                // scanned in getPeers order and taken while their bitfield holds the id, stopping
                // at simultaneousTargetPeers. A limit of 2 with three holders picks the first two.
                // Because count is at least 1 when compared, a limit of 0 takes every holder.
                if (segmentPeerCounts.containsKey(segId)) {
                    int count = 0;
                    for (DataChannel<String> target : peerManager.getPeers()) {
                        if (target.bitFieldHas(segId)) {
                            Logger.i("found segId %s from peer %s", segId, target.remotePeerId);
                            count++;
                            selectedDcs.add(target);
                            if (count == p2pConfig.getSimultaneousTargetPeers()) {
                                break;
                            }
                        }
                    }
                }
            }
            if (selectedDcs != null && selectedDcs.size() > 0) {
                boolean hasReported = false;
                // Only the first request passes false as the last loadFromPeer argument, and each
                // later one passes true, so a single peer failure leads into handleLoadedBuffer.
                for (DataChannel<String> selectedDc : selectedDcs) {
                    Logger.i("request ts from peer %s timeout %d", selectedDc.remotePeerId, timeout);
                    loadFromPeer(selectedDc, segment, headers, timeout, hasReported);
                    hasReported = true;
                }
            } else {
                Logger.i("no peer target, http loadSegment " + segId);
                loadFromHttp(segment, headers);
            }
            lock.unlock();
        } else {
            Logger.i("low buffer time, http loadSegment " + segId);
            loadFromHttp(segment, headers);
        }

        return (SegmentBase) go.get(p2pConfig.getDownloadTimeout());
    }

    @Override
    public Piece loadPiece(Piece piece, Map<String, String> headers) {
        Logger.e("loadPiece not implemented");
        return null;
    }

    /**
     * The request is recorded under segId and this peer's id. onDataChannelRequest, PieceNotFound
     * and DownloadError read those counts. A failure for a segment not yet held goes to
     * handleLoadedBuffer with the channel's current downloading state. Peer data is put into the
     * cache by onDataChannelResponse, not here.
     */
    private void loadFromPeer(DataChannel<String> dataChannel, final SegmentBase base, final Map<String, String> tsHeaders, long timeout, boolean disableCallbackOnFail) {
        final String segId = base.getSegId();
        PeerRequestRegistry.addRequest(segId, dataChannel.remotePeerId);

        dataChannel.loadBufferFromPeer(segId, base.getSN(), new SegmentLoaderCallback() {
            @Override
            public void onFailure(final String segId, boolean hasData) {
                if (!bitField.contains(segId)) {
                    handleLoadedBuffer(dataChannel, base, tsHeaders, hasData, dataChannel.isDownloading());
                }
            }

            @Override
            public void onResponse(byte[] response, String contentType) {
                // 已拥有该分片则忽略
                if (bitField.contains(segId)) {
                    if (LoggerUtil.isDebug()) Logger.d("p2pLoadSegment ignore " + segId);
                    return;
                }
                // Setting the buffer and firing the event wakes the loadSegment caller with this
                // segment.
                base.setBuffer(response);
                base.setContentType(contentType);
                // 通知等待线程
                GuardedObject.fireEvent(segId, base);
            }
        }, timeout, disableCallbackOnFail);
    }

    /**
     * Picks one of three outcomes for a failed peer load: wait for the peer to finish, resume over
     * HTTP from the bytes already received, or reload entirely over HTTP.
     */
    @SuppressWarnings("unchecked")
    private void handleLoadedBuffer(final DataChannel<String> dataChannel, final SegmentBase base,
                                    final Map<String, String> tsHeaders, boolean hasData, boolean isDownloading) {
        // NOTE dataChannel.bufSegId可能已被修改
        final String segId = base.getSegId();
        byte[] buf;
        try {
            // If reading the buffer throws, the error is logged and reported and buf becomes an
            // empty array, so the checks below still have a length to test.
            buf = dataChannel.getLoadedBuffer();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(UtilFunc.getStackTrace(e));
            ErrorReporter.getInstance().report(new EngineException(e));
            buf = new byte[0];
        }
        long httpLoadTime = p2pConfig.getHttpLoadTime();
        // The wait is kept 600 ms below the HTTP load time, so an httpLoadTime of 3000 gives 2400
        // ms.
        int timeRemaining = (int)httpLoadTime - 600;
        // Waits only while the channel is still downloading this same id, the partial bytes pass
        // the video length check, and the channel agrees that the remainder can arrive within
        // timeRemaining.
        if (isDownloading && UtilFunc.isVideoContentType(buf.length) && dataChannel.getBufSegId().equals(segId) && dataChannel.shouldWaitForRemain(timeRemaining)) {
            // 等待下载完
            // 多线程，正在等待
            Object waiterObj = getSegmentWaiter(segId);
            try {
                Logger.i("wait " + timeRemaining + "ms for peer load remain of " + segId);
                // Woken early by notifySegmentWaiters, which runs when a peer response or HTTP
                // load caches segId or when a peer announces it. A notify before this wait starts
                // is lost, and the timeout then ends the wait.
                synchronized (waiterObj) {
                    waiterObj.wait(timeRemaining);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Logger.e(UtilFunc.getStackTrace(e));
            }
            SegmentBase cached;
            // A cached copy with a non-null buffer is delivered directly. Otherwise the method
            // recurses with isDownloading false, which rules out this wait branch, so it waits at
            // most once.
            if (segmentManager != null && (cached = segmentManager.getSegment(segId)) != null && cached.getBuffer() != null) {
                // 从缓存中获取到数据
                GuardedObject.fireEvent(segId, cached);
                return;
            } else {
                handleLoadedBuffer(dataChannel, base, tsHeaders, hasData, false);
            }
        } else if (TrackerClient.isHttpRangeSupported() && dataChannel.getBufSegId() != null && dataChannel.getBufSegId().equals(segId) && hasData && UtilFunc.isVideoContentType(buf.length)) { // 已经从peer加载部分文件
            // Partial peer bytes for this same id are resumed with a range request. The choke
            // check runs only when the peer count reaches a third of maxPeerConns, using integer
            // division, so 10 connections need 3 peers.
            continueHttpDownload(buf, base, tsHeaders);
            if (peerManager.getPeerCount() >= p2pConfig.getMaxPeerConns() / 3)
                dataChannel.checkIfNeedChoke();
        } else {
            // 全部使用http加载
            Logger.w("load Segment " + segId + " FromPeerById failed, turn to http");
            loadFromHttp(base, tsHeaders);
            dataChannel.checkIfNeedChoke();
        }
    }

    // http相关
    private void loadFromHttp(final SegmentBase segment, Map<String, String> tsHeaders) {
        final String segId = segment.getSegId();
        markDownloading(segId, null);
        SegmentHttpLoader.loadSegment(segment, tsHeaders, new SegmentLoaderCallback() {
            @Override
            public void onFailure(final String segId, boolean hasData) {
                Logger.e("failed to request ts from %s", segment.getSegId());
                // 通知等待线程
                GuardedObject.fireEvent(segId, segment);
            }

            @Override
            public void onResponse(byte[] response, String contentType) {
                if (LoggerUtil.isDebug()) Logger.d("receive ts from http size %d segId %s", response.length, segment.getSegId());
                segment.setContentType(contentType);
                // Only video responses are cached and wake waiters. The event below fires for
                // every response. Non-video content and ids already in bitField stop before
                // onSegmentLoaded and the HTTP byte report.
                boolean isVideo = UtilFunc.isVideoContentType(contentType, response.length);
                if (isVideo) {
                    segment.setBuffer(response);
                    if (segmentManager != null && !segmentManager.hasSegment(segment.getSegId())) {
                        // segmentManager is checked again inside cacheLock because destroy can set
                        // it to null from another thread.
                        synchronized (cacheLock) {
                            if (segmentManager != null)
                                segmentManager.addSegment(segId, segment);
                        }
                    }
                    notifySegmentWaiters(segId);
                }

                // 通知阻塞的获取方
                GuardedObject.fireEvent(segId, segment);
                if (!isVideo) {
                    Logger.w("loaded segment contentType is " + contentType);
                    return;
                }

                if (bitField.contains(segment.getSegId())) {
                    return;
                }
                IdScheduler.super.onSegmentLoaded(segment.getSegId());
                reportHttpDownloaded(response.length);
            }
        });
    }

    /**
     * The peer bytes are reported first, and the caller's header map is then changed to request
     * only the rest. substring(6) drops the "bytes=" prefix. A header of "bytes=1000-4999" with
     * 1200 bytes loaded becomes "bytes=2200-4999". No header gives "bytes=1200-", and
     * "bytes=1000-" splits into one part and stays open-ended.
     */
    private void continueHttpDownload(final byte[] loaded, final SegmentBase segment, Map<String, String> tsHeaders) {
        reportP2pDownloaded(segment.getSegId(), loaded.length, 0);
        String range;
        if (tsHeaders.containsKey("Range")) {
            String tmp = tsHeaders.get("Range").substring(6);
            String[] rangeStrs = tmp.split("-");
            int start = Integer.parseInt(rangeStrs[0]);
            range = "bytes=" + (start + loaded.length) + "-";
            if (rangeStrs.length == 2) {
                int end = Integer.parseInt(rangeStrs[1]);
                range += end;
            }
        } else {
            range = "bytes=" + loaded.length + "-";
        }

        tsHeaders.put("Range", range);
        Logger.i("continue download from " + segment.getUrlString() + " range: " + range);
        SegmentHttpLoader.loadSegment(segment, tsHeaders, new SegmentLoaderCallback() {
            @Override
            public void onFailure(final String segId, boolean hasData) {
                Logger.e("failed to request ts from %s", segment.getSegId());
                // 通知等待线程
                GuardedObject.fireEvent(segId, segment);
            }

            @Override
            public void onResponse(byte[] response, String contentType) {
                if (LoggerUtil.isDebug()) Logger.d("receive ts from http size %d segId %s", response.length, segment.getSegId());
                segment.setContentType(contentType);
                // The response is appended to the peer bytes, and the video check and the cached
                // buffer both use the merged array. The HTTP report below counts only the response
                // bytes.
                byte[] merged = UtilFunc.mergeBytes(loaded, response);
                boolean isVideo = UtilFunc.isVideoContentType(contentType, merged.length);
                if (isVideo) {
                    segment.setBuffer(merged);
                    if (segmentManager != null && !segmentManager.hasSegment(segment.getSegId())) {
                        synchronized (cacheLock) {
                            if (segmentManager != null)
                                segmentManager.addSegment(segment.getSegId(), segment);
                        }
                    }
                    notifySegmentWaiters(segment.getSegId());

                }
                // 通知阻塞的获取方
                GuardedObject.fireEvent(segment.getSegId(), segment);
                // Unlike loadFromHttp, the held-id check comes before the content type check.
                // Either one ends the callback before onSegmentLoaded.
                if (bitField.contains(segment.getSegId())) {
                    return;
                }
                if(!isVideo) {
                    Logger.w("loaded segment contentType is " + contentType);
                    return;
                }
                IdScheduler.super.onSegmentLoaded(segment.getSegId());
                reportHttpDownloaded(response.length);
            }
        });
    }

    /**
     * Synchronized on the scheduler, so threads asking for the same id get one shared monitor
     * until notifySegmentWaiters removes it.
     */
    private synchronized Object getSegmentWaiter(String segId) {
        if (segmentWaiters.containsKey(segId)) {
            return segmentWaiters.get(segId);
        } else {
            Object waiterObj = new Object();
            segmentWaiters.put(segId, waiterObj);
            return waiterObj;
        }
    }

    /**
     * The entry is removed before notifyAll, so threads that begin waiting later get a fresh
     * monitor. Ids with no entry are ignored.
     */
    private synchronized void notifySegmentWaiters(String segId) {
        if (segmentWaiters.containsKey(segId)) {
            Object obj = segmentWaiters.get(segId);
            segmentWaiters.remove(segId);
            synchronized (obj) {
                obj.notifyAll();
            }
        }
    }

    // DataChannel 回调
    @Override
    protected void onDownloadTimeout(DataChannel dataChannel, long sn, String segId, String reason) {
        // 关闭超时的DataChannel
        if (dataChannel != null) {
            dataChannel.downloadTimeout();
            handlePeerTimeout(dataChannel.remotePeerId);
        }

        FixedThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (dataChannel.dataLock) {
                    dataChannel.dataLock.notifyAll();
                }
            }
        });
    }

    @Override
    public void onDataChannelHave(DataChannel dataChannel, long sn, String segId) {
        String remotePeerId = dataChannel.remotePeerId;
        if (LoggerUtil.isDebug()) Logger.d("dc %s have %s", remotePeerId, segId);
        dataChannel.bitFieldAdd(segId);
        addPeerSegment(segId);
        if (!bitField.contains(segId)) {
            notifySegmentWaiters(segId);
        }
    }

    @Override
    public void onDataChannelResponse(DataChannel dataChannel, long sn, String segId, byte[] buf, int speed) {
        reportP2pDownloaded(segId, buf.length, speed);

        if (segmentManager == null || segmentManager.hasSegment(segId)) {
            return;
        }

        SegmentBase base = SegmentBase.newSegment(sn, segId);
        base.setBuffer(buf);
        IdScheduler.super.onSegmentLoaded(base.getSegId());
        synchronized (cacheLock) {
            if (segmentManager != null) {
                if (LoggerUtil.isDebug()) Logger.d("segment manager add seg %s", segId);
                segmentManager.addSegment(segId, base);
            }
        }
        notifySegmentWaiters(segId);
        PeerRequestRegistry.removeRequest(segId);
    }

    @Override
    public void onDataChannelPiece(DataChannel dataChannel, PieceMessage pieceMessage) {
        if (LoggerUtil.isDebug()) Logger.d("receive piece " + pieceMessage.segId + " from " + dataChannel.remotePeerId);
        markDownloading(pieceMessage.segId, null);
    }

    @Override
    public void onDataChannelPieceAck(DataChannel dataChannel, String segId, long sn, long size, int uploadSpeed) {
        super.onDataChannelPieceAck(dataChannel, segId, sn, size, uploadSpeed);
    }

    @Override
    public void addPeer(final DataChannel<String> dataChannel, JSONArray bitfield) {
        super.addPeer(dataChannel, bitfield);
        for (int i = 0; i < bitfield.size(); i++) {
            String curSegId = bitfield.getString(i);
            addPeerSegment(curSegId);
            if (!bitField.contains(curSegId)) {
                notifySegmentWaiters(curSegId);
            }
        }
    }

    @Override
    public void breakOffPeer(DataChannel<String> dataChannel) {
        super.breakOffPeer(dataChannel);
        if (dataChannel != null) {
            try {
                for (String segId : dataChannel.getBitmap()) {
                    removePeerSegment(segId);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(UtilFunc.getStackTrace(e));
            }
        }
    }

    @Override
    public void onDataChannelPieceData(final DataChannel dataChannel, long sn, String segId, ByteBuffer data, int packetsReceived, boolean isLastPiece) {
        FixedThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (dataChannel.dataLock) {
                    dataChannel.dataLock.notifyAll();
                }
            }
        });
    }

    @Override
    public void onDataChannelLost(DataChannel dataChannel, long sn, String segId) {
        String remotePeerId = dataChannel.remotePeerId;
        if (LoggerUtil.isDebug()) Logger.d("dc %s lost %s", remotePeerId, segId);
        dataChannel.bitFieldRemove(segId);
        removePeerSegment(segId);
    }

    @Override
    public void onDataChannelPieceNotFound(final DataChannel dataChannel, String segId, long sn) {
        Logger.i("piece %s not found", segId);

        int requestCount = PeerRequestRegistry.getRequestCount(segId);
            if (requestCount == 1) {
                PeerRequestRegistry.removeRequest(segId);
                notifySegmentWaiters(segId);
            } else if (requestCount > 1){
                PeerRequestRegistry.removeRequestPeer(segId, dataChannel.remotePeerId);
            }
        dataChannel.bitFieldRemove(segId);
        removePeerSegment(segId);
        dataChannel.checkIfNeedChoke();
    }

    @Override
    public void onDataChannelDownloadError(DataChannel dataChannel, String segId, long sn) {
        Logger.w("datachannel download error " + segId + " from " + dataChannel.remotePeerId);
        int requestCount = PeerRequestRegistry.getRequestCount(segId);
        if (requestCount == 1) {
            PeerRequestRegistry.removeRequest(segId);
        } else if (requestCount > 1){
            PeerRequestRegistry.removeRequestPeer(segId, dataChannel.remotePeerId);
        }
    }

    @Override
    public void handshakePeer(DataChannel<String> dataChannel) {
        if (dataChannel != null) {
            dataChannel.sendMetaData(new HashSet<>(bitField), false, getPeersNum());
        }
    }

    @Override
    public void onDataChannelRequest(DataChannel dataChannel, String segId, long sn, boolean urgent) {
        if (LoggerUtil.isDebug()) Logger.d("onDataChannelRequest " + segId + " thread: " + Thread.currentThread().getName());
        if (segmentManager == null || segId == null ) return;

        DataChannel target = null;
        Object waiterObj = null;
        if (PeerRequestRegistry.hasRequest(segId)) {
            // 当前seg正在下载
            target = findDownloadingPeer(segId);
            if (target != null) {
                Logger.i("onDataChannelRequest found target isDownloading %s loading segId %s", target.isDownloading(), target.getPieceMsg().segId);
            }
        }
        if (segmentManager.hasSegment(segId)) {
            Logger.i("found seg %s from bufMgr", segId);
            SegmentBase base = segmentManager.getSegment(segId);
            // If hasSegment is true but getSegment returns null, the stored data is gone. The peer
            // is told not found and the cache entry is removed.
            if (base != null) {
                dataChannel.sendBuffer(base.getBuffer(), base.getSegId(), base.getSN());
            } else {
                // underlying file removed
                dataChannel.sendPieceNotFound(segId, sn);
                Logger.i("notify segment removed " + segId);
                if (segmentManager != null)
                    segmentManager.removeSegment(sn, segId);
            }
        } else if (target != null && target.isDownloading() && target.getPieceMsg().segId.equals(segId)) {
            Logger.i("target had " + target.getCurrentBufArrSize() + " packets, wait for remain from upstream " + target.remotePeerId);
            PieceMessage pieceMsg = target.getPieceMsg();
            // The relay first sends the piece header copied from the upstream download, then the
            // packets already buffered. If the header cannot be sent, nothing else is sent.
            if (!dataChannel.sendMsgPiece(pieceMsg.sn, pieceMsg.segId, pieceMsg.size, pieceMsg.packetCount)) {
                Logger.e("sendPartialBuffer failed");
                return;
            }
            int packetsSent = dataChannel.sendPartialBuffer(target.getBufArr());
            // Each round waits up to 500 ms for a packet or timeout signal on the upstream
            // dataLock. It then forwards packets starting at packetsSent, so with 20 packets and 8
            // already sent it resumes at index 8.
            while (packetsSent < pieceMsg.packetCount) {
                synchronized (target.dataLock) {
                    try {
                        target.dataLock.wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Logger.e(UtilFunc.getStackTrace(e));
                    }
                    // The relay aborts if upstream stopped short of the full packet count or
                    // switched to another id.
                    if (!target.isDownloading() && target.getCurrentBufArrSize() < pieceMsg.packetCount) {
                        dataChannel.sendMsgPieceAbort("aborted by upstream peer");
                        break;
                    }
                    if (target.getPieceMsg().segId.equals(segId)) {
                        packetsSent += dataChannel.sendPartialBuffer(target.getBufArrFromIndex(packetsSent));
                    } else {
                        Logger.e("upstream mismatch!");
                        dataChannel.sendMsgPieceAbort("aborted by upstream mismatch");
                        break;
                    }
                }
            }
            // completeUpload runs after every exit from the loop, aborted or finished.
            dataChannel.completeUpload();
            Logger.i("sendPartialBuffer finished total " + pieceMsg.packetCount);
        } else {

            waiterObj = getSegmentWaiter(segId);
            try {
                // 多线程，正在等待
                Logger.i("peer request " + segId + " wait for seg 3s");
                synchronized (waiterObj) {
                    // Up to 3 s for the segment to land, or a have/announce or not-found event,
                    // to wake this waiter.
                    // Afterwards it replies from cache or sends not found.
                    waiterObj.wait(3000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Logger.e(UtilFunc.getStackTrace(e));
            }
            Logger.i("peer request notify _segId " + segId + " to " + dataChannel.remotePeerId);
            // If destroy nulled the cache during the wait, the peer is told not found.
            if (segmentManager != null) {
                SegmentBase base = segmentManager.getSegment(segId);
                if (base != null) {
                    dataChannel.sendBuffer(base.getBuffer(), base.getSegId(), base.getSN());
                } else {
                    Logger.w("cannot find seg " + segId);
                    dataChannel.sendPieceNotFound(segId, sn);
                }
            } else {
                dataChannel.sendPieceNotFound(segId, sn);
            }
        }
    }
}
