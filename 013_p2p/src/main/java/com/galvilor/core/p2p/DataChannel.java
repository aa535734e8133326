/*
 * Wraps a SimpleChannel to one remote peer and runs a JSON event protocol over it to trade media
 * segments. Incoming JSON is dispatched by its "event" field; a PIECE header sets the expected
 * size and count of binary attachments, and didReceiveBinaryMessage collects those until the count
 * reaches zero, then rebuilds the segment, answers any pending loadSegmentFromPeer callback and
 * replies PIECE_ACK. For uploads, sendSegment sends a header and then packet-size pieces; requests
 * that arrive mid-upload are queued and handed on one per PIECE_ACK. segmentCallback and
 * downloadTimer are shared by the receive handlers and the download Timer thread, and whichever
 * ends a load clears both.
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
 * Acts as the ChannelListener of its own SimpleChannel, so open, close, fail, signal and message
 * callbacks all arrive here.
 */
public class DataChannel implements ChannelListener {

    public final static String DC_VERSION = "v2";
    /**
     * These strings travel as the value of the "event" field, so both peers must use the same
     * spellings.
     */
    private static String requestEvent = "REQUEST";
    private static String pieceNotFoundEvent = "PIECE_NOT_FOUND";
    private static String pieceEvent = "PIECE";
    private static String pieceAckEvent = "PIECE_ACK";
    private static String bitfieldEvent = "BITFIELD";
    private static String chokeEvent = "CHOKE";
    private static String unchokeEvent = "UNCHOKE";
    private static String haveEvent = "HAVE";
    private static String lostEvent = "LOST";
    private static String closeEvent = "CLOSE";

    /**
     * Field names inside each JSON message; a renamed key stops the other side from reading that
     * value.
     */
    private static String eventKey = "event";
    private static String segIdKey = "seg_id";
    private static String snKey = "sn";
    private static String levelKey = "level";
    private static String attachmentsKey = "attachments";
    private static String urgentKey = "urgent";
    private static String fieldKey = "field";
    private static String sizeKey = "size";

    public boolean connected;
    public String channelId;
    public String remotePeerId;
    public boolean isInitiator;

    private SimpleChannel simpleChannel;
    private DataChannelStateListener listener;
    private DataChannelMsgListener msgListener;
    private SegmentLoaderCallback segmentCallback;
    /**
     * Sequence numbers the remote peer has reported holding, not local ones; nextRequestSN
     * consults it to skip queued requests the peer no longer needs.
     */
    private Set<Long> bitField;
    private Timer downloadTimer;
    private Timer connectTimer;
    private P2pConfig config;

    private boolean uploading;
    private boolean downloading;
    private boolean choked;  // 被对方阻塞

    /**
     * Incoming requests held while an upload is in progress. Urgent SNs go to the tail, others to
     * the head, and nextRequestSN polls the tail, so urgent ones are served first, newest first:
     * non-urgent 5, then urgent 7 and 8, give [5,7,8], served as 8, 7, 5.
     */
    private LinkedList<Long> requestQueue;
    private List<ByteBuffer> pieceBuffers;
    /**
     * Binary messages still expected under the latest PIECE header; didReceiveBinaryMessage
     * decrements it and finishes the segment at exactly zero.
     */
    private int remainingPieces;
    private String currentSegId;
    /**
     * requestedSegId is what loadSegmentFromPeer asked for; currentSegId is what the last PIECE
     * header announced. They can differ when a reply to an older request arrives.
     */
    private String requestedSegId;
    private long currentSN;
    private int currentSize;

    /**
     * When set, bitFieldAddSN drops the entry 60 below each newly added SN so the set does not
     * grow without limit.
     */
    private boolean trimBitField;

    /**
     * channelId always puts the initiator's id first, so both ends build the same string: A
     * initiating to B gives "A-B" at A, and B, as non-initiator with remote A, also gives "A-B".
     */
    public DataChannel(String localPeerId, String remotePeerId, boolean isInitiator, P2pConfig config, DataChannelStateListener listener, boolean trimBitField) {
        this.config = config;
        this.remotePeerId = remotePeerId;
        this.isInitiator = isInitiator;
        this.listener = listener;
        if (isInitiator) {
            this.channelId = String.format("%s-%s", localPeerId, remotePeerId);
        } else {
            this.channelId = String.format("%s-%s", remotePeerId, localPeerId);
        }
        bitField = new HashSet<>();
        requestQueue = new LinkedList<>();
        pieceBuffers = new ArrayList<>();
        this.trimBitField = trimBitField;
        simpleChannel = new SimpleChannel(channelId, isInitiator, config, this);
        connectTimer = new Timer();
        // Unless simpleChannelDidOpen cancels it first, this fires after 20000 ms and reports the
        // channel as failed.
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onConnectTimeout();
            }
        }, 1000*20);
    }

    /**
     * Runs on the connect Timer thread; it only notifies the listener and leaves closing the
     * channel to it.
     */
    private void onConnectTimeout() {
        Logger.w("dc %s connection timeout", channelId);
        if (listener != null) {
            listener.onDataChannelFail(remotePeerId);
        }
    }

    /**
     * Returns false without sending when there is no channel or it is not connected; sendSegment
     * relies on this to skip the pieces after a failed header.
     */
    private boolean sendJson(JSONObject jsonObject) {
        if (simpleChannel == null || !simpleChannel.isConnected()) {
            return false;
        }
        boolean res = simpleChannel.sendJson(jsonObject);
        if (!res) {
            Logger.w("datachannel send json error!");
        }
        return res;
    }

    // 获取下一个能请求的sn, 0表示无法请求
    private long nextRequestSN() {
        // Each recursive call removes one SN, so the depth is bounded by the queue length, and an
        // empty queue ends with 0.
        if (requestQueue.size() == 0) {
            return 0;
        }
        Long nextSN = requestQueue.pollLast();
        if (nextSN == null) {
            return 0;
        }
        if (bitFieldHasSN(nextSN)) {
            Logger.i("peer already has %d", nextSN);
            return nextRequestSN();
        } else {
            return nextSN;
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

    public void setMsgListener(DataChannelMsgListener callback) {
        this.msgListener = callback;
    }

    @Override
    public void onSignal(JSONObject signal) {
        listener.onDataChannelSignal(remotePeerId, signal);
    }

    @Override
    public void simpleChannelDidOpen(String channelId) {
        Logger.i("simplechannel open");
        connectTimer.cancel();
        // The flag makes onDataChannelOpen fire once even if the open callback repeats.
        if (!connected) {
            listener.onDataChannelOpen(remotePeerId);
            connected = true;
        }
    }

    @Override
    public void simpleChannelDidClose(String channelId) {
        Logger.i("simplechannel closed");
        listener.onDataChannelClose(remotePeerId);
    }

    @Override
    public void simpleChannelDidFail(String channelId) {
        Logger.i("simplechannel failed");
        listener.onDataChannelFail(remotePeerId);
    }

    @Override
    public void didReceiveBinaryMessage(ByteBuffer byteBuffer) {
        // Example: a 2500-byte segment with a packet size of 1000 arrives as three buffers of
        // 1000, 1000 and 500; after the third, remainingPieces is 0 and the sizes sum to 2500,
        // matching currentSize.
        pieceBuffers.add(byteBuffer);
        remainingPieces--;
        if (remainingPieces == 0) {
            long totalSize = 0;
            for (ByteBuffer piece : pieceBuffers) {
                totalSize += piece.remaining();
            }
            if (totalSize == this.currentSize) {
                ByteBuffer buffer = ByteBuffer.allocate(currentSize);
                for (ByteBuffer piece : pieceBuffers) {
                    buffer.put(piece);
                }
                // The flip moves position back to 0 so msgListener reads the whole segment from
                // the start; the callback gets the backing array, which is exactly currentSize
                // bytes.
                buffer.flip();
                // only the requested segment answers the pending load; a late reply to an earlier
                // request leaves the callback and its timeout waiting
                if (segmentCallback != null && requestedSegId.equals(currentSegId)) {
                    if (downloadTimer != null) {
                        downloadTimer.cancel();
                        downloadTimer = null;
                    }
                    try {
                        if (segmentCallback != null)
                            segmentCallback.onResponse(buffer.array(), Segment.getDefaultContentType());
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (segmentCallback != null)
                            segmentCallback.onFailure(currentSegId);
                    } finally {
                        segmentCallback = null;
                    }
                }
                // msgListener is told of every complete segment, whether or not it answered the
                // pending load.
                if (msgListener != null) {
                    msgListener.onDataChannelResponse(remotePeerId, currentSegId, buffer);
                }
            } else {
                // On a size mismatch only the pending load fails; msgListener hears nothing, but
                // the PIECE_ACK below is still sent.
                Logger.e("expectedSize not equal to totalSize!");
                if (segmentCallback != null) {
                    if (downloadTimer != null) {
                        downloadTimer.cancel();
                        downloadTimer = null;
                    }
                    segmentCallback.onFailure(currentSegId);
                    segmentCallback = null;
                }
            }
            // The ack echoes the sender's sn, seg id and size so it can clear its uploading flag
            // and serve its next queued request.
            pieceBuffers.clear();
            downloading = false;
            JSONObject data = new JSONObject();
            data.put(eventKey, pieceAckEvent);
            data.put(snKey, currentSN);
            data.put(segIdKey, currentSegId);
            data.put(sizeKey, currentSize);
            sendJson(data);
        }
    }

    @Override
    public void didReceiveJSONMessage(JSONObject jsonObject) {
        String event = jsonObject.getString(eventKey);
        if (event.equals(bitfieldEvent)) {
            JSONArray bitField = jsonObject.getJSONArray(fieldKey);
            listener.onDataChannelBitField(remotePeerId, bitField);
        } else if (event.equals(requestEvent)) {
            boolean urgent = jsonObject.getBooleanValue(urgentKey);
            String segId = jsonObject.getString(segIdKey);
            long sn = jsonObject.getLongValue(snKey);
            // While one segment is being sent, further requests wait in requestQueue instead of
            // reaching msgListener; the next one is released when the peer acks the current
            // upload.
            if (uploading) {
                Logger.d("rcvdReqQueue push %d", sn);
                if (urgent) {
                    requestQueue.addLast(sn);
                } else {
                    requestQueue.addFirst(sn);
                }
            } else {
                if (msgListener != null) {
                    msgListener.onDataChannelRequest(remotePeerId, segId, sn, urgent);
                }
            }
        } else if (event.equals(pieceNotFoundEvent)) {
            Logger.d("Receive DC_PIECE_NOT_FOUND");
            String segId = jsonObject.getString(segIdKey);
            long sn = jsonObject.getLongValue(snKey);
            if (msgListener != null) {
                msgListener.onDataChannelPieceNotFound(remotePeerId, segId, sn);
            }
            // The pending load fails with the seg id from this message, which may differ from
            // requestedSegId.
            if (segmentCallback != null) {
                if (downloadTimer != null) {
                    downloadTimer.cancel();
                    downloadTimer = null;
                }
                segmentCallback.onFailure(segId);
                segmentCallback = null;
            }
            downloading = false;
        } else if (event.equals(pieceEvent)) {
            String segId = jsonObject.getString(segIdKey);
            long sn = jsonObject.getLongValue(snKey);
            int level = jsonObject.getIntValue(levelKey);
            int size = jsonObject.getIntValue(sizeKey);
            int attachments = jsonObject.getIntValue(attachmentsKey);
            // A negative size or count would break the allocation and counting later, so the
            // header is dropped and any pending load fails now.
            if (size < 0 || attachments < 0) {
                Logger.w("invalid piece header from %s", remotePeerId);
                remainingPieces = 0;
                pieceBuffers = new ArrayList<>();
                if (segmentCallback != null) {
                    if (downloadTimer != null) {
                        downloadTimer.cancel();
                        downloadTimer = null;
                    }
                    segmentCallback.onFailure(segId);
                    segmentCallback = null;
                }
                downloading = false;
                return;
            }
            // A new header resets the collection, so pieces left over from an earlier, incomplete
            // segment are discarded.
            remainingPieces = attachments;
            pieceBuffers = new ArrayList<>();
            currentSegId = segId;
            currentSN = sn;
            currentSize = size;
        } else if (event.equals(pieceAckEvent)) {
            Logger.d("Receive DC_PIECE_ACK");
            // This ack confirms our own upload, so the channel can take the next queued request,
            // which is passed on with no seg id and as non-urgent.
            uploading = false;
            long sn = nextRequestSN();
            if (sn > 0) {
                if (msgListener != null) {
                    msgListener.onDataChannelRequest(remotePeerId, null, sn, false);
                }
            }
            String segId = jsonObject.getString(segIdKey);
            // This local currentSN is the acked upload's SN and leaves the download field of the
            // same name untouched.
            long currentSN = jsonObject.getLongValue(snKey);
            long size = jsonObject.getLongValue(sizeKey);
            if (msgListener != null) {
                msgListener.onDataChannelPieceAck(remotePeerId, segId, currentSN, size);
            }
        } else if (event.equals(haveEvent)) {
            long sn = jsonObject.getLongValue(snKey);
            if (msgListener != null) {
                msgListener.onDataChannelHaveSN(remotePeerId, sn);
            }
        } else if (event.equals(lostEvent)) {
            long sn = jsonObject.getLongValue(snKey);
            if (msgListener != null) {
                msgListener.onDataChannelLostSN(remotePeerId, sn);
            }
        } else if (event.equals(closeEvent)) {
            Logger.d("Receive DC_CLOSE");
            // do nothing
        } else if (event.equals(chokeEvent)) {
            // choke messages are ignored
        } else if (event.equals(unchokeEvent)) {
            // unchoke messages are ignored
        } else {
            Logger.w("unknown dc event");
            Logger.d(jsonObject);
        }
    }

    // Public Method
    public void loadSegmentFromPeer(String segId, long sn, SegmentLoaderCallback callback) {
        // A callback still pending from an earlier load is replaced without being told.
        this.segmentCallback = callback;
        this.requestedSegId = segId;
        // an earlier request's timer must not fail this one
        if (downloadTimer != null) {
            downloadTimer.cancel();
        }
        downloadTimer = new Timer();
        downloadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the download Timer thread. It fails the load with currentSegId, the last
                // announced segment, not requestedSegId.
                downloadTimer = null;
                if (segmentCallback != null) {
                    Logger.w("datachannel timeout while downloading from %s", remotePeerId);
                    segmentCallback.onFailure(currentSegId);
                    segmentCallback = null;
                }
                downloading = false;
            }
        }, config.getDcDownloadTimeout());
        // the request goes out once its timeout is set, so a quick answer finds it
        sendRequestSegmentMsg(segId, sn, true);
    }

    /**
     * choked is only read here; downloading is set by the request senders and cleared when a piece
     * completes, is not found or times out.
     */
    public boolean isAvailable() {
        return connected && !downloading && !choked;
    }

    public void close() {
        // CLOSE goes out first, because sendJson sends nothing once the channel is no longer
        // connected.
        sendMsgClose();
        if (downloadTimer != null) {
            downloadTimer.cancel();
            downloadTimer = null;
        }
        connectTimer.cancel();
        if (simpleChannel != null && simpleChannel.isConnected()) {
            simpleChannel.close();
            connected = false;
        }
    }

    /**
     * Only the connect timer is stopped; the download timer and the channel are left as they are.
     */
    public void dispose() {
        connectTimer.cancel();
        Logger.i("datachannel disposed");
    }

    public void receiveSignal(JSONObject signal) {
        simpleChannel.onReceiveSignal(signal);
    }

    /**
     * Replaces the peer's whole set with the list it sent; duplicate entries collapse in the
     * HashSet.
     */
    public void initBitField(JSONArray field) {
        bitField.clear();
        for (int i = 0; i < field.size(); i++) {
            bitField.add(field.getLong(i));
        }
    }

    public void bitFieldAddSN(Long sn) {
        if (sn == null) return;
        bitField.add(sn);
        if (trimBitField) {
            // Example: adding 100 removes 40. Only SNs above 60 trigger a removal, so adding 60 or
            // less removes nothing.
            Long toDelete = sn - 60;
            if (toDelete > 0) {
                bitField.remove(toDelete);
                Logger.d("datachannel bitmap remove " + toDelete);
            }
        }
    }

    public void bitFieldRemoveSN(Long sn) {
        if (sn == null) return;
        bitField.remove(sn);
    }

    public boolean bitFieldHasSN(Long sn) {
        return bitField.contains(sn);
    }

    public void sendBitfield(HashSet<Long> cahcedSegSNList) {
        // Sends the local cached SNs; the receiver passes them to its listener as the peer's
        // bitfield.
        JSONArray array = new JSONArray(new ArrayList<>(cahcedSegSNList));
        final JSONObject data = new JSONObject();
        data.put(eventKey, bitfieldEvent);
        data.put(fieldKey, array);
        sendJson(data);
    }

    public void sendMsgHave(long sn) {
        JSONObject data = new JSONObject();
        data.put(eventKey, haveEvent);
        data.put(snKey, sn);
        sendJson(data);
    }

    public void sendMsgLost(long sn) {
        JSONObject data = new JSONObject();
        data.put(eventKey, lostEvent);
        data.put(snKey, sn);
        sendJson(data);
    }

    public void sendMsgClose() {
        JSONObject data = new JSONObject();
        data.put(eventKey, closeEvent);
        sendJson(data);
    }

    public void sendPieceNotFound(String segId, long sn) {
        JSONObject data = new JSONObject();
        data.put(eventKey, pieceNotFoundEvent);
        data.put(snKey, sn);
        // The seg id is optional; when absent, the receiver's getString yields null for that
        // field.
        if (segId != null)
            data.put(segIdKey, segId);
        sendJson(data);
    }

    public void sendSegment(Segment segment) {
        // uploading is set before the header is sent and stays set even if sending fails, until a
        // PIECE_ACK arrives.
        uploading = true;

        // 计算piece个数
        int size = segment.getBuffer().length;
        int packetSize = config.getPacketSize();

        int numPieces;
        // Ceiling division: 2500 bytes with 1000-byte packets gives 3 pieces and 3000 gives 3; an
        // empty segment gives 0 pieces.
        if (size % packetSize == 0) {
            numPieces = size / packetSize;
        } else {
            numPieces = size / packetSize + 1;
        }

        // 发送segment头
        JSONObject data = new JSONObject();
        data.put(eventKey, pieceEvent);
        data.put(attachmentsKey, numPieces);
        data.put(segIdKey, segment.getSegId());
        data.put(snKey, segment.getSN());
        data.put(levelKey, segment.getLevel());
        data.put(sizeKey, size);
        // Pieces go out only after the header is accepted, since the receiver counts binary
        // messages against the header's attachment count.
        if (sendJson(data)) {
            // 切割数据
            ByteBuffer buffer = ByteBuffer.wrap(segment.getBuffer());
            List<ByteBuffer> pieces = new ArrayList<>(numPieces);
            while (buffer.hasRemaining()) {
                byte[] piece;
                // Full packets are cut first; only the last piece can be shorter.
                if (buffer.remaining() >= packetSize) {
                    piece = new byte[packetSize];
                    buffer.get(piece);
                } else {
                    piece = new byte[buffer.remaining()];
                    System.out.println("remain");
                    buffer.get(piece);
                }
                ByteBuffer pieceBuffer = ByteBuffer.wrap(piece);
                pieces.add(pieceBuffer);
            }
            // 发送数据
            for (int i=0; i<pieces.size(); i++) {
                ByteBuffer item = pieces.get(i);

                // simplechannel断连后就不应该再发送了
                if (simpleChannel != null && simpleChannel.isConnected()) {
                    boolean result = simpleChannel.sendBinary(item);
                    if (!result) {
                        Logger.w("datachannel send buffer error!");
                    }
                }
            }
        }
    }

    public void sendRequestSegmentMsg(String segId, long sn, boolean urgent) {
        // downloading is set before sending so isAvailable reports this channel busy as soon as a
        // request is issued.
        downloading = true;
        JSONObject data = new JSONObject();
        data.put(eventKey, requestEvent);
        data.put(snKey, sn);
        data.put(segIdKey, segId);
        data.put(urgentKey, urgent);
        sendJson(data);
    }

    /**
     * Same request without a seg id; the peer then identifies the segment by SN alone.
     */
    public void sendRequestSegmentMsg(long sn, boolean urgent) {
        downloading = true;
        JSONObject data = new JSONObject();
        data.put(eventKey, requestEvent);
        data.put(snKey, sn);
        data.put(urgentKey, urgent);
        sendJson(data);
    }

}
