/*
 * Runs one link to a remote peer, trading numbered media pieces as JSON control events plus binary
 * chunks over a PeerTransport. The transport calls back into the SimpleChannelListener methods.
 * Connection events go to a DataChannelListener and piece traffic goes to a
 * DataChannelMsgListener. To download, loadBufferFromPeer arms a timeout and sends REQUEST; the
 * peer answers with a PIECE header giving size and chunk count, then that many binary messages,
 * which are assembled, size-checked, handed to the LoaderCallback and answered with PIECE_ACK. To
 * upload, sendBuffer splits data into 65536-byte chunks, and later REQUESTs are queued until that
 * ACK arrives; a 30 s main-looper task fails a channel that never opens.
 */
package com.galvilor.core.p2p;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.utils.FixedThreadPool;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataChannel implements SimpleChannelListener, Comparable<DataChannel>{
    public static final String DC_VERSION = "v3";
    public String channelId;
    public String platform;
    public boolean isInitiator;
    private PeerTransport transport;
    private Timer timer;
    private Runnable connectionTimeoutTask;
    private TimerTask segmentTimeoutTask;
    public String remotePeerId;
    private volatile DataChannelListener listener;
    volatile DataChannelMsgListener msgListener;
    private String criticalSegId;
    private volatile LoaderCallback loaderCallback;
    private volatile boolean uploading, downloading;
    private volatile boolean choked;
    /**
     * Sequence numbers the remote peer reports holding, loaded from its METADATA by initBitField
     * and updated by the bitField methods; pollValidSN checks it to skip queued requests for
     * pieces the peer already has.
     */
    private Set<Long> bitmap;
    /**
     * Counts checkIfNeedClose calls; handleBinaryData resets it to 0 whenever a piece for the
     * critical segment is delivered.
     */
    private int closeCounter = 0;
    private int packetSize;
    public volatile boolean connected;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String localChannel;
    /**
     * Incoming REQUEST sns held while an upload is in flight. Urgent ones go to the tail and
     * pollLast takes from the tail, so urgent requests are served first, newest first.
     */
    private LinkedList<Long> requestQueue;
    /**
     * Chunks of the piece now arriving; each PIECE header replaces the list, so chunks are always
     * credited to the latest header.
     */
    private List<ByteBuffer> binaryBuffers;
    private String currentSegId;
    private long currentSN;
    private int currentLevel;
    /**
     * Byte size announced by the last PIECE header; handleBinaryData fails the piece unless the
     * chunks add up to exactly this.
     */
    private int expectedSize;
    /**
     * Chunk count from the last PIECE header, decremented per binary message; the piece is
     * processed when it reaches 0.
     */
    private int pendingAttachments;
    private final boolean limitBitmap;
    /**
     * Updated from HAVE messages only when limitBitmap is set; otherwise stays 0.
     */
    private long liveEdgeSN = 0;
    /**
     * Set when a REQUEST is sent and used as the start time for the download-rate sample.
     */
    private long requestSentTs;
    /**
     * Running mean rate in bytes per millisecond over weightSamples completed downloads; stays 0
     * until the first piece finishes, which compareTo treats specially.
     */
    private int weight = 0;
    private int weightSamples = 0;
    /**
     * Refreshed whenever a REQUEST is sent or received.
     */
    public long dataExchangeTs = System.currentTimeMillis();

    public DataChannel(String localPeerId, String remotePeerId, boolean isInit, P2pConfig config, DataChannelListener listener, boolean limitBitmap, String localChannel) {
        this.remotePeerId = remotePeerId;
        this.isInitiator = isInit;
        this.listener = listener;
        // The initiator's id always comes first, so both ends derive the same id: local A
        // initiating to B gives "A-B", and B, not initiating, with remote A also gives "A-B".
        channelId = this.isInitiator ? String.format("%s-%s", localPeerId, remotePeerId) : String.format("%s-%s", remotePeerId, localPeerId);
        platform = "unknown";
        this.bitmap = new HashSet<>();
        requestQueue = new LinkedList<>();
        binaryBuffers = new CopyOnWriteArrayList<>();
        this.packetSize = 65536;
        this.limitBitmap = limitBitmap;
        this.localChannel = localChannel;
        transport = new PeerTransport(channelId, isInit, config, this);
        timer = new Timer();
        connectionTimeoutTask = new Runnable() {
            @Override
            public void run() {
                handleConnectionTimeout();
            }
        };
        // If simpleChannelDidOpen, close or dispose does not remove this task within 30 s, the
        // listener gets onDataChannelFail.
        mainHandler.postDelayed(connectionTimeoutTask, 30 * 1000);
        Logger.d("create timer for "+ channelId);
    }

    public Set<Long> getBitmap() {
        return bitmap;
    }

    public boolean isUploading() {
        return uploading;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public boolean isChoked() {
        return choked;
    }

    public void shareOnly() {
        choked = true;
    }

    public long getCurrentBufSN() {
        return currentSN;
    }

    public int getCurrentBufArrSize() {
        return binaryBuffers.size();
    }

    public long getLiveEdgeSN() {
        return liveEdgeSN;
    }

    public int getWeight() {
        return weight;
    }

    /**
     * Joins the received chunks into one array. The allocation assumes no chunk is larger than
     * packetSize. Locked so it cannot overlap the list swap made on a PIECE header.
     */
    public synchronized byte[] getLoadedBuffer() {
        int count = binaryBuffers.size();
        if (count == 0) {
            return new byte[0];
        }
        ByteBuffer buffer = ByteBuffer.allocate(packetSize*count);
        for (int i = 0; i < count; i++) {
            buffer.put(binaryBuffers.get(i).array());
        }
        buffer.flip();
        // After flip the limit equals the bytes written, so two 65536-byte chunks yield a
        // 131072-byte array.
        return Arrays.copyOf(buffer.array(), buffer.limit());
    }

    public void setMsgListener(DataChannelMsgListener msgListener) {
        this.msgListener = msgListener;
    }

    public void unregisterMsgListener() {
        msgListener = null;
    }

    public void unregisterListener() {
        listener = null;
    }

    private void handleConnectionTimeout() {
        Logger.w("dc %s connection timeout", channelId);
        if (listener != null) {
            listener.onDataChannelFail(remotePeerId);
        }
    }

    /**
     * Reports the pending download as failed with true as the second argument and clears the
     * callback. The null check is repeated inside the lock, so of two threads racing here, the one
     * that enters second sees null and does not report again.
     */
    private void handleDownloadTimeout() {
        Logger.w("datachannel timeout while downloading seg %s from %s", criticalSegId, remotePeerId);
        if (loaderCallback != null) {
            synchronized (loaderCallback) {
                if (loaderCallback != null) {
                    loaderCallback.onFailure(criticalSegId, true);
                    loaderCallback = null;
                }
            }
        }
    }

    /**
     * Returns false without sending when there is no transport or it is not connected, so callers
     * can rely on the result only for delivery to the transport.
     */
    private boolean sendJson(JSONObject jsonObject) {
        if (transport != null && transport.isConnected()) {
            boolean isSendSuccess = transport.sendJSON(jsonObject);
            if (!isSendSuccess) {
                Logger.w("datachannel send json error!");
            }
            return isSendSuccess;
        }
        return false;
    }

    @Override
    public void onSignal(JSONObject signal) {
        if (listener != null) listener.onDataChannelSignal(remotePeerId, signal);
    }

    @Override
    public void simpleChannelDidOpen(String channelId) {
        Logger.d("simplechannel opened "+channelId);
        mainHandler.removeCallbacks(connectionTimeoutTask);
        // The connected flag makes onDataChannelOpen fire once per channel even if the transport
        // reports opening again; with no listener, connected stays false.
        if (!connected && listener != null) {
            listener.onDataChannelOpen(remotePeerId);
            connected = true;
        }
    }

    @Override
    public void simpleChannelDidClose(String channelId) {
        Logger.d("simplechannel closed "+channelId);
        if (listener != null) {
            listener.onDataChannelClose(remotePeerId);
        }
    }

    @Override
    public void simpleChannelDidFail(String channelId) {
        Logger.d("simplechannel failed "+channelId);
        if (listener != null) {
            listener.onDataChannelFail(remotePeerId);
        }
    }

    @Override
    public void didReceiveBinaryMessage(ByteBuffer byteBuffer) {
        binaryBuffers.add(byteBuffer);
        // Only the last chunk of a piece triggers rate sampling, assembly and the PIECE_ACK.
        if (--pendingAttachments == 0) {
            long duration = System.currentTimeMillis() - requestSentTs;
            // Bytes per millisecond, with duration floored at 1 ms to avoid division by zero;
            // 1,000,000 bytes in 500 ms gives 2000.
            int updatedWeight = expectedSize / (int) Math.max(duration, 1);
            // Integer running mean: weight 1000 over 1 sample plus a new 2000 gives
            // (1000*1+2000)/2 = 1500.
            weight = (weight*weightSamples+updatedWeight)/(weightSamples+1);
            weightSamples ++;
            handleBinaryData();
            // 返回确认信息
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("event", "PIECE_ACK");
            jsonObject.put("sn", currentSN);
            jsonObject.put("seg_id", currentSegId);
            jsonObject.put("size", expectedSize);
            // Echoes the header's sn, seg_id and size so the uploader can release its queue and
            // report the transfer.
            sendJson(jsonObject);
        }
    }

    @Override
    public void didReceiveJSONMessage(JSONObject jsonObject) {
        String event = jsonObject.getString("event");
        // The peer's handshake. A missing or different channel ends the link, so only peers on the
        // same localChannel exchange data.
        if (event.equals("METADATA")) {
            String channel = jsonObject.getString("channel");
            if (channel == null) {
                Logger.e("peer channel "+channel+" is null");
                close();
                return;
            }
            if (!channel.equals(localChannel)) {
                Logger.e("peer channel "+channel+" not matched!");
                close();
                return;
            }
            String platformStr = jsonObject.getString("platform");
            if (platformStr != null) {
                // Unrecognised or missing values leave platform as "unknown".
                switch (platformStr) {
                    case "ANDROID":
                        platform = "ANDROID";
                        break;
                    case "IOS":
                        platform = "IOS";
                        break;
                    case "WEB":
                        platform = "WEB";
                        break;
                    default:
                        break;
                }
            }
            String version = jsonObject.getString("version");
            Logger.i(remotePeerId+" platform "+platform+" version "+version);
            JSONArray bitField = jsonObject.getJSONArray("field");
            if (listener != null) listener.onDataChannelMetaData(remotePeerId, bitField);
        } else if (event.equals("REQUEST")) {
            boolean urgent = jsonObject.getBooleanValue("urgent");
            String segmentId = jsonObject.getString("seg_id");
            long sn = jsonObject.getLongValue("sn");
            // While an upload is in flight, new requests wait in requestQueue and are drained one
            // per PIECE_ACK; otherwise each one goes straight to a SegmentRequestTask on the
            // shared pool.
            if (uploading) {
                Logger.d("rcvdReqQueue push %d", sn);
                if (urgent) {
                    requestQueue.addLast(sn);
                } else {
                    requestQueue.addFirst(sn);
                }
            } else {
                FixedThreadPool.getInstance().execute(new SegmentRequestTask(this, segmentId, sn, urgent));
            }
            dataExchangeTs = System.currentTimeMillis();
        } else if (event.equals("PIECE_NOT_FOUND")) {
            Logger.d("Receive DC_PIECE_NOT_FOUND");
            String segmentId = jsonObject.getString("seg_id");
            long sn = jsonObject.getLongValue("sn");
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) msgListener.onDataChannelPieceNotFound(remotePeerId, segmentId, sn);
                }
            }
            // The loader is failed only when the missing piece is the one it waits for;
            // downloading is cleared either way so isAvailable can return true again.
            if (loaderCallback != null && segmentId != null && segmentId.equals(criticalSegId)) {
                loaderCallback.onFailure(segmentId, false);
                loaderCallback = null;
            }
            synchronized (this) {
                downloading = false;
            }
        } else if (event.equals("PIECE")) {
            String segmentId = jsonObject.getString("seg_id");
            long sn = jsonObject.getLongValue("sn");
            int level = jsonObject.getIntValue("level");
            int size = jsonObject.getIntValue("size");
            // A new header starts a fresh piece: the chunk count, buffer list and current
            // identifiers are replaced before any binary message for it arrives.
            pendingAttachments = jsonObject.getIntValue("attachments");
            synchronized (this) {
                binaryBuffers = new CopyOnWriteArrayList<>();
            }
            currentSegId = segmentId;
            currentLevel = level;
            currentSN = sn;
            expectedSize = size;
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) msgListener.onDataChannelPiece(remotePeerId, segmentId, sn);
                }
            }
        } else if (event.equals("PIECE_ACK")) {
            Logger.d("Receive DC_PIECE_ACK");
            // The ACK ends the current upload; the next queued sn the peer still lacks, if any, is
            // served by a PeerRequestTask. pollValidSN returns 0 for an empty queue, hence the sn
            // > 0 check.
            uploading = false;
            long sn = pollValidSN();
            if (sn > 0) {
                FixedThreadPool.getInstance().execute(new PeerRequestTask(this, sn));
            }
            String segmentId = jsonObject.getString("seg_id");
            long updatedSn = jsonObject.getLongValue("sn");
            long size = jsonObject.getLongValue("size");
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) msgListener.onDataChannelPieceAck(remotePeerId, segmentId, updatedSn, size);
                }
            }
        } else if (event.equals("HAVE")) {
            long sn = jsonObject.getLongValue("sn");
            if (limitBitmap) {
                liveEdgeSN = sn;
            }
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) msgListener.onDataChannelHaveSN(remotePeerId, sn);
                }
            }
        } else if (event.equals("LOST")) {
            long sn = jsonObject.getLongValue("sn");
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) msgListener.onDataChannelLostSN(remotePeerId, sn);
                }
            }
        } else if (event.equals("CLOSE")) {
            Logger.d("Receive DC_CLOSE");
            // A peer's CLOSE is forwarded only while the transport is connected, so a dead link
            // does not report closing again.
            if (transport.isConnected()) {
                if (listener != null) listener.onDataChannelClose(remotePeerId);
            }
        } else if (event.equals("CHOKE")) {
            Logger.i("choke peer "+remotePeerId);
            // A choked channel reports false from isAvailable until UNCHOKE arrives.
            choked = true;
        } else if (event.equals("UNCHOKE")) {
            Logger.i("unchoke peer "+remotePeerId);
            choked = false;
        } else {
            Logger.w("unknown dc event");
            Logger.d(jsonObject);
        }
    }

    /**
     * Starts a timed download of one piece; the callback and segment id stay armed until a
     * response, failure, timeout or close clears them. timeout is in milliseconds, as
     * Timer.schedule takes.
     */
    public void loadBufferFromPeer(String segId, long sn, LoaderCallback loaderCallback, long timeout) {
        this.loaderCallback = loaderCallback;
        this.criticalSegId = segId;
        segmentTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                handleDownloadTimeout();
            }
        };
        timer.schedule(segmentTimeoutTask, timeout);
        // the request goes out once its timeout is set, so a quick answer finds it
        sendRequest(segId, sn, true);
    }

    /**
     * True only when the link is open, no request is outstanding and the peer has not choked it.
     */
    public synchronized boolean isAvailable() {
        return connected && !downloading && !choked;
    }

    /**
     * Pops requests from the queue tail, answering PIECE_NOT_FOUND without a seg_id for each sn
     * the peer already holds and recursing, until it finds one to serve or the queue is empty
     * (returns 0).
     */
    private long pollValidSN() {
        if (requestQueue.isEmpty()) {
            return 0;
        }
        Long sn = requestQueue.pollLast();
        if (sn == null) {
            return 0;
        }
        if (bitFieldHasSN(sn)) {
            Logger.i("peer already has %d, notify peer", sn);
            sendPieceNotFound(null, sn);
            return pollValidSN();
        } else {
            return sn;
        }
    }

    /**
     * Assembles the chunks of the current piece and either delivers it or fails it. Every exit
     * leaves downloading false.
     */
    private void handleBinaryData() {
        Logger.d("handleBinaryData "+currentSegId);
        long receivedSize = 0;
        for (ByteBuffer data : binaryBuffers) {
            receivedSize += data.remaining();
        }
        // A negative announced size fails the piece before the buffer is allocated.
        if (expectedSize < 0) {
            Logger.e("invalid expectedSize %d", expectedSize);
            if (segmentTimeoutTask != null) segmentTimeoutTask.cancel();
            if (this.loaderCallback != null) {
                this.loaderCallback.onFailure(currentSegId, false);
            }
            synchronized (this) {
                downloading = false;
            }
            return;
        }
        // Capacity is the smaller of announced and received bytes, so a peer sending more than it
        // announced cannot grow the buffer; the loop below fails on the first chunk that does not
        // fit.
        ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(expectedSize, receivedSize));
        int totalSize = 0;
        for (ByteBuffer data : binaryBuffers) {
            if (buffer.remaining() < data.remaining()) {
                Logger.e("buffer.remaining() < data.remaining()");
                if (segmentTimeoutTask != null) segmentTimeoutTask.cancel();
                if (this.loaderCallback != null) {
                    this.loaderCallback.onFailure(currentSegId, false);
                }
                synchronized (this) {
                    downloading = false;
                }
                return;
            }
            totalSize += data.remaining();
            buffer.put(data);
        }
        buffer.flip();
        byte[] respByte = buffer.array();
        // Delivery needs the assembled length to equal the announced size and to pass
        // UtilFunc.isVideoContentType; anything else takes the failure branch below.
        if (totalSize == expectedSize && UtilFunc.isVideoContentType(totalSize)) {
            if (msgListener != null) {
                synchronized (msgListener) {
                    // Every complete piece goes to the message listener, even one that is not the
                    // segment the loader asked for.
                    if (msgListener != null) msgListener.onDataChannelResponse(remotePeerId, currentLevel, currentSN, currentSegId, buffer.array());
                }
            }
            if (this.loaderCallback != null) {
                if (segmentTimeoutTask != null) segmentTimeoutTask.cancel();
                try {
                    // A piece for some other segment fails the loader rather than handing it the
                    // wrong data.
                    if (currentSegId.equals(criticalSegId)) {
                        if (this.loaderCallback != null)
                            this.loaderCallback.onResponse(respByte, Segment.getDefaultContentType());
                        closeCounter = 0;
                    } else {
                        Logger.w("handleBinaryData bufSegId "+currentSegId+" not equal to criticalSegId "+criticalSegId);
                        if (this.loaderCallback != null) {
                            this.loaderCallback.onFailure(currentSegId, false);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (this.loaderCallback != null) {
                        this.loaderCallback.onFailure(currentSegId, true);
                    }
                } finally {
                    // Whatever the outcome, the loader is cleared so it is answered at most once.
                    loaderCallback = null;
                }
            }
        } else {
            // Logs which check failed, then fails the loader and reports a download error to the
            // message listener.
            if (!UtilFunc.isVideoContentType(totalSize)) {
                Logger.w("bufSegId "+currentSegId+" length is " + totalSize);
            } else {
                Logger.e(currentSegId+" expectedSize %d not equal to totalSize %d!", expectedSize, totalSize);
            }
            if (this.loaderCallback != null) {
                if (segmentTimeoutTask != null) segmentTimeoutTask.cancel();
                this.loaderCallback.onFailure(currentSegId, false);
                loaderCallback = null;
            }
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) msgListener.onDataChannelDownloadError(remotePeerId, currentSegId, currentSN);
                }
            }
        }
        synchronized (this) {
            downloading = false;
        }
    }

    /**
     * A connected transport is closed and a never-connected one destroyed; connected is cleared
     * only when there is a transport.
     */
    public void close() {
        mainHandler.removeCallbacks(connectionTimeoutTask);
        // The timer's thread ends with the channel; a download still waiting on it fails now
        // instead of at its dropped timeout.
        timer.cancel();
        if (loaderCallback != null) handleDownloadTimeout();
        if (transport != null) {
            if (transport.isConnected()) {
                transport.close();
            } else {
                transport.destroy();
            }
            connected = false;
        }
    }

    /**
     * Tears down unconditionally: the transport is destroyed even if connected, and connected is
     * cleared even without a transport.
     */
    public void dispose() {
        mainHandler.removeCallbacks(connectionTimeoutTask);
        timer.cancel();
        if (loaderCallback != null) handleDownloadTimeout();
        connected = false;
        if (transport != null) {
            transport.destroy();
        }
    }

    public void receiveSignal(JSONObject signal) {
        transport.receiveSignal(signal);
    }

    /**
     * Replaces the peer's held-sn set with the METADATA field array; an empty array leaves it
     * empty.
     */
    public void initBitField(JSONArray fieldArray) {
        bitmap.clear();
        for (int i=0; i<fieldArray.size(); i++) {
            bitmap.add(fieldArray.getLong(i));
        }
    }

    /**
     * With limitBitmap the set is a sliding window: adding 100 drops 60, and adding 40 or less
     * drops nothing because the computed sn is not positive.
     */
    public void bitFieldAddSN(Long sn) {
        if (sn != null) {
            bitmap.add(sn);
            if (limitBitmap) {
                Long snToRemove = sn - 40;
                if (snToRemove > 0) {
                    bitmap.remove(snToRemove);
                    Logger.d("datachannel bitmap remove "+snToRemove);
                }
            }
        }
    }

    public void bitFieldRemoveSN(Long sn) {
        if (sn != null) {
            bitmap.remove(sn);
        }
    }

    public boolean bitFieldHasSN(Long sn) {
        return bitmap.contains(sn);
    }

    /**
     * Handshake sent to the peer: the locally held sns, this platform, and localChannel, which the
     * peer must match or it closes the link.
     */
    public void sendMetaData(HashSet<Long> serialNums) {
        List<Object> snList = new ArrayList<>(serialNums);
        JSONArray jsonArray = new JSONArray(snList);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "METADATA");
        jsonObject.put("field", jsonArray);
        jsonObject.put("platform", "ANDROID");
        jsonObject.put("channel", localChannel);
        jsonObject.put("version", "2.0.1");
        sendJson(jsonObject);
    }

    public void sendMsgHave(long sn) {
        Logger.d("sendMsgHave "+sn+" to "+remotePeerId);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "HAVE");
        jsonObject.put("sn", sn);
        sendJson(jsonObject);
    }

    public void sendMsgLost(long sn) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "LOST");
        jsonObject.put("sn", sn);
        sendJson(jsonObject);
    }

    public void sendMsgClose() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "CLOSE");
        sendJson(jsonObject);
    }

    public void sendMsgChoke() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "CHOKE");
        sendJson(jsonObject);
    }

    public void sendMsgUnchoke() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "UNCHOKE");
        sendJson(jsonObject);
    }

    /**
     * segId may be null, as when pollValidSN skips an sn; the seg_id key is then left out.
     */
    public void sendPieceNotFound(String segId, long sn) {
        Logger.d("sendPieceNotFound "+sn+" to "+remotePeerId);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "PIECE_NOT_FOUND");
        jsonObject.put("sn", sn);
        if (segId != null) {
            jsonObject.put("seg_id", segId);
        }
        sendJson(jsonObject);
    }

    /**
     * Marks the channel as uploading, then sends a PIECE header followed by the data as binary
     * chunks. uploading stays true until the peer's PIECE_ACK.
     */
    public void sendBuffer(byte[] data, String segId, int level, long sn) {
        uploading = true;
        int totalSize = data.length;
        // Ceiling division: 150000 bytes gives 2 full chunks plus 18928 bytes, so 3 attachments.
        int nSendCount = totalSize % packetSize == 0 ? totalSize / packetSize : totalSize / packetSize + 1;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "PIECE");
        jsonObject.put("attachments", nSendCount);
        jsonObject.put("seg_id", segId);
        jsonObject.put("sn", sn);
        jsonObject.put("level", level);
        jsonObject.put("size", totalSize);
        Logger.d("send buffer to "+remotePeerId+jsonObject+" packetSize"+packetSize);
        boolean isSendSuccess = sendJson(jsonObject);
        // If the header cannot be sent, no chunks follow; uploading then stays true until a
        // PIECE_ACK arrives.
        if (isSendSuccess) {
            ByteBuffer buf = ByteBuffer.wrap(data);
            ArrayList<ByteBuffer> packets = new ArrayList<>(nSendCount);
            int n = buf.limit() / packetSize;
            int r = buf.limit() % packetSize;
            int offset=0;
            int i;
            for (i = 0; i < n; i++) { /* partitions buf */
                // Chunks are views over the caller's array with no copying, so data must not
                // change until sending finishes.
                packets.add(ByteBuffer.wrap(buf.array(), offset, packetSize));
                offset += packetSize;
            }
            if (r>0) packets.add(ByteBuffer.wrap(buf.array(), offset, r));
            for (i=0; i<packets.size(); i++) {
                ByteBuffer packet = packets.get(i);
                // Chunks are skipped if the transport disconnects mid-send, leaving the receiver
                // short of its announced count.
                if (transport != null && transport.isConnected()) {
                    boolean isSent = transport.sendBinary(packet);
                    if (!isSent) {
                        Logger.w("datachannel send buffer error!");
                    }
                }
            }
        }
    }

    /**
     * Same as sendRequest but without seg_id; downloading is set before sending so isAvailable
     * turns false even if the send fails.
     */
    public void sendRequestSegmentMsg(long sn, boolean isImmediate) {
        synchronized (this) {
            downloading = true;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "REQUEST");
        jsonObject.put("sn", sn);
        jsonObject.put("urgent", isImmediate);
        sendJson(jsonObject);
        requestSentTs = System.currentTimeMillis();
        dataExchangeTs = requestSentTs;
    }

    /**
     * Used by loadBufferFromPeer; the start time it records is the base for the weight sample
     * taken when the last chunk arrives.
     */
    private void sendRequest(String segmentId, long sn, boolean isImmediate) {
        synchronized (this) {
            downloading = true;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", "REQUEST");
        jsonObject.put("sn", sn);
        jsonObject.put("seg_id", segmentId);
        jsonObject.put("urgent", isImmediate);
        sendJson(jsonObject);
        requestSentTs = System.currentTimeMillis();
        dataExchangeTs = requestSentTs;
    }

    /**
     * Sends CLOSE only on the tenth call after a reset; further calls send nothing more until a
     * delivered critical piece resets the counter.
     */
    public void checkIfNeedClose() {
        closeCounter ++ ;
        if (closeCounter == 10) {
            Logger.w("Close peer "+ remotePeerId);
            sendMsgClose();
        }
    }

    /**
     * Orders channels with weight 0 first, then by descending weight: weights 5 and 8 compare as
     * 8-5 = 3, so the weight-5 channel sorts after the weight-8 one.
     */
    @Override
    public int compareTo(@NonNull DataChannel o) {
        if (o.getWeight() == 0) return weight == 0 ? 0 : 1;
        if (weight == 0) return -1;
        return o.getWeight()-weight;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("peerId "+remotePeerId)
            .append(" weight "+weight)
            .append(" platform "+platform).append(",\n");
        return builder.toString();
    }
}
