/*
 * Runs a JSON-event protocol over a SimpleChannel to one remote peer, so the two sides can
 * exchange segment data. Outgoing work, such as loadSegmentFromPeer, sendSegment and the send
 * helpers, builds JSON messages. Incoming events arrive through the SimpleChannelListener
 * callbacks and are dispatched in didReceiveJSONMessage. From there they go to the
 * DataChannelListener (connection lifecycle, signals, bitfield) or to the DataChannelMsgListener
 * (requests, pieces, acks, have and lost notices). One Timer runs both the 30-second connect
 * timeout and the per-download timeout. The downloading and uploading flags, the request queue and
 * the piece buffers track transfers in each direction, and bitField records which sequence numbers
 * the remote peer reported having.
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataChannel implements SimpleChannelListener {

    public static final String DC_VERSION = "v2";

    /**
     * Set to true only on the first open that finds a listener, and cleared by close and dispose;
     * isAvailable reads it.
     */
    public volatile boolean connected;

    /**
     * Shared by the connect timeout and every download timeout; close and dispose cancel it and
     * set it to null.
     */
    private Timer timer;
    private TimerTask connectTimeoutTask;
    private TimerTask segmentTimeoutTask;
    private SimpleChannel simpleChannel;

    public String channelId;
    public String remotePeerId;
    public boolean isInitiator;

    private volatile DataChannelListener listener;

    private volatile SegmentLoaderCallback segmentCallback;
    private volatile DataChannelMsgListener msgListener;

    private volatile boolean uploading;
    private volatile boolean downloading;
    volatile boolean piecePending;
    /**
     * Set by shareOnly or by the tenth checkIfNeedChoke call and never cleared in this class;
     * while set, isAvailable returns false.
     */
    private volatile boolean choked;

    /**
     * Requests that arrive while an upload is running. Urgent ones are added at the tail and
     * others at the head, and pollLast takes from the tail, so the latest urgent request is served
     * first.
     */
    private LinkedList<Long> requestQueue;  // uploader
    /**
     * Count of binary messages still expected after the last PIECE header; it is decremented once
     * per message, and reaching zero triggers assembly.
     */
    private int pendingAttachments;         // downloader
    /**
     * Replaced with a fresh list on every PIECE header, so it only ever holds the attachments of
     * the current piece.
     */
    private List<ByteBuffer> buffers;       // downloader

    /**
     * Segment id that the current loadSegmentFromPeer call waits for; a completed piece is
     * delivered to the callback only if its id matches.
     */
    private String criticalSegId;
    private String bufSegId;
    private long bufSN;
    /**
     * Total byte count announced in the PIECE header; the attachments must add up to exactly this.
     */
    private int bufSize;
    /**
     * Sequence numbers the remote peer reported having; pollNextRequest uses it to skip requests
     * the peer no longer needs.
     */
    private Set<Long> bitField;     // 位图

    /**
     * When true, adding sequence number n drops n - 60, so the set only tracks a recent window.
     */
    private boolean keepSlidingWindow;

    /**
     * Counts checkIfNeedChoke calls since the last successful critical download, which resets it
     * to zero.
     */
    private int chokeCounter = 0;

    /**
     * The id puts the initiator first so both ends compute the same string; if A initiates to B,
     * both sides get "A-B". The connect timeout fires after 30000 ms unless simpleChannelDidOpen
     * cancels it first.
     */
    public DataChannel(String peerId, String remotePeerId, boolean isInitiator, P2pConfig config, DataChannelListener listener, boolean keepSlidingWindow) {
        this.remotePeerId = remotePeerId;
        this.isInitiator = isInitiator;
        this.listener = listener;
        if (isInitiator) {
            channelId = String.format("%s-%s", peerId, remotePeerId);
        } else {
            channelId = String.format("%s-%s", remotePeerId, peerId);
        }
        bitField = new HashSet<>();
        requestQueue = new LinkedList<>();
        buffers = new CopyOnWriteArrayList<>();
        this.keepSlidingWindow = keepSlidingWindow;

        simpleChannel = new SimpleChannel(channelId, isInitiator, config, this);

        timer = new Timer();
        connectTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                handleConnectTimeout();
            }
        };
        timer.schedule(connectTimeoutTask, 30000);
        Logger.d("create timer for " + channelId);
    }


    /**
     * Runs on the timer thread. It fails the pending callback with criticalSegId and then nulls
     * it, so a late piece cannot report again. Clearing downloading lets isAvailable become true.
     */
    private void handleDownloadTimeout() {
        Logger.w("datachannel timeout while downloading seg %s from %s", criticalSegId, remotePeerId);
        if (segmentCallback != null) {
            synchronized (segmentCallback) {
                if (segmentCallback != null) {
                    segmentCallback.onFailure(criticalSegId);
                    segmentCallback = null;
                }
            }
        }
        downloading = false;
    }

    private void handleConnectTimeout() {
        Logger.w("dc %s connection timeout", channelId);
        if (listener != null)
            listener.onDataChannelFail(remotePeerId);
    }

    /**
     * Returns false without sending when there is no channel or it is not open; sendSegment uses
     * this result to decide whether to send the attachments.
     */
    private boolean sendJson(JSONObject msg) {
        if (simpleChannel == null || !simpleChannel.isOpen()) {
            return false;
        }
        boolean suc = simpleChannel.sendJSON(msg);
        if (!suc) {
            Logger.w("datachannel send json error!");
        }
        return suc;
    }

    /**
     * Returns 0 when nothing is left to serve. Sequence numbers the peer already has get a
     * PIECE_NOT_FOUND without seg_id and are skipped by recursion. For example, with queue [5, 7]
     * and 7 in bitField, it notifies the peer about 7 and returns 5.
     */
    private long pollNextRequest() {
        if (requestQueue.isEmpty()) {
            return 0;
        }
        Long sn = requestQueue.pollLast();
        if (sn == null) return 0;
        if (bitFieldHasSN(sn)) {
            Logger.i("peer already has %d, notify peer", sn);
            sendPieceNotFound(null, sn);
            return pollNextRequest();
        }
        return sn;
    }

    /**
     * Called on PIECE_ACK: the previous upload is finished, so uploading is cleared before the
     * next queued request goes to msgListener with a null segment id and urgent set to false.
     */
    private void serveNextRequest() {
        uploading = false;
        long sn = pollNextRequest();
        if (sn > 0 && msgListener != null ) {
            synchronized (msgListener) {
                if (msgListener != null)
                    msgListener.onDataChannelRequest(remotePeerId, null, sn, false);
            }
        }
    }

    /**
     * Sums the bytes received and joins them only when the sum equals bufSize. For example, a
     * 150000-byte segment arrives as 65536 + 65536 + 18928. On a match, the callback gets the body
     * only if bufSegId equals criticalSegId, and the callback is cleared either way. msgListener
     * gets the bytes whether or not a callback was waiting.
     */
    private void handleBinaryData() {
        Logger.d("handleBinaryData " + bufSegId);
        // concatenate received pieces into one buffer
        long totalSize = 0;
        for (ByteBuffer buf : buffers) {
            totalSize += buf.remaining();
        }
        if (totalSize == bufSize) {
            ByteBuffer allByteBuffer =  ByteBuffer.allocate(bufSize);
            for (ByteBuffer buf : buffers) {
                // put consumes each source buffer's remaining bytes, which advances its position;
                // getLoadedBuffer reads the backing arrays, so it still sees the full data.
                allByteBuffer.put(buf);
            }
            allByteBuffer.flip();
            if (segmentCallback != null) {
                if (segmentTimeoutTask != null) {
                    segmentTimeoutTask.cancel();
                }
                try {
                    // The backing array is exactly bufSize long because the buffer was allocated
                    // at that size, so no trimming is needed.
                    byte[] body = allByteBuffer.array();
                    if (bufSegId.equals(criticalSegId)) {
                        if (segmentCallback != null) {
                            segmentCallback.onResponse(body, Segment.getDefaultContentType());
                        }
                        // A successful critical download resets the choke count, so only
                        // consecutive checkIfNeedChoke calls without a success lead to choking.
                        chokeCounter = 0;
                    } else {
                        Logger.w("handleBinaryData bufSegId " + bufSegId + " not equal to criticalSegId " + criticalSegId);
                        if (segmentCallback != null)
                            segmentCallback.onFailure(bufSegId);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (segmentCallback != null)
                        segmentCallback.onFailure(bufSegId);
                } finally {
                    segmentCallback = null;
                }
            }
            // pass to message listener
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null)
                        msgListener.onDataChannelResponse(remotePeerId, bufSegId, allByteBuffer.array());
                }
            }

        } else {

            Logger.e(bufSegId + " expectedSize %d not equal to totalSize %d!", bufSize, totalSize);
            if (segmentCallback != null) {
                if (segmentTimeoutTask != null) {
                    segmentTimeoutTask.cancel();
                }
                segmentCallback.onFailure(bufSegId);
                segmentCallback = null;
            }
        }

        // Cleared on success, mismatch and failure alike, so the channel becomes available again
        // after any completed piece.
        downloading = false;
    }


    /**
     * While an upload runs, the request is only queued by sequence number and its segment id is
     * dropped; otherwise it goes straight to msgListener with the id and urgency.
     */
    private void handleRequest(JSONObject data) {
        boolean urgent = data.getBooleanValue("urgent");
        String segId = data.getString("seg_id");
        long sn = data.getLongValue("sn");

        if (uploading) {
            Logger.d("rcvdReqQueue push %d", sn);
            if (urgent) {
                requestQueue.addLast(sn);
            } else {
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

    /**
     * Only blocks this channel from downloads through isAvailable; incoming requests are still
     * handled, because handleRequest does not check choked.
     */
    public void shareOnly() {
        choked = true;
    }

    public long getCurrentBufSN() {
        return bufSN;
    }

    public int getCurrentBufArrSize() {
        return buffers.size();
    }

    /**
     * Joins the attachments received so far for the current piece. It allocates 65536 bytes per
     * buffer, which is the largest attachment sendSegment produces, then trims to the bytes
     * written. Two buffers of 65536 and 1000 bytes allocate 131072 and return 66536.
     */
    public byte[] getLoadedBuffer() {
        int size = buffers.size();
        ByteBuffer allByteBuffer =  ByteBuffer.allocate(size*65536);
        for (int i=0; i<size; i++) {
            allByteBuffer.put(buffers.get(i).array());
        }
        allByteBuffer.flip();
        return Arrays.copyOf(allByteBuffer.array(), allByteBuffer.limit());
    }

    public void setMsgListener(DataChannelMsgListener msgListener) {
        this.msgListener = msgListener;
    }

    public void unregisterMsgListener() {
        this.msgListener = null;
    }

    public void unregisterListener() {
        this.listener = null;
    }

    @Override
    public void onSignal(JSONObject jsonObject) {
        if (listener != null)
            listener.onDataChannelSignal(remotePeerId, jsonObject);
    }

    /**
     * Cancels the connect timeout and reports the open only once; if no listener is set, connected
     * stays false.
     */
    @Override
    public void simpleChannelDidOpen(String info) {
        Logger.i("simplechannel opened " + info);
        connectTimeoutTask.cancel();
        if (!connected && listener != null) {
            listener.onDataChannelOpen(remotePeerId);
            connected = true;
        }
    }

    @Override
    public void simpleChannelDidClose(String info) {
        Logger.i("simplechannel closed " + info);
        if (listener != null) {
            listener.onDataChannelClose(remotePeerId);
        }
    }

    @Override
    public void simpleChannelDidFail(String info) {
        Logger.i("simplechannel failed " + info);
        if (listener != null) {
            listener.onDataChannelFail(remotePeerId);
        }
    }

    /**
     * When the last attachment announced by the PIECE header arrives, the piece is assembled and
     * then acknowledged. The ack is sent even when the size did not match, so the uploader can
     * move on to its next request.
     */
    @Override
    public void didReceiveBinaryMessage(ByteBuffer message) {
        buffers.add(message);
        pendingAttachments--;
        if (pendingAttachments == 0) {
            handleBinaryData();
            // ack
            JSONObject jsonMsg = new JSONObject();
            jsonMsg.put("event", "PIECE_ACK");
            jsonMsg.put("sn", bufSN);
            jsonMsg.put("seg_id", bufSegId);
            jsonMsg.put("size", bufSize);
            sendJson(jsonMsg);
        }
    }

    @Override
    public void didReceiveJSONMessage(JSONObject data) {
        String type = data.getString("event");
        switch (type) {
            case "BITFIELD":
                JSONArray jsonArray = data.getJSONArray("field");
                if (listener != null)
                    listener.onDataChannelBitField(remotePeerId, jsonArray);
                break;
            case "REQUEST":
                handleRequest(data);
                break;
            // A not-found reply built by pollNextRequest carries no seg_id, so segId is null here
            // and the callback is kept until its timeout; downloading is cleared in every case.
            case "PIECE_NOT_FOUND":
                Logger.d("Receive DC_PIECE_NOT_FOUND");
                String segId = data.getString("seg_id");
                long sn = data.getLongValue("sn");
                if (msgListener != null) {
                    synchronized (msgListener) {
                        if (msgListener != null)
                            msgListener.onDataChannelPieceNotFound(remotePeerId, segId, sn);
                    }
                }
                if (segmentCallback != null && segId != null && segId.equals(criticalSegId)){
                    if (segmentTimeoutTask != null) {
                        segmentTimeoutTask.cancel();
                    }
                    segmentCallback.onFailure(segId);
                    segmentCallback = null;
                }
                downloading = false;
                break;
            case "PIECE":
                segId = data.getString("seg_id");
                sn = data.getLongValue("sn");
                int size = data.getIntValue("size");
                // The binary attachments that follow this header are counted against this number
                // in didReceiveBinaryMessage.
                pendingAttachments = data.getIntValue("attachments");

                buffers = new CopyOnWriteArrayList<>();
                bufSegId = segId;
                bufSN = sn;
                bufSize = size;

                if (msgListener != null) {
                    synchronized (msgListener) {
                        if (msgListener != null)
                            msgListener.onDataChannelPiece(remotePeerId, segId, sn);
                    }
                }
                break;
            case "PIECE_ACK":
                Logger.d("Receive DC_PIECE_ACK");
                // Runs before the ack fields are read, so the next queued request is dispatched
                // before listeners hear about the ack.
                serveNextRequest();
                segId = data.getString("seg_id");
                sn = data.getLongValue("sn");
                long ackSize = data.getLongValue("size");
                if (msgListener != null) {
                    synchronized (msgListener) {
                        if (msgListener != null)
                            msgListener.onDataChannelPieceAck(remotePeerId, segId, sn, ackSize);
                    }
                }
                break;
            case "HAVE":
                sn = data.getLongValue("sn");
                if (msgListener != null) {
                    synchronized (msgListener) {
                        if (msgListener != null)
                            msgListener.onDataChannelHaveSN(remotePeerId, sn);
                    }
                }
                break;
            case "LOST":
                sn = data.getLongValue("sn");
                if (msgListener != null) {
                    synchronized (msgListener) {
                        if (msgListener != null)
                            msgListener.onDataChannelLostSN(remotePeerId, sn);
                    }
                }
                break;
            case "CLOSE":
                Logger.d("Receive DC_CLOSE");
                // The close is reported only while the underlying channel is still open.
                if (simpleChannel.isOpen()) {
                    if (listener != null)
                        listener.onDataChannelClose(remotePeerId);
                }
                break;
            case "CHOKE":
                break;
            case "UNCHOKE":
                break;
            default:
                Logger.w("unknown dc event");
                Logger.d(data);
                break;
        }
    }


    /**
     * Cancels any earlier timeout, so only the latest load can fail by timeout. The timeout for
     * this load is scheduled before the request is sent.
     */
    public void loadSegmentFromPeer(String segId, long sn, SegmentLoaderCallback callback, long downloadTimeout) {
        if (segmentTimeoutTask != null) {
            segmentTimeoutTask.cancel();
        }
        segmentCallback = callback;
        criticalSegId = segId;
        segmentTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                handleDownloadTimeout();
            }
        };
        timer.schedule(segmentTimeoutTask, downloadTimeout);
        // the request goes out once its timeout is set, so a quick answer finds it
        sendRequestSegmentMsg(segId, sn, true);
    }

    /**
     * A channel counts as ready for a download only when it is connected, idle for downloading and
     * not choked.
     */
    public boolean isAvailable() {
        return connected && !downloading && !choked;
    }

    /**
     * Disposes the underlying channel directly when it is no longer open. Both paths cancel the
     * timer, so no further loads can schedule a timeout.
     */
    public void close() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (simpleChannel != null) {
            if (simpleChannel.isOpen()) {
                simpleChannel.close();
            } else {
                simpleChannel.dispose();
            }
            connected = false;
        }
    }

    public void dispose() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        connected = false;
        if (simpleChannel != null) {
            simpleChannel.dispose();
        }
    }

    public void receiveSignal(JSONObject json) {
        simpleChannel.receiveSignal(json);
    }

    public void initBitField(JSONArray field) {
        // Replaces the peer's whole set instead of merging into it.
        bitField.clear();

        for (int i = 0; i < field.size(); i++) {
            bitField.add(field.getLong(i));
        }
    }

    public void bitFieldAddSN(Long sn) {
        if (sn != null) {
            bitField.add(sn);
            if (keepSlidingWindow) {
                // With the window on, adding 100 removes 40; a number of 60 or less removes
                // nothing.
                Long sn2Remove = sn - 60L;
                if (sn2Remove > 0) {
                    bitField.remove(sn2Remove);
                    Logger.d("datachannel bitmap remove " + sn2Remove);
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
    /************************************** Message Senders **************************************/


    public void sendBitfield(HashSet<Long> sqnArrSet) {
        // Sends the set as a JSON array of sequence numbers; the receiver passes it to
        // onDataChannelBitField.
        JSONArray field = new JSONArray(new ArrayList<>(sqnArrSet));
        JSONObject jsonMsg = new JSONObject();
        jsonMsg.put("event", "BITFIELD");
        jsonMsg.put("field", field);
        sendJson(jsonMsg);
    }

    public void sendMsgHave(long sn) {
        JSONObject jsonMsg = new JSONObject();
        jsonMsg.put("event", "HAVE");
        jsonMsg.put("sn", sn);
        sendJson(jsonMsg);
    }

    public void sendMsgLost(long sn) {
        JSONObject jsonMsg = new JSONObject();
        jsonMsg.put("event", "LOST");
        jsonMsg.put("sn", sn);
        sendJson(jsonMsg);
    }

    public void sendMsgClose() {
        JSONObject jsonMsg = new JSONObject();
        jsonMsg.put("event", "CLOSE");
        sendJson(jsonMsg);
    }

    public void sendPieceNotFound(String segId, long sn) {
        JSONObject jsonMsg = new JSONObject();
        jsonMsg.put("event", "PIECE_NOT_FOUND");
        jsonMsg.put("sn", sn);
        if (segId != null)
            jsonMsg.put("seg_id", segId);
        sendJson(jsonMsg);
    }

    public void sendSegment(Segment segment) {
        if (segment == null) {
            return;
        }
        // Stays true until the peer's PIECE_ACK runs serveNextRequest, so requests arriving
        // meanwhile are queued.
        uploading = true;
        byte[] buffer = segment.getBuffer();
        int totalLength = buffer.length;
        int pieces;
        // The piece count is the byte length divided by 65536, rounded up; 150000 bytes gives 2
        // full attachments plus 1 partial, so 3.
        if (totalLength % 65536 == 0) {
            pieces = totalLength / 65536;
        } else {
            pieces = totalLength / 65536 + 1;
        }

        JSONObject jsonMsg = new JSONObject();
        jsonMsg.put("event", "PIECE");
        jsonMsg.put("attachments", pieces);
        jsonMsg.put("seg_id", segment.getSegId());
        jsonMsg.put("sn", segment.getSN());
        jsonMsg.put("level", segment.getLevel());
        jsonMsg.put("size", totalLength);
        boolean suc = sendJson(jsonMsg);

        // Attachments go out only if the header was sent, so the receiver always knows how many to
        // expect before they arrive.
        if (suc) {
            ByteBuffer binaryData = ByteBuffer.wrap(buffer);
            List<ByteBuffer> attachmentsArray = new ArrayList<ByteBuffer>(pieces);
            while (binaryData.hasRemaining()) {
                byte[] bytePiece;
                if (binaryData.remaining()>= 65536) {
                    bytePiece = new byte[65536];
                    binaryData.get(bytePiece);
                } else {
                    bytePiece = new byte[binaryData.remaining()];
                    binaryData.get(bytePiece);
                }
                ByteBuffer bufferBinary = ByteBuffer.wrap(bytePiece);
                attachmentsArray.add(bufferBinary);
            }

            for (int i=0; i<attachmentsArray.size();i++) {
                ByteBuffer buf = attachmentsArray.get(i);
                // Once the channel is closed, the remaining attachments are skipped without a log
                // line.
                if (simpleChannel != null && simpleChannel.isOpen() && !simpleChannel.sendBinary(buf)) {
                    Logger.w("datachannel send buffer error!");
                }
            }
        }
    }

    /**
     * Marks the channel as downloading before sending, so isAvailable returns false even if the
     * send fails.
     */
    public void sendRequestSegmentMsg(String segId, long sn, boolean urgent) {
        synchronized (this) {
            downloading = true;
        }
        JSONObject jsonMsg = new JSONObject();
        jsonMsg.put("event", "REQUEST");
        jsonMsg.put("sn", sn);
        jsonMsg.put("seg_id", segId);
        jsonMsg.put("urgent", urgent);
        sendJson(jsonMsg);
    }

    /**
     * Leaves out seg_id, so the receiving side reads a null segment id; otherwise the same as the
     * overload above.
     */
    public void sendRequestSegmentMsg(long sn, boolean urgent) {
        synchronized (this) {
            downloading = true;
        }
        JSONObject jsonMsg = new JSONObject();
        jsonMsg.put("event", "REQUEST");
        jsonMsg.put("sn", sn);
        jsonMsg.put("urgent", urgent);
        sendJson(jsonMsg);
    }

    /**
     * Chokes exactly when the count reaches 10; only a successful critical download resets it.
     */
    public void checkIfNeedChoke() {
        ++chokeCounter;
        if (chokeCounter == 10) {
            choked = true;
            Logger.w("Choke peer " + remotePeerId);
        }
    }

}
