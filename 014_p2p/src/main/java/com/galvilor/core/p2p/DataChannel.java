/*
 * Runs a segment-exchange protocol with one remote peer over a SimpleChannel, using JSON control
 * messages keyed by "event" plus binary chunks that carry segment bytes. A download starts in
 * loadSegmentFromPeer, which arms a timeout and sends REQUEST. The peer answers with a PIECE
 * header giving the size and chunk count, the chunks are gathered and assembled, and then
 * PIECE_ACK goes back. An upload sets the uploading flag in sendSegment. Requests that arrive
 * meanwhile are queued, and the next one is handed to the message listener when the peer's
 * PIECE_ACK arrives. Timer threads and channel callbacks both read and write the download fields.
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
import java.util.Timer;
import java.util.TimerTask;

public class DataChannel implements ChannelListener {

    public final static String DC_VERSION = "v2";
    private static String EVENT_REQUEST = "REQUEST";
    private static String EVENT_PIECE_NOT_FOUND = "PIECE_NOT_FOUND";
    private static String EVENT_PIECE = "PIECE";
    private static String EVENT_PIECE_ACK = "PIECE_ACK";
    private static String EVENT_BITFIELD = "BITFIELD";
    private static String EVENT_CHOKE = "CHOKE";
    private static String EVENT_UNCHOKE = "UNCHOKE";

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

    public String channelId;
    public String remotePeerId;
    public boolean isInitiator;
    public boolean connected;

    private SimpleChannel simpleChannel;
    private Timer connectTimer;
    private Timer loadTimer;
    private String segmentId;
    private boolean uploading;
    private boolean downloading;
    private boolean choked;
    /**
     * Sequence numbers the remote peer is known to hold. initBitField and bitFieldAddSN fill it,
     * and it is trimmed to a sliding window when trimBitField is set.
     */
    private HashSet<Long> bitField;
    private boolean trimBitField;

    /**
     * These describe the incoming transfer announced by the last PIECE header. They are read at
     * assembly time and echoed back in PIECE_ACK.
     */
    private String responseSegId;
    private long responseSN;
    private int responseSize;
    /**
     * Binary chunks still expected for the current transfer; any chunk arriving while this is zero
     * or below is dropped.
     */
    private int pendingPieceCount;
    private List<ByteBuffer> pieceBuffers;

    private DataChannelStateListener listener;
    /**
     * Volatile because the load-timeout thread reads and clears the callback while channel
     * callbacks also use it.
     */
    private volatile DataChannelMsgListener msgListener;
    private volatile SegmentLoaderCallback segmentCallback;

    /**
     * SNs the peer asked for while an upload was in progress. pollLast takes from the tail, so
     * urgent entries (added last) are served before non-urgent ones (added first).
     */
    private LinkedList<Long> requestQueue;
    private final P2pConfig config;

    public DataChannel(String userId, String remotePeerId, boolean initiator, P2pConfig config, DataChannelStateListener listener, boolean trim) {
        this.remotePeerId = remotePeerId;
        this.isInitiator = initiator;
        this.listener = listener;
        // Both sides derive the same id: user "a" with remote "b" as initiator gives "a-b", and
        // user "b" with remote "a" as non-initiator also gives "a-b".
        if (initiator) {
            this.channelId = String.format("%s-%s", userId, remotePeerId);
        } else {
            this.channelId = String.format("%s-%s", remotePeerId, userId);
        }
        this.bitField = new HashSet<>();
        this.requestQueue = new LinkedList<>();
        this.pieceBuffers = new ArrayList<>();
        this.trimBitField = trim;
        this.config = config;

        // This object is the SimpleChannel's listener, so open, close, fail, signal and message
        // events come back through the overrides below.
        simpleChannel = new SimpleChannel(channelId, isInitiator, config, this);
        // Fails the channel after 20000 ms unless simpleChannelDidOpen, close or dispose cancels
        // the timer first.
        connectTimer = new Timer();
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onConnectTimeout();
            }
        }, 20 * 1000);
    }

    /**
     * Runs on the loadTimer thread. It fails the pending load with the requested segmentId and
     * clears the callback, so a late PIECE for it reaches only the message listener.
     */
    private void onLoadTimeout() {

        loadTimer = null;
        if (segmentCallback != null) {
            synchronized (segmentCallback) {
                // Checked again under the lock because another path may have cleared the callback
                // between the first check and acquiring the monitor.
                if (segmentCallback != null) {
                    segmentCallback.onFailure(segmentId);
                    segmentCallback = null;
                }
            }
            Logger.w("datachannel timeout while downloading seg %s from %s", segmentId, remotePeerId);
        }
        // Cleared so isAvailable can report the channel free for another download.
        downloading = false;
    }

    private void onConnectTimeout() {
        Logger.w("dc %s connection timeout", channelId);

        if (listener != null)
            listener.onDataChannelFail(remotePeerId);
    }

    /**
     * Returns false without sending when there is no channel or it is not connected; sendSegment
     * relies on this to skip the binary chunks.
     */
    private boolean sendJson(JSONObject json) {
        if (simpleChannel == null || !simpleChannel.isConnected()) {
            return false;
        }
        boolean success = simpleChannel.sendJson(json);
        if (!success)
            Logger.w("datachannel send json error!");

        return success;
    }

    /**
     * Returns 0 to mean nothing to serve. For example, with the queue [5, 7, 9] it polls 9; if the
     * bitfield already holds 9, it sends PIECE_NOT_FOUND for 9 and recurses to 7.
     */
    private long pollRequestSN() {
        if (requestQueue.size() == 0) return 0;

        Long sn;
        if ((sn = requestQueue.pollLast()) == null) return 0;
        // skip requests for segments the peer already has
        if (bitFieldHasSN(sn)) {
            Logger.i("peer already has %d, notify peer", sn);
            sendPieceNotFound(null, sn);
            return pollRequestSN();
        } else {
            return sn;
        }
    }

    private void requestNextSegment() {
        // Cleared before polling so that, when the queue is empty, later requests go straight to
        // the listener instead of being queued.
        uploading = false;
        long sn = pollRequestSN();
        // Queued entries keep only the SN, so the listener receives a null seg id and
        // urgent=false.
        if (sn > 0) {
            if(msgListener != null) {
                synchronized (msgListener) {
                    if(msgListener != null)
                        msgListener.onDataChannelRequest(remotePeerId, null, sn, false);
                }
            }
        }
    }

    private void assembleResponse() {
        // Sums the unread bytes of each chunk. For example, 65536 + 65536 + 18928 = 150000 matches
        // an announced size of 150000, so the chunks are assembled.
        long totalSize = 0;
        for (ByteBuffer buffer : pieceBuffers) {
            totalSize += buffer.remaining();
        }

        int expectedSize = responseSize;
        if (totalSize == expectedSize) {
            // Each put drains a chunk's remaining bytes; flip then sets the limit to the bytes
            // written and the position to zero for readers.
            ByteBuffer responseBuffer = ByteBuffer.allocate(expectedSize);
            for (ByteBuffer buffer : pieceBuffers) {
                responseBuffer.put(buffer);
            }
            responseBuffer.flip();
            // Only the requested segment ends the pending load; another one (a late prefetch) leaves
            // the callback and its timeout waiting.
            if (segmentCallback != null && responseSegId.equals(segmentId)) {
                if (loadTimer != null) {
                    loadTimer.cancel();
                    loadTimer = null;
                }
                try {
                    // The backing array holds exactly the segment because the buffer was allocated
                    // at expectedSize.
                    byte[] segData = responseBuffer.array();

                    if (responseSegId.equals(segmentId) && segmentCallback != null) {
                        segmentCallback.onResponse(segData, Segment.getDefaultContentType());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (segmentCallback != null)
                        segmentCallback.onFailure(responseSegId);
                }
                finally {
                    // Clearing here covers both the success and the IOException paths, so one load
                    // reports at most once.
                    segmentCallback = null;
                }


            }
            // The message listener gets every complete transfer, including ones that do not match
            // the pending segmentId.
            if(msgListener != null) {
                synchronized (msgListener) {
                    if(msgListener != null)
                        msgListener.onDataChannelResponse(remotePeerId, responseSegId, responseBuffer);
                }
            }

        } else {
            // On a size mismatch the pending load fails with responseSegId, whether or not that
            // matches segmentId.
            Logger.e("expectedSize %d not equal to totalSize %d!", expectedSize, totalSize);
            if (segmentCallback != null) {
                if (loadTimer != null) {
                    loadTimer.cancel();
                    loadTimer = null;
                }
                segmentCallback.onFailure(responseSegId);
                segmentCallback = null;
            }
        }
        // Both paths reset the chunk list and the downloading flag so the next PIECE starts clean.
        pieceBuffers.clear();
        downloading = false;
    }

    private void handleRequest(JSONObject json) {
        boolean urgent = json.getBooleanValue(KEY_URGENT);
        String segId = json.getString(KEY_SEG_ID);
        long sn = json.getLongValue(KEY_SN);
        // While uploading, only the SN is queued and the seg id from the message is not kept.
        if (uploading) {
            Logger.d("rcvdReqQueue push %d", sn);
            // urgent requests go to the end that is polled first
            if (urgent) {
                requestQueue.addLast(sn);
            } else {
                requestQueue.addFirst(sn);
            }
        } else {
            if(msgListener != null) {
                synchronized (msgListener) {
                    if(msgListener != null)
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

    public void setMsgListener(DataChannelMsgListener msgListener) {
        this.msgListener = msgListener;
    }


    @Override
    public void onSignal(JSONObject signal) {
        // Passes signaling produced by SimpleChannel to the state listener, tagged with the remote
        // peer id; receiveSignal handles the opposite direction.
        listener.onDataChannelSignal(remotePeerId, signal);
    }

    @Override
    public void simpleChannelDidOpen(String id) {
        Logger.i("simplechannel open");
        // The connected flag keeps the open notification from being raised more than once.
        connectTimer.cancel();
        if (!connected) {
            listener.onDataChannelOpen(remotePeerId);
            connected = true;
        }
    }

    @Override
    public void simpleChannelDidClose(String id) {
        Logger.i("simplechannel closed");

        listener.onDataChannelClose(remotePeerId);
    }

    @Override
    public void simpleChannelDidFail(String id) {
        Logger.i("simplechannel failed");
        listener.onDataChannelFail(remotePeerId);
    }

    @Override
    public void didReceiveBinaryMessage(ByteBuffer buffer) {
        // Chunks are counted against the attachments number from the last PIECE header.
        if (pendingPieceCount <= 0) {
            Logger.w("datachannel received unexpected binary piece");
            return;
        }
        pieceBuffers.add(buffer);
        pendingPieceCount--;
        if (pendingPieceCount == 0) {

            // Assembly runs before the ack. The ack is sent even when the sizes did not match, and
            // it is what moves the uploader on to its next queued request.
            assembleResponse();
            JSONObject pieceAckMsg = new JSONObject();
            pieceAckMsg.put(KEY_EVENT, EVENT_PIECE_ACK);
            pieceAckMsg.put(KEY_SN, responseSN);
            pieceAckMsg.put(KEY_SEG_ID, responseSegId);
            pieceAckMsg.put(KEY_SIZE, responseSize);
            sendJson(pieceAckMsg);
        }
    }

    @Override
    public void didReceiveJSONMessage(JSONObject json) {
        String event = json.getString(KEY_EVENT);

        if (event.equals(EVENT_BITFIELD)) {

            JSONArray bitField = json.getJSONArray(KEY_FIELD);

            listener.onDataChannelBitField(remotePeerId, bitField);

        }
        else if (event.equals(EVENT_REQUEST)) {

            handleRequest(json);

        }
        else if (event.equals(EVENT_PIECE_NOT_FOUND)) {

            Logger.d("Receive DC_PIECE_NOT_FOUND");
            String segId = json.getString(KEY_SEG_ID);
            long sn = json.getLongValue(KEY_SN);
            if(msgListener != null) {
                synchronized (msgListener) {
                    if(msgListener != null)
                        msgListener.onDataChannelPieceNotFound(remotePeerId, segId, sn);
                }
            }

            // Only a matching seg id fails the pending load; the form sent from pollRequestSN
            // carries no seg id, so it just clears downloading.
            if (segmentCallback != null && segId != null && segId.equals(segmentId)) {
                if (loadTimer != null) {
                    loadTimer.cancel();
                    loadTimer = null;
                }
                segmentCallback.onFailure(segId);
                segmentCallback = null;
            }
            downloading = false;
        }
        else if (event.equals(EVENT_PIECE)) {

            // A new header replaces the chunk list, so chunks left over from an unfinished earlier
            // transfer are discarded.
            responseSegId = json.getString(KEY_SEG_ID);
            responseSN = json.getLongValue(KEY_SN);
            int level = json.getIntValue(KEY_LEVEL);
            responseSize = json.getIntValue(KEY_SIZE);
            pendingPieceCount = json.getIntValue(KEY_ATTACHMENTS);
            pieceBuffers = new ArrayList<>();

        }
        else if (event.equals(EVENT_PIECE_ACK)) {

            Logger.d("Receive DC_PIECE_ACK");
            // This ack is for our own upload, so the next queued request is started before the
            // listener is notified.
            requestNextSegment();
            String segId = json.getString(KEY_SEG_ID);
            long sn = json.getLongValue(KEY_SN);
            long size = json.getLongValue(KEY_SIZE);
            if(msgListener != null) {
                synchronized (msgListener) {
                    if(msgListener != null)
                        msgListener.onDataChannelPieceAck(remotePeerId, segId, sn, size);
                }
            }

        }
        else if (event.equals(EVENT_HAVE)) {

            long sn = json.getLongValue(KEY_SN);
            if(msgListener != null) {
                synchronized (msgListener) {
                    if(msgListener != null)
                        msgListener.onDataChannelHaveSN(remotePeerId, sn);
                }
            }
        }
        else if (event.equals(EVENT_LOST)) {

            long sn = json.getLongValue(KEY_SN);
            if(msgListener != null) {
                synchronized (msgListener) {
                    if(msgListener != null)
                        msgListener.onDataChannelLostSN(remotePeerId, sn);
                }
            }
        }
        else if (event.equals(EVENT_CLOSE)) {
            Logger.d("Receive DC_CLOSE");
        }
        else if (event.equals(EVENT_CHOKE) || event.equals(EVENT_UNCHOKE)) {
            // choke messages are ignored
        } else {
            Logger.w("unknown dc event");
            Logger.d(json);
        }
    }


    /**
     * As the four-argument form, with the configured peer download timeout.
     */
    public void loadSegmentFromPeer(String segId, long sn, SegmentLoaderCallback callback) {
        loadSegmentFromPeer(segId, sn, callback, config.getDcDownloadTimeout());
    }

    /**
     * Only one load is tracked at a time: the callback and segmentId overwrite any earlier ones,
     * and the request is always sent as urgent.
     */
    public void loadSegmentFromPeer(final String segId, long sn, SegmentLoaderCallback callback, long timeout) {
        segmentCallback = callback;
        this.segmentId = segId;
        // an earlier request's timer must not fail this one
        if (loadTimer != null) {
            loadTimer.cancel();
        }
        loadTimer = new Timer();
        loadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onLoadTimeout();
            }
        }, timeout);
        // the request goes out once its timeout is set, so a quick answer finds it
        sendRequestSegmentMsg(segId, sn, true);
    }

    public boolean isAvailable() {
        // True only when the channel is open, no download is pending, and the channel is not
        // choked.
        return connected && !downloading && !choked;
    }

    public void close() {
        // CLOSE is sent first because sendJson drops messages once the channel is no longer
        // connected.
        sendMsgClose();

        if (loadTimer != null) {
            loadTimer.cancel();
            loadTimer = null;
        }
        connectTimer.cancel();
        if (simpleChannel != null && simpleChannel.isConnected()) {
            simpleChannel.close();
            connected = false;
        }
    }

    /**
     * Only stops the connect timer; the load timer and the channel are left as they are.
     */
    public void dispose() {
        connectTimer.cancel();
        Logger.i("datachannel disposed");
    }

    public void receiveSignal(JSONObject signal) {
        simpleChannel.onReceiveSignal(signal);
    }

    /**
     * Replaces the whole set with the peer's announced SNs.
     */
    public void initBitField(JSONArray bitfield) {
        bitField.clear();
        for (int i = 0; i < bitfield.size(); i++) {
            bitField.add(bitfield.getLong(i));
        }
    }

    public void bitFieldAddSN(Long sn) {
        if (sn != null) {
            bitField.add(sn);
            // keep only the most recent 60 sequence numbers
            if (trimBitField) {
                // For example, adding 100 removes 40, leaving 41 through 100 when SNs arrive
                // consecutively. Adding 60 computes 0, so nothing is removed.
                long oldSN = sn - 60;
                if (oldSN > 0) {
                    bitField.remove(oldSN);
                    Logger.d("datachannel bitmap remove " + oldSN);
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

    public void sendBitfield(HashSet<Long> idList) {
        JSONArray array = new JSONArray(new ArrayList<Object>(idList));
        JSONObject data = new JSONObject();
        data.put(KEY_EVENT, EVENT_BITFIELD);
        data.put(KEY_FIELD, array);
        sendJson(data);
    }

    public void sendMsgHave(long sn) {
        JSONObject data = new JSONObject();
        data.put(KEY_EVENT, EVENT_HAVE);
        data.put(KEY_SN, sn);
        sendJson(data);
    }

    public void sendMsgLost(long sn) {
        JSONObject data = new JSONObject();
        data.put(KEY_EVENT, EVENT_LOST);
        data.put(KEY_SN, sn);
        sendJson(data);
    }

    public void sendMsgClose() {
        JSONObject data = new JSONObject();
        data.put(KEY_EVENT, EVENT_CLOSE);
        sendJson(data);
    }

    /**
     * The seg_id field is left out when segId is null.
     */
    public void sendPieceNotFound(String segId, long sn) {
        JSONObject data = new JSONObject();
        data.put(KEY_EVENT, EVENT_PIECE_NOT_FOUND);
        data.put(KEY_SN, sn);
        if (segId != null)
            data.put(KEY_SEG_ID, segId);
        sendJson(data);
    }

    public void sendSegment(Segment segment) {
        // Stays true until the peer's PIECE_ACK triggers requestNextSegment.
        uploading = true;
        int totalSize = segment.getBuffer().length;
        int sendChunkSize = 1024 * 64;
        int pieceCount;
        // Ceiling division: 150000 bytes gives 150000 / 65536 = 2 with a remainder, so 3 pieces.
        if (totalSize % sendChunkSize == 0) {
            pieceCount = totalSize / sendChunkSize;
        } else {
            pieceCount = totalSize / sendChunkSize + 1;
        }

        JSONObject data = new JSONObject();
        data.put(KEY_EVENT, EVENT_PIECE);
        data.put(KEY_ATTACHMENTS, pieceCount);
        data.put(KEY_SEG_ID, segment.getSegId());
        data.put(KEY_SN, segment.getSN());
        data.put(KEY_LEVEL, segment.getLevel());
        data.put(KEY_SIZE, totalSize);
        boolean sendOk = sendJson(data);
        // Chunks follow only after the header has gone out, so the receiver knows how many to
        // expect before any arrive.
        if (sendOk) {
            // split the segment into 64 KB binary chunks
            ByteBuffer buffer = ByteBuffer.wrap(segment.getBuffer());
            List<ByteBuffer> chunks = new ArrayList<>(pieceCount);
            byte[] byteArray;
            while (buffer.hasRemaining()) {
                if (buffer.remaining() >= sendChunkSize) {
                    byteArray = new byte[sendChunkSize];
                    buffer.get(byteArray);
                    chunks.add(ByteBuffer.wrap(byteArray));
                } else {
                    byteArray = new byte[buffer.remaining()];
                    buffer.get(byteArray);
                    chunks.add(ByteBuffer.wrap(byteArray));
                }
            }

            for (int i = 0; i < chunks.size(); i++) {
                ByteBuffer chunk = chunks.get(i);
                // Connectivity is checked per chunk, so if the channel drops partway through, the
                // remaining chunks are skipped.
                if (simpleChannel != null && simpleChannel.isConnected()) {
                    boolean sent = simpleChannel.sendBinary(chunk);
                    if (!sent) {
                        Logger.w("datachannel send buffer error!");
                    }
                }
            }

        }
    }

    public void sendRequestSegmentMsg(String segId, long sn, boolean urgent) {

        // Marked as downloading even when sendJson fails to send the request.
        downloading = true;
        JSONObject data = new JSONObject();
        data.put(KEY_EVENT, EVENT_REQUEST);
        data.put(KEY_SN, sn);
        data.put(KEY_SEG_ID, segId);
        data.put(KEY_URGENT, urgent);
        sendJson(data);
    }

    /**
     * This form omits seg_id, so the receiving handleRequest sees a null segment id.
     */
    public void sendRequestSegmentMsg(long sn, boolean urgent) {

        downloading = true;
        JSONObject data = new JSONObject();
        data.put(KEY_EVENT, EVENT_REQUEST);
        data.put(KEY_SN, sn);
        data.put(KEY_URGENT, urgent);
        sendJson(data);
    }

}
