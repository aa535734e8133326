/*
 * Runs one peer-to-peer link with a remote peer on top of a SimpleChannel, trading media segments
 * through JSON control events and binary packets. A download starts in loadSegmentFromPeer, which
 * arms a timeout and sends REQUEST. The peer answers with a PIECE header giving the packet count
 * and byte size, the packets arrive through didReceiveBinaryMessage, and assembleSegment joins
 * them, reports the result and triggers a PIECE_ACK back. Uploads run the other way: sendSegment
 * marks the link busy, requests that arrive meanwhile wait in requestQueue, and each incoming
 * PIECE_ACK frees the link and hands the next queued sn to the listener. Timer threads and channel
 * callbacks share the download state, segment callback and listener fields.
 */
package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.segment.SegmentLoaderCallback;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Link-level changes (open, close, fail, signal, bit field) go to the state listener given at
 * construction, and segment-level events go to the message listener set later through
 * setMsgListener.
 */
public class DataChannel implements ChannelListener {

    /**
     * Public protocol tag for this link format; it is not read anywhere in this class.
     */
    public final static String DC_VERSION = "v2";

    /**
     * Created in the constructor with this object as its listener, so every open, close, fail and
     * incoming message arrives through the callback methods below.
     */
    private SimpleChannel simpleChannel;
    private DataChannelStateListener callback;
    /**
     * Volatile because channel and timer threads read it; each use null-checks it, locks on it,
     * then checks it again before calling.
     */
    private volatile DataChannelMsgListener msgListener;
    /**
     * Built as "initiatorId-responderId" on both ends, so the two peers derive the same id
     * whichever side builds it.
     */
    public String channelId;
    public String remotePeerId;

    private P2pConfig p2pConfig;

    public boolean isInitiator;                    // DC是主动方还是被动方
    public boolean connected;
    private boolean uploading;                  // 是否正在上传segment
    private boolean downloading;                // 是否正在下载segment
    private boolean choked;                     // 连接是否被阻塞，备用

    /**
     * Holds sns the remote peer asked for while an upload was in progress; pollRequestSN takes
     * from the tail, so urgent requests (added last) are served first and non-urgent ones last.
     */
    private LinkedList<Long> requestQueue;              // rcvd req queue
    /**
     * Armed per download by loadSegmentFromPeer, and cancelled when the segment is assembled, not
     * found, or the link is closed.
     */
    private Timer downloadTimer;
    /**
     * Fires 20 seconds after construction unless simpleChannelDidOpen or close cancels it first.
     */
    private Timer connectTimer;

    private String segId;                                   // 用于保存接收到的某条segment的segId
    private long sn;                                        // 用于保存接收到的某条segment的sn
    private int totalSize;                                  // 用于保存接收到的某条segment的总字节数
    /**
     * Set from the PIECE header's attachments count and decremented per binary packet; at 0,
     * binary messages are dropped as unexpected.
     */
    private int remainingPackets;                           // 标识接收到segment但还未读取的剩余包数
    private List<ByteBuffer> pieceBuffers;                  // 用于缓存接收到的所有segment包

    /**
     * Sns the remote peer is known to hold, filled from its BITFIELD message and kept current
     * through the add and remove methods.
     */
    private Set<Long> bitField;                             // bitfield
    private boolean trimBitField;       // 是否裁剪bitfield大小

    /**
     * Volatile and shared with the timer thread; it is set to null once the outcome is reported,
     * so each request gets one onResponse or onFailure call.
     */
    private volatile SegmentLoaderCallback segmentCallback;

    /**
     * The event names and keys below are the wire vocabulary, so both peers must use the same
     * strings.
     */
    private static String EVENT_REQUEST = "REQUEST";
    private static String EVENT_PIECE_NOT_FOUND = "PIECE_NOT_FOUND";
    private static String EVENT_PIECE = "PIECE";
    private static String EVENT_PIECE_ACK = "PIECE_ACK";
    private static String EVENT_BITFIELD = "BITFIELD";
    private static String EVENT_CHOKE = "CHOKE";     // 备用
    private static String EVENT_UNCHOKE = "UNCHOKE"; // 备用
    private static String EVENT_HAVE = "HAVE";
    private static String EVENT_LOST = "LOST";
    private static String EVENT_CLOSE = "CLOSE";

    private static String KEY_EVENT = "event";
    private static String KEY_SEG_ID = "seg_id";
    private static String KEY_SN = "sn";
    private static String KEY_LEVEL = "level";
    private static String KEY_ATTACHMENTS = "attachments";
    private static String KEY_URGENT = "urgent";
    private static String KEY_FIELD = "field";
    private static String KEY_SIZE = "size";

    public DataChannel(String selfPeerId, String remotePeerId, boolean isInitiator,
                       P2pConfig p2pConfig, DataChannelStateListener callback, boolean trimBitField) {
        this.p2pConfig = p2pConfig;
        this.remotePeerId = remotePeerId;
        this.isInitiator = isInitiator;
        this.callback = callback;

        // The initiator puts its own id first and the responder puts the remote id first, which
        // gives both ends the same channelId.
        if (isInitiator) {
            channelId = String.format("%s-%s", selfPeerId, remotePeerId);
        } else {
            channelId = String.format("%s-%s", remotePeerId, selfPeerId);
        }

        this.bitField = new HashSet<>();
        this.requestQueue = new LinkedList<>();
        this.pieceBuffers = new ArrayList<>();

        this.trimBitField = trimBitField;

        // Created before connectTimer so a channel that opens quickly can cancel a timer that
        // already exists.
        simpleChannel = new SimpleChannel(channelId, isInitiator, p2pConfig, this);

        // 创建连接超时timer
        connectTimer = new Timer();
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onConnectTimeout();
            }
        }, 20000);
    }

    /**
     * Runs on the download Timer's thread once the timeout passes without a PIECE or
     * PIECE_NOT_FOUND finishing the request.
     */
    private void onDownloadTimeout() {
        downloadTimer = null;
        if (segmentCallback != null) {
            // The second null check inside the lock makes sure a failure is reported at most once,
            // even if another thread cleared the callback after the first check.
            synchronized (segmentCallback) {
                if (segmentCallback != null) {
                    segmentCallback.onFailure(segId);
                    segmentCallback = null;
                }
            }
            Logger.w("datachannel timeout while downloading from %s", remotePeerId);
        }
        // Cleared even when no callback was waiting, so isAvailable reports the link as free
        // again.
        downloading = false;
    }

    /**
     * Reports the link as failed to the state listener; it does not close the channel itself.
     */
    private void onConnectTimeout() {
        Logger.w("dc %s connection timeout", channelId);
        // 更新tracker连接状态
        if (callback != null) {
            callback.onDataChannelFail(remotePeerId);
        }
    }

    /**
     * Returns false without sending while the channel is missing or not connected, so callers can
     * tell whether the message went out.
     */
    private boolean sendJson(JSONObject jsonObject) {
        // 检查dc是否open，未open则不发送
        boolean result = false;
        if (simpleChannel != null && simpleChannel.isConnected()) {
            result = simpleChannel.sendJson(jsonObject);
            if (!result) {
                Logger.w("datachannel send json error!");
            }
        }
        return result;
    }

    /**
     * Returns 0 for "nothing to serve", so a queued sn of 0 looks the same as an empty queue.
     */
    private long pollRequestSN() {
        if (requestQueue.size() == 0) {
            return 0;
        }

        Long polledSN;
        // 服务对方的req请求，前提是对方没有这个piece
        if ((polledSN = requestQueue.pollLast()) != null) {
            // Skips requests for sns the peer has since gained, and recurses until it finds one it
            // lacks or empties the queue; depth is bounded by the queue length.
            if (bitFieldHasSN(polledSN)) {
                Logger.i("peer already has %d", polledSN);
                return pollRequestSN();
            }
            return polledSN;
        }
        return 0;
    }

    // 从队列取出下一个请求并通知监听者
    private void serveNextRequest() {
        uploading = false;
        long sn;
        // 服务对方的req请求，前提是对方没有这个piece
        if ((sn = pollRequestSN()) > 0) {
            // Queued requests keep only their sn, so the listener gets a null segId and
            // urgent=false here.
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null)
                        msgListener.onDataChannelRequest(remotePeerId, null, sn, false);
                }
            }
        }
    }

    /**
     * Sums the bytes still unread in each received packet and assembles only when they match the
     * size from the PIECE header; for example, 1000 + 1000 + 500 bytes against a size of 2500.
     */
    private void assembleSegment() {
        long assembledSize = 0;
        for (ByteBuffer buffer: pieceBuffers) {
            assembledSize = assembledSize + buffer.remaining();
        }
        if (assembledSize == totalSize) {
            // 开始组装
            ByteBuffer assembledBuffer = ByteBuffer.allocate(totalSize);
            for (ByteBuffer buffer: pieceBuffers) {
                assembledBuffer.put(buffer);
            }
            assembledBuffer.flip();
            if (segmentCallback != null) {
                if (downloadTimer != null) {
                    downloadTimer.cancel();
                    downloadTimer = null;
                }
                try {
                    // The buffer was allocated at exactly totalSize, so its backing array holds
                    // the whole segment with no extra bytes.
                    byte[] byteArray = assembledBuffer.array();
                    if (segmentCallback != null) {
                        segmentCallback.onResponse(byteArray, Segment.getDefaultContentType());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (segmentCallback != null) {
                        segmentCallback.onFailure(segId);
                    }
                } finally {
                    // Cleared in finally so a later timeout or PIECE_NOT_FOUND cannot report this
                    // request a second time.
                    segmentCallback = null;
                }
            }
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null)
                        msgListener.onDataChannelResponse(remotePeerId, segId, assembledBuffer);
                }
            }
        } else {
            // On a size mismatch the listener gets nothing and only the waiting callback is
            // failed.
            Logger.e("expectedSize not equal to totalSize!");
            if (segmentCallback != null) {
                if (downloadTimer != null) {
                    downloadTimer.cancel();
                    downloadTimer = null;
                }
                segmentCallback.onFailure(segId);
                segmentCallback = null;
            }
        }

        // 清空buffer
        pieceBuffers.clear();
        downloading = false;
    }

    /**
     * Hands the request to the listener at once when idle; while uploading it only queues the sn,
     * dropping segId and urgency.
     */
    private void handleRequest(JSONObject jsonObject) {
        boolean urgent = jsonObject.getBooleanValue(KEY_URGENT);
        String segId = jsonObject.getString(KEY_SEG_ID);
        long sn = jsonObject.getLongValue(KEY_SN);
        if (uploading) {                  // 当前正在上传
            Logger.d("rcvdReqQueue push %d", sn);
            if (urgent) {
                requestQueue.addLast(sn);
            } else {    // 不紧急添加到队列头
                requestQueue.addFirst(sn);
            }
        } else {
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null)
                        msgListener.onDataChannelRequest(remotePeerId, segId, sn, urgent);
                }
            }
        }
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

    public void setMsgListener(DataChannelMsgListener ls) {
        msgListener = ls;
    }

    //////////////  callback  ////////////////
    @Override
    public void onSignal(JSONObject jsonMessage) {
        // Forwards signalling data to the state listener, which is expected to pass it to the
        // remote peer; the reverse direction comes in through receiveSignal.
        callback.onDataChannelSignal(remotePeerId, jsonMessage);
    }

    @Override
    public void simpleChannelDidOpen(String channelId) {
        Logger.i("simplechannel open");
        // The connect timer is cancelled on every open, but the state listener hears about the
        // open only once because of the connected flag.
        connectTimer.cancel();
        if (!connected) {
            callback.onDataChannelOpen(remotePeerId);
            connected = true;
        }
    }

    @Override
    public void simpleChannelDidClose(String channelId) {
        Logger.i("simplechannel closed");
        callback.onDataChannelClose(remotePeerId);
    }

    @Override
    public void simpleChannelDidFail(String channelId) {
        Logger.i("simplechannel failed");
        callback.onDataChannelFail(remotePeerId);
    }

    /**
     * Packets are counted, not checked for size; the size check happens only in assembleSegment
     * once the count reaches zero.
     */
    @Override
    public void didReceiveBinaryMessage(ByteBuffer buffer) {
        if (remainingPackets <= 0) {
            Logger.w("unexpected binary message from %s", remotePeerId);
            return;
        }
        pieceBuffers.add(buffer);
        remainingPackets --;
        // 完成某个segment接收，则组装并发送ACK
        if (remainingPackets == 0) {
            assembleSegment();

            // 发送接收ACK
            JSONObject returnJsonObj = new JSONObject();
            returnJsonObj.put(KEY_EVENT, EVENT_PIECE_ACK);
            returnJsonObj.put(KEY_SN, sn);
            returnJsonObj.put(KEY_SEG_ID, segId);
            returnJsonObj.put(KEY_SIZE, totalSize);
            sendJson(returnJsonObj);
        }
    }

    /**
     * Dispatches on the "event" field; a message with no event field makes event null and the
     * first equals call throws.
     */
    @Override
    public void didReceiveJSONMessage(JSONObject jsonObject) {
        String event = jsonObject.getString(KEY_EVENT);
        if (event.equals(EVENT_BITFIELD)) {
            JSONArray bitField = jsonObject.getJSONArray(KEY_FIELD);
            callback.onDataChannelBitField(remotePeerId, bitField);
        } else if (event.equals(EVENT_REQUEST)) {
            handleRequest(jsonObject);
        } else if (event.equals(EVENT_PIECE_NOT_FOUND)) {
            Logger.d("Receive DC_PIECE_NOT_FOUND");
            String segId = jsonObject.getString(KEY_SEG_ID);
            long sn = jsonObject.getLongValue(KEY_SN);
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null)
                        msgListener.onDataChannelPieceNotFound(remotePeerId, segId, sn);
                }
            }
            // A not-found answer ends the current download: the timer stops, the waiting callback
            // fails, and the link becomes available.
            if (downloadTimer != null) {
                downloadTimer.cancel();
                downloadTimer = null;
            }
            if (segmentCallback != null) {
                segmentCallback.onFailure(segId);
                segmentCallback = null;
            }
            this.downloading = false;
        } else if (event.equals(EVENT_PIECE)) {
            String segId = jsonObject.getString(KEY_SEG_ID);
            long sn = jsonObject.getLongValue(KEY_SN);
            // The level is read but not kept.
            jsonObject.getIntValue(KEY_LEVEL);
            int totalSize = jsonObject.getIntValue(KEY_SIZE);
            int attachments = jsonObject.getIntValue(KEY_ATTACHMENTS);
            // Negative values are rejected before any state changes, so a bad header leaves an
            // ongoing receive untouched.
            if (totalSize < 0 || attachments < 0) {
                Logger.w("invalid piece message from %s", remotePeerId);
                return;
            }
            this.remainingPackets = attachments;
            // A fresh list drops any packets from an unfinished earlier segment, and
            // remainingPackets starts counting for this one.
            pieceBuffers = new ArrayList<>();
            this.segId = segId;
            this.sn = sn;
            this.totalSize = totalSize;
        } else if (event.equals(EVENT_PIECE_ACK)) {
            Logger.d("Receive DC_PIECE_ACK");
            // Called before the ACK fields are read, so the next queued request is handed out
            // before the listener hears about this ACK.
            serveNextRequest();

            String segId = jsonObject.getString(KEY_SEG_ID);
            long sn = jsonObject.getLongValue(KEY_SN);
            long size = jsonObject.getLongValue(KEY_SIZE);
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null)
                        msgListener.onDataChannelPieceAck(remotePeerId, segId, sn, size);
                }
            }
        } else if (event.equals(EVENT_HAVE)) {
            long sn = jsonObject.getLongValue(KEY_SN);
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null)
                        msgListener.onDataChannelHaveSN(remotePeerId, sn);
                }
            }
        } else if (event.equals(EVENT_LOST)) {
            long sn = jsonObject.getLongValue(KEY_SN);
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null)
                        msgListener.onDataChannelLostSN(remotePeerId, sn);
                }
            }
        } else if (event.equals(EVENT_CLOSE)) {
            // Only logged; the peer's close is handled through simpleChannelDidClose.
            Logger.d("Receive DC_CLOSE");
        } else if (event.equals(EVENT_CHOKE) || event.equals(EVENT_UNCHOKE)) {
            // 备用，暂不处理
        } else {
            Logger.w("unknown dc event");
            Logger.d(jsonObject);
        }
    }

    ////////////////   end callback    //////////////////

    /**
     * As the four-argument form, with the configured peer download timeout.
     */
    public void loadSegmentFromPeer(String segId, long sn, SegmentLoaderCallback callback) {
        // Uses the timeout from P2pConfig in the same units as the four-argument form.
        loadSegmentFromPeer(segId, sn, callback, p2pConfig.getDcDownloadTimeout());
    }

    public void loadSegmentFromPeer(String segId, long sn, SegmentLoaderCallback callback, long timeout) {
        // Replaces any earlier callback without reporting to it, so only one download per link is
        // tracked at a time.
        segmentCallback = callback;
        // an earlier request's timer must not fail this one
        if (downloadTimer != null) {
            downloadTimer.cancel();
        }
        // 创建超时timer
        downloadTimer = new Timer();
        downloadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onDownloadTimeout();
            }
        }, timeout);
        // the request goes out once its timeout is set, so a quick answer finds it
        sendRequestSegmentMsg(segId, sn, true);
    }

    // 已连接且未在下载、未被阻塞时可用
    public boolean isAvailable() {
        // Choked is never set in this class, so in practice this means connected and not
        // downloading.
        return connected && !downloading && !choked ;
    }

    public void close() {
        // Sent first because sendJson only works while the channel is still connected.
        sendMsgClose();
        if (downloadTimer != null) {
            downloadTimer.cancel();
            downloadTimer = null;
        }
        if (connectTimer != null) {
            connectTimer.cancel();
        }
        // Connected is cleared only when the channel was open; if it was already down, the flag
        // keeps its earlier value.
        if (simpleChannel != null && simpleChannel.isConnected()) {
            simpleChannel.close();
            connected = false;
        }
    }

    /**
     * Only stops the connect timer; it does not close the channel or stop a running download
     * timer.
     */
    public void dispose() {
        connectTimer.cancel();
        Logger.i("datachannel disposed");
    }

    public void receiveSignal(JSONObject jsonMessage) {
        simpleChannel.onReceiveSignal(jsonMessage);
    }

    ///////   bitmap相关操作   ///////
    public void initBitField(JSONArray bitField) {
        // Replaces the whole set with the peer's announced list instead of merging into it.
        this.bitField.clear();
        for (int i = 0; i < bitField.size(); i++) {
            this.bitField.add(bitField.getLong(i));
        }
    }

    /**
     * bit field操作
     * trimBitField为true则裁剪并维护bit field map大小
     * @param sn sn号
     */
    public void bitFieldAddSN(Long sn) {
        if (sn != null) {
            bitField.add(sn);
            if (trimBitField) {  // 裁剪节约内存消耗
                // With trimming on, each added sn evicts the one 60 below it, so the set holds
                // about the 60 most recent sns; adding 100 removes 40, while adding 60 or less
                // removes nothing.
                Long past = sn - 60; // 考虑用sn的差值计算播放时间从而取代60值
                if (past > 0) {
                    bitField.remove(past);
                    Logger.d("datachannel bitmap remove " + past);
                }
            }
        }
    }

    public void bitFieldRemoveSN(Long sn) {
        if (sn != null) {
            bitField.remove(sn);
        }
    }

    public boolean bitFieldHasSN(Long sn) {
        return bitField.contains(sn);
    }
    ///////////////////////////////////

    public void sendBitfield(HashSet<Long> bitfield) {
        // The caller's set is copied into a list for the JSON array, so the message lists sns in
        // the set's iteration order.
        JSONArray array = new JSONArray(new ArrayList<>(bitfield));
        JSONObject returnJsonObj = new JSONObject();
        returnJsonObj.put(KEY_EVENT, EVENT_BITFIELD);
        returnJsonObj.put(KEY_FIELD, array);
        sendJson(returnJsonObj);
    }

    public void sendMsgHave(long sn) {
        JSONObject returnJsonObj = new JSONObject();
        returnJsonObj.put(KEY_EVENT, EVENT_HAVE);
        returnJsonObj.put(KEY_SN, sn);
        sendJson(returnJsonObj);
    }

    public void sendMsgLost(long sn) {
        JSONObject returnJsonObj = new JSONObject();
        returnJsonObj.put(KEY_EVENT, EVENT_LOST);
        returnJsonObj.put(KEY_SN, sn);
        sendJson(returnJsonObj);
    }

    public void sendMsgClose() {
        JSONObject returnJsonObj = new JSONObject();
        returnJsonObj.put(KEY_EVENT, EVENT_CLOSE);
        sendJson(returnJsonObj);
    }

    /**
     * seg_id is left out when null, so the receiver gets only the sn and its getString call
     * returns null.
     */
    public void sendPieceNotFound(String segId, long sn) {
        JSONObject returnJsonObj = new JSONObject();
        returnJsonObj.put(KEY_EVENT, EVENT_PIECE_NOT_FOUND);
        returnJsonObj.put(KEY_SN, sn);
        if (segId != null) {
            returnJsonObj.put(KEY_SEG_ID, segId);
        }
        sendJson(returnJsonObj);
    }

    public void sendSegment(Segment segment) {
        // Stays true until the peer's PIECE_ACK triggers serveNextRequest, and any requests
        // arriving before then are queued.
        uploading = true;
        // 读取数据包
        byte[] buffer = segment.getBuffer();
        int length = buffer.length;
        int pieceSize = p2pConfig.getPacketSize();
        // Rounds up so a short last packet is counted; 2500 bytes with a packet size of 1000 gives
        // 2 + 1 = 3 packets, and 2000 bytes gives exactly 2.
        int pieces = length % pieceSize == 0 ? length / pieceSize : length / pieceSize + 1;
        // 发送分段数据
        JSONObject returnJsonObj = new JSONObject();
        returnJsonObj.put(KEY_EVENT, EVENT_PIECE);
        returnJsonObj.put(KEY_ATTACHMENTS, pieces);
        returnJsonObj.put(KEY_SEG_ID, segment.getSegId());
        returnJsonObj.put(KEY_SN, segment.getSN());
        returnJsonObj.put(KEY_LEVEL, segment.getLevel());
        returnJsonObj.put(KEY_SIZE, length);
        // Packets are sent only if the header went out, since the receiver needs the header's
        // count before it accepts binary data.
        boolean result = sendJson(returnJsonObj);
        if (result) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(segment.getBuffer());
            List<ByteBuffer> pieceBuffers = new ArrayList<>(pieces);
            byte[] currentBuf;
            // Full-size packets first, then one smaller packet for any leftover bytes, matching
            // the count sent in the header.
            while (byteBuffer.hasRemaining()) {
                if (byteBuffer.remaining() >= pieceSize) {
                    currentBuf = new byte[pieceSize];
                    byteBuffer.get(currentBuf);
                } else {
                    System.out.println("remain");
                    currentBuf = new byte[byteBuffer.remaining()];
                    byteBuffer.get(currentBuf);
                }
                ByteBuffer eachBuffer = ByteBuffer.wrap(currentBuf);
                pieceBuffers.add(eachBuffer);
            }
            // 发送
            for (int i = 0; i < pieceBuffers.size(); i++) {
                ByteBuffer pieceBuffer = pieceBuffers.get(i);
                // Checked before each packet, so a channel that drops mid-send skips the rest
                // without stopping the loop.
                if (simpleChannel != null && simpleChannel.isConnected()) {
                    boolean ret = simpleChannel.sendBinary(pieceBuffer);
                    if (!ret) {
                        Logger.w("datachannel send buffer error!");
                    }
                }
            }
        }

    }

    /**
     * Marks the link busy before sending, so the flag is set even if sendJson fails and no answer
     * can come back.
     */
    public void sendRequestSegmentMsg(String segId, long sn, boolean urgent) {
        downloading = true;
        JSONObject returnJsonObj = new JSONObject();
        returnJsonObj.put(KEY_EVENT, EVENT_REQUEST);
        returnJsonObj.put(KEY_SN, sn);
        returnJsonObj.put(KEY_SEG_ID, segId);
        returnJsonObj.put(KEY_URGENT, urgent);
        sendJson(returnJsonObj);
    }

    /**
     * Same request without seg_id; the remote handleRequest then passes a null segId to its
     * listener.
     */
    public void sendRequestSegmentMsg(long sn, boolean urgent) {
        downloading = true;
        JSONObject returnJsonObj = new JSONObject();
        returnJsonObj.put(KEY_EVENT, EVENT_REQUEST);
        returnJsonObj.put(KEY_SN, sn);
        returnJsonObj.put(KEY_URGENT, urgent);
        sendJson(returnJsonObj);
    }

}
