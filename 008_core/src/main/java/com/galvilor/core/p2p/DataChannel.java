/*
 * Manages one peer-to-peer connection over a PeerTransport, exchanging JSON control events and
 * binary chunks to share stream segments by serial number (SN). The transport reports opens,
 * closes, failures, signals and messages through the SimpleChannelListener callbacks; lifecycle
 * events go to the state listener and segment traffic to the message listener. A download follows
 * a fixed order: a PIECE header sets the size and chunk count, chunks accumulate until the count
 * reaches zero, then the data is checked, handed on and acknowledged with PIECE_ACK. Requests
 * arriving during an upload wait in a queue until that ACK.
 */
package com.galvilor.core.p2p;

import android.support.annotation.NonNull;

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

public class DataChannel implements SimpleChannelListener, Comparable<DataChannel> {

    public static final String DC_VERSION = "v2";

    private PeerTransport transport;

    private Timer timer;
    private TimerTask connectTimeoutTask;
    private TimerTask segmentTimeoutTask;
    /**
     * segId of the pending fetch; a piece for any other segId does not complete it as a success.
     */
    private String criticalSegId;
    /**
     * Callback for the single fetch started by loadSegmentFromPeer; it is set to null after it
     * reports, so later events find nothing to notify.
     */
    private volatile SegmentLoaderCallback segmentCallback;
    private volatile DataChannelStateListener stateListener;
    private volatile DataChannelMsgListener msgListener;
    public boolean isInitiator;
    public volatile boolean connected;
    /**
     * True from a sent request until the piece is handled, reported not found, or times out.
     */
    private volatile boolean downloading;
    /**
     * True from sendSegment until serveNextRequest runs on the peer's PIECE_ACK.
     */
    private volatile boolean uploading;
    /**
     * Set by a remote CHOKE, by shareOnly or by checkIfNeedChoke; cleared only by a remote
     * UNCHOKE.
     */
    private volatile boolean choked;
    /**
     * Counts checkIfNeedChoke calls since the last successful fetch of the critical segment.
     */
    private int chokeCounter = 0;

    public String channelId;
    public String remotePeerId;
    /**
     * SNs tracked for the remote peer; pollRequestSN treats a hit as the peer already holding that
     * segment.
     */
    private Set<Long> bitField;
    /**
     * Requests that arrive while uploading; urgent SNs go to the tail, others to the head, and
     * pollRequestSN takes from the tail.
     */
    private LinkedList<Long> requestQueue;
    /**
     * Fixed at 65536 bytes, both for splitting uploads and for sizing getLoadedBuffer.
     */
    private int chunkSize;
    private final String remoteChannelName;
    /**
     * When set, adding SN n to bitField drops n - 60.
     */
    private final boolean trimOldSN;

    /**
     * Chunks of the piece in progress; a fresh list replaces it on each PIECE header.
     */
    private List<ByteBuffer> receivedChunks;

    /**
     * Header values of the piece being received; remainingAttachments counts down once per binary
     * message.
     */
    private long pieceSN;
    private String pieceSegId;
    private int remainingAttachments;
    private int pieceSize;
    /**
     * Taken when a request is sent and used to time the transfer for weight.
     */
    private long requestTime;
    /**
     * Running average speed in bytes per millisecond over weightSamples completed pieces; 0 means
     * no sample yet.
     */
    private int weight = 0;
    private int weightSamples = 0;

    public String platform;

    public DataChannel(String selfPeerId, String remotePeerId, boolean isInitiator, P2pConfig p2pConfig, DataChannelStateListener listener, boolean trimOldSN, String remoteChannelName) {
        this.remotePeerId = remotePeerId;
        this.isInitiator = isInitiator;
        this.stateListener = listener;

        if (isInitiator) {
            // Both ends put the initiator's id first, so the ids match: with peers A and B and A
            // initiating, A builds A-B, and B, not initiating, also builds A-B.
            channelId = String.format("%s-%s", selfPeerId, remotePeerId);
        } else {
            channelId = String.format("%s-%s", remotePeerId, selfPeerId);
        }

        platform = "unknown";
        bitField = new HashSet<>();
        requestQueue = new LinkedList<>();
        receivedChunks = new CopyOnWriteArrayList<>();
        chunkSize = 65536;
        this.trimOldSN = trimOldSN;
        this.remoteChannelName = remoteChannelName;

        transport = new PeerTransport(channelId, isInitiator, p2pConfig, this);

        timer = new Timer();
        connectTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                onConnectTimeout();
            }
        };
        // Gives the channel 30 seconds to open; simpleChannelDidOpen cancels the task, otherwise
        // onConnectTimeout reports failure.
        timer.schedule(connectTimeoutTask, 30000L);
        Logger.d("create timer for " + channelId);
    }

    /**
     * A channel whose BITFIELD names no stream, as 010's TrackerClient makes them.
     */
    public DataChannel(String selfPeerId, String remotePeerId, boolean isInitiator, P2pConfig p2pConfig, DataChannelStateListener listener, boolean trimOldSN) {
        this(selfPeerId, remotePeerId, isInitiator, p2pConfig, listener, trimOldSN, null);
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
        return pieceSN;
    }

    public int getCurrentBufArrSize() {
        return receivedChunks.size();
    }

    public int getWeight() {
        return weight;
    }

    /**
     * Joins all received chunks in arrival order, copying each chunk's whole backing array.
     * Capacity is the larger of chunkSize times the count and the real total, and the result is
     * trimmed to the bytes written: with chunks of 65536 and 100 bytes, capacity is 131072 and
     * 65636 bytes are returned.
     */
    public byte[] getLoadedBuffer() {
        ByteBuffer buffer;
        int numChunks = receivedChunks.size();
        long dataSize = 0;
        for (int i = 0; i < numChunks; i++) {
            dataSize += receivedChunks.get(i).array().length;
        }
        buffer = ByteBuffer.allocate((int) Math.max((long) chunkSize * numChunks, dataSize));
        for (int i = 0; i < numChunks; i++) {
            buffer.put(receivedChunks.get(i).array());
        }
        buffer.flip();
        return Arrays.copyOf(buffer.array(), buffer.limit());
    }

    public void setMsgListener(DataChannelMsgListener listener) {
        this.msgListener = listener;
    }

    public void unregisterMsgListener() {
        msgListener = null;
    }

    public void unregisterListener() {
        this.stateListener = null;
    }

    @Override
    public void onSignal(JSONObject msg) {
        if (stateListener != null) {
            stateListener.onDataChannelSignal(remotePeerId, msg);
        }
    }

    @Override
    public void simpleChannelDidOpen(String channelId) {
        Logger.d("simplechannel opened " + channelId);
        connectTimeoutTask.cancel();
        // connected is set only when a state listener is present, so an open with no listener
        // leaves the channel unavailable and lets a later open report again.
        if (!connected)
            if (stateListener != null) {
                stateListener.onDataChannelOpen(remotePeerId);
                connected = true;
            }
    }

    @Override
    public void simpleChannelDidClose(String channelId) {
        Logger.d("simplechannel closed " + channelId);
        if (stateListener != null) {
            stateListener.onDataChannelClose(remotePeerId);
        }
    }

    @Override
    public void simpleChannelDidFail(String channelId) {
        Logger.d("simplechannel failed " + channelId);
        if (stateListener != null) {
            stateListener.onDataChannelFail(remotePeerId);
        }
    }

    @Override
    public void didReceiveBinaryMessage(ByteBuffer msg) {
        receivedChunks.add(msg);
        // Counts down the attachments announced by the PIECE header, which must arrive before its
        // chunks.
        remainingAttachments--;
        if (remainingAttachments == 0) {
            long cost = System.currentTimeMillis() - requestTime;
            // Speed is bytes per millisecond, with cost floored at 1 ms. The weight is an integer
            // running mean: with weight 100 over one sample and a new speed of 200, it becomes
            // (100*1+200)/2 = 150.
            int speed = (int) (pieceSize / Math.max(1, cost));
            weight = (weight * weightSamples + speed) / (++weightSamples);

            handleBinaryData();

            // The ACK goes out after handleBinaryData whether or not the size check passed, which
            // lets the sender serve its next queued request.
            JSONObject ack = new JSONObject();
            ack.put("event", "PIECE_ACK");
            ack.put("sn", pieceSN);
            ack.put("seg_id", pieceSegId);
            ack.put("size", pieceSize);
            sendJson(ack);

        }
    }

    @Override
    public void didReceiveJSONMessage(JSONObject msg) {
        String event = msg.getString("event");
        if (event.equals("BITFIELD")) {
            // Checked only when the peer names a channel; a different name, or any name when this
            // side has none, closes the channel.
            String remoteChannelName = msg.getString("channel");
            if (remoteChannelName != null) {
                if (!remoteChannelName.equals(this.remoteChannelName)) {
                    Logger.w("peer channel " + remoteChannelName + " not matched!");
                    close();
                    return;
                }
            }
            String peerPlatform = msg.getString("platform");
            if (peerPlatform != null) {
                // Unrecognised values leave platform as it was, "unknown" by default.
                switch (peerPlatform) {
                    case "ANDROID":
                        platform = "ANDROID";
                        break;
                    case "IOS":
                        platform = "IOS";
                        break;
                    case "WEB":
                        platform = "WEB";
                        break;
                }
            }
            Logger.i(remotePeerId + " platform " + platform);
            JSONArray field = msg.getJSONArray("field");
            if (stateListener != null) {
                stateListener.onDataChannelBitField(remotePeerId, field);
            }

        } else if (event.equals("REQUEST")) {
            handleRequest(msg);
        } else if (event.equals("PIECE_NOT_FOUND")) {
            Logger.d("Receive DC_PIECE_NOT_FOUND");
            String segId = msg.getString("seg_id");
            long sn = msg.getLongValue("sn");
            // Listener calls follow one pattern: test the volatile field, lock the listener
            // object, then test again, so a listener cleared by unregisterMsgListener in between
            // is not called.
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) {
                        msgListener.onDataChannelPieceNotFound(remotePeerId, segId, sn);
                    }
                }
            }
            // Fails the pending fetch only when the missing segment is the critical one;
            // downloading is cleared either way.
            if (segmentCallback != null && segId != null && segId.equals(criticalSegId)) {
                if (segmentTimeoutTask != null) {
                    segmentTimeoutTask.cancel(); // 取消超时任务
                }
                segmentCallback.onFailure(segId);
                segmentCallback = null;
            }
            downloading = false;
        } else if (event.equals("PIECE")) {
            String segId = msg.getString("seg_id");
            long sn = msg.getLongValue("sn");
            int size = msg.getIntValue("size");
            // The PIECE header starts a new transfer: the counters are set and the chunk list is
            // replaced before any chunk of it arrives.
            remainingAttachments = msg.getIntValue("attachments");

            receivedChunks = new CopyOnWriteArrayList<>();
            pieceSegId = segId;
            pieceSN = sn;
            pieceSize = size;
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) {
                        msgListener.onDataChannelPiece(remotePeerId, segId, sn);
                    }
                }
            }
        } else if (event.equals("PIECE_ACK")) {
            Logger.d("Receive DC_PIECE_ACK");
            // The peer has received our upload, so uploading ends and the next queued request, if
            // any, is passed on.
            serveNextRequest();
            String segId = msg.getString("seg_id");
            long sn = msg.getLongValue("sn");
            long size = msg.getLongValue("size");
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) {
                        msgListener.onDataChannelPieceAck(remotePeerId, segId, sn, size);
                    }
                }
            }
        } else if (event.equals("HAVE")) {
            long sn = msg.getLongValue("sn");
            Logger.d("Receive DC_HAVE " + sn);
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) {
                        msgListener.onDataChannelHaveSN(remotePeerId, sn);
                    }
                }
            }
        } else if (event.equals("LOST")) {
            long sn = msg.getLongValue("sn");
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) {
                        msgListener.onDataChannelLostSN(remotePeerId, sn);
                    }
                }
            }
        } else if (event.equals("CLOSE")) {
            Logger.d("Receive DC_CLOSE");
            // The peer's close is passed on only while the transport still reports connected.
            if (transport.isConnected()) {
                if (stateListener != null) {
                    stateListener.onDataChannelClose(remotePeerId);
                }
            }
        } else if (event.equals("CHOKE")) {
            Logger.i("choke peer " + remotePeerId);
            choked = true;
        } else if (event.equals("UNCHOKE")) {
            Logger.i("unchoke peer " + remotePeerId);
            choked = false;
        } else {
            Logger.w("unknown dc event");
            Logger.d(msg);
        }
    }

    private void sendRequest(String segId, long sn, boolean urgent) {
        synchronized (this) {
            downloading = true;
        }
        JSONObject msg = new JSONObject();
        msg.put("event", "REQUEST");
        msg.put("sn", sn);
        msg.put("seg_id", segId);
        msg.put("urgent", urgent);
        sendJson(msg);
        requestTime = System.currentTimeMillis();
    }

    /**
     * Starts the single tracked fetch: an earlier timeout is cancelled and an earlier callback
     * replaced without being told, then a timeout of the given milliseconds is armed and an urgent
     * REQUEST sent.
     */
    public void loadSegmentFromPeer(String segId, long sn, SegmentLoaderCallback callback, long timeout) {
        if (segmentTimeoutTask != null) {
            segmentTimeoutTask.cancel();
        }
        this.segmentCallback = callback;
        criticalSegId = segId;
        segmentTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                onSegmentTimeout();
            }
        };
        timer.schedule(segmentTimeoutTask, timeout);
        // the request goes out once its timeout is set, so a quick answer finds it
        sendRequest(segId, sn, true);
    }

    private void onSegmentTimeout() {
        Logger.w("datachannel timeout while downloading seg %s from %s", criticalSegId, remotePeerId);
        // Fails the pending fetch under criticalSegId and clears the callback; downloading is
        // released so the channel becomes available again.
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

    private void onConnectTimeout() {
        Logger.w("dc %s connection timeout", channelId);
        if (stateListener != null) {
            stateListener.onDataChannelFail(remotePeerId);
        }
    }

    /**
     * Available means open, not waiting on a download, and not choked.
     */
    public boolean isAvailable() {
        if (connected && !downloading && !choked)
            return true;
        return false;
    }

    /**
     * Closes gracefully when the transport is connected and disposes it otherwise; the Timer is
     * cancelled and dropped, so no timeout task runs afterwards.
     */
    public void close() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (transport != null) {
            if (transport.isConnected()) {
                transport.close();
            } else {
                transport.dispose();
            }
            connected = false;
        }
    }

    /**
     * Unlike close, always disposes the transport and clears connected even when there is no
     * transport.
     */
    public void dispose() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        connected = false;
        if (transport != null) {
            transport.dispose();
        }
    }

    public void receiveSignal(JSONObject data) {
        transport.receiveSignal(data);
    }

    public void initBitField(JSONArray jsonArray) {
        // Replaces the whole set with the SNs in the array.
        bitField.clear();
        for (int i=0; i<jsonArray.size();i++) {
            bitField.add(jsonArray.getLong(i));
        }
    }

    public void bitFieldAddSN(Long value) {
        if (value == null) return;
        bitField.add(value);
        if (trimOldSN) {
            // Keeps a sliding window: adding SN 100 removes SN 40, while for SNs up to 60 nothing
            // is removed.
            Long sn = value - 60;
            if (sn > 0) {
                bitField.remove(sn);
                Logger.d("datachannel bitmap remove " + sn);
            }
        }
    }

    public void bitFieldRemoveSN(Long value) {
        if (value == null) return;
        bitField.remove(value);
    }

    public boolean bitFieldHasSN(Long sn) {
        return bitField.contains(sn);
    }

    /**
     * Sends the given set, not bitField, tagged with this platform and the channel name, which the
     * receiver compares as didReceiveJSONMessage does.
     */
    public void sendBitfield(HashSet<Long> bitfield) {
        JSONArray jsonArray = new JSONArray(new ArrayList<>(bitfield));
        JSONObject msg = new JSONObject();
        msg.put("event", "BITFIELD");
        msg.put("field", jsonArray);
        msg.put("platform", "ANDROID");
        msg.put("channel", remoteChannelName);
        sendJson(msg);
    }

    public void sendMsgHave(long sn) {
        JSONObject msg = new JSONObject();
        msg.put("event", "HAVE");
        msg.put("sn", sn);
        sendJson(msg);
    }

    public void sendMsgLost(long sn) {
        JSONObject msg = new JSONObject();
        msg.put("event", "LOST");
        msg.put("sn", sn);
        sendJson(msg);
    }

    public void sendMsgClose() {
        JSONObject msg = new JSONObject();
        msg.put("event", "CLOSE");
        sendJson(msg);
    }

    public void sendMsgChoke() {
        JSONObject msg = new JSONObject();
        msg.put("event", "CHOKE");
        sendJson(msg);
    }

    public void sendMsgUnchoke() {
        JSONObject msg = new JSONObject();
        msg.put("event", "UNCHOKE");
        sendJson(msg);
    }

    /**
     * Returns false without sending when there is no transport or it is not connected.
     */
    private boolean sendJson(JSONObject jsonObject) {
        if (transport != null && transport.isConnected()) {
            boolean ok = transport.sendJson(jsonObject);
            if (!ok) {
                Logger.w("datachannel send json error!");
            }
            return ok;
        }
        return false;
    }

    /**
     * segId is omitted when null, as when pollRequestSN rejects a queued SN whose segId was not
     * kept.
     */
    public void sendPieceNotFound(String segId, long sn) {
        JSONObject msg = new JSONObject();
        msg.put("event", "PIECE_NOT_FOUND");
        msg.put("sn", sn);
        if (segId != null)
            msg.put("seg_id", segId);
        sendJson(msg);
    }

    public void sendSegment(Segment segment) {
        if (segment == null) return;
        // Stays set until serveNextRequest runs on the peer's PIECE_ACK.
        uploading = true;
        byte[] buffer = segment.getBuffer();
        int total = buffer.length;
        int blockCount;
        // The block count is the ceiling of size over chunkSize: 150000 bytes give two full blocks
        // plus one of 18928 bytes, so 3.
        if (total % chunkSize == 0) {
            blockCount = total / chunkSize;
        } else {
            blockCount = total / chunkSize + 1;
        }
        JSONObject msg = new JSONObject();
        msg.put("event", "PIECE");
        msg.put("attachments", blockCount);
        msg.put("seg_id", segment.getSegId());
        msg.put("sn", segment.getSN());
        msg.put("level", segment.getLevel());
        msg.put("size", total);
        // Chunks are sent only after the header went out, since the receiver takes the size and
        // count from it.
        if (sendJson(msg)) {
            ByteBuffer data = ByteBuffer.wrap(buffer);
            List<ByteBuffer> blocks = new ArrayList<>(blockCount);
            while (data.hasRemaining()) {
                byte[] dst;
                if (data.remaining() >= chunkSize) {
                    dst = new byte[chunkSize];
                    data.get(dst); //截取
                } else {
                    dst = new byte[data.remaining()];
                    data.get(dst);
                }
                blocks.add(ByteBuffer.wrap(dst));
            }
            for (int i = 0; i < blocks.size(); i++) {
                ByteBuffer block = blocks.get(i);
                // Each chunk rechecks the connection; a failed send is logged and the remaining
                // chunks are still sent.
                if (transport != null && transport.isConnected() && !transport.sendBinary(block)) {
                    Logger.w("datachannel send buffer error!");
                }
            }

        }
    }

    /**
     * Like sendRequest but with no seg_id and no callback or timeout, so completion is seen only
     * through the message listener.
     */
    public void sendRequestSegmentMsg(long sn, boolean urgent) {
        synchronized (this) {
            downloading = true;
        }
        JSONObject request = new JSONObject();
        request.put("event", "REQUEST");
        request.put("sn", sn);
        request.put("urgent", urgent);
        sendJson(request);
        requestTime = System.currentTimeMillis();
    }

    private void handleRequest(JSONObject data) {
        boolean urgent = data.getBooleanValue("urgent");
        String segId = data.getString("seg_id");
        long sn = data.getLongValue("sn");

        // During an upload, requests are queued with only their SN, and their segId is dropped.
        if (uploading) {
            Logger.d("rcvdReqQueue push %d", sn);
            // Because pollRequestSN takes from the tail, urgent requests are served newest first
            // and before any normal one, while normal ones come out oldest first: queuing normal
            // 5, normal 6 and urgent 7 gives [6, 5, 7], served as 7, 5, 6.
            if (urgent) {
                requestQueue.addLast(sn);
            } else {
                requestQueue.addFirst(sn);
            }
        } else {
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) {
                        msgListener.onDataChannelRequest(remotePeerId, segId, sn, urgent);
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when nothing is left to serve; SNs found in bitField are answered with
     * PIECE_NOT_FOUND and skipped by recursing to the next one.
     */
    private long pollRequestSN() {
        if (requestQueue.isEmpty()) return 0;
        Long value = requestQueue.pollLast();
        if (value == null) {
            return 0;
        } else {
            if (bitFieldHasSN(value)) {
                Logger.i("peer already has %d, notify peer", value);
                sendPieceNotFound(null, value);
                return pollRequestSN();
            }
        }
        return value;
    }

    /**
     * Queued requests are replayed as non-urgent and with no segId.
     */
    private void serveNextRequest() {
        uploading = false;
        long reqSN = pollRequestSN();
        if (reqSN > 0) {
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) {
                        msgListener.onDataChannelRequest(remotePeerId, null, reqSN, false);
                    }
                }
            }
        }
    }

    /**
     * Sums the remaining bytes of all chunks and accepts the piece only when that equals the
     * announced size.
     */
    private void handleBinaryData() {
        Logger.d("handleBinaryData " + pieceSegId);
        ByteBuffer buffer;
        int totalSize = 0;

        for (ByteBuffer chunk: receivedChunks) {
            totalSize += chunk.remaining();
        }

        // processing buffer
        if (totalSize == pieceSize) {
            buffer = ByteBuffer.allocate(pieceSize);
            for (ByteBuffer chunk: receivedChunks) {
                buffer.put(chunk);
            }

            buffer.flip(); // 使limit的值为当前position的值，并且将position的值设为0

            if (segmentCallback != null) {
                if (segmentTimeoutTask != null) {
                    segmentTimeoutTask.cancel(); // 取消超时任务
                }
                try {
                    // The buffer was allocated at exactly pieceSize, so its backing array holds
                    // just the piece.
                    byte[] array = buffer.array();
                    // Data for another segment fails the pending fetch under that segment's id;
                    // only a match resets chokeCounter.
                    if (pieceSegId.equals(criticalSegId)) {
                        if (segmentCallback != null) {
                            segmentCallback.onResponse(array, Segment.getDefaultContentType());
                        }
                        chokeCounter = 0;
                    } else {
                        Logger.w("handleBinaryData bufSegId " + pieceSegId + " not equal to criticalSegId " + criticalSegId);
                        if (segmentCallback != null) {
                            segmentCallback.onFailure(pieceSegId);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (segmentCallback != null) {
                        segmentCallback.onFailure(pieceSegId);
                    }
                } finally {
                    segmentCallback = null;
                }
            }
            // The message listener gets every complete piece, including ones that did not match
            // the pending fetch.
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) {
                        msgListener.onDataChannelResponse(remotePeerId, pieceSegId, buffer.array());
                    }
                }
            }

        } else {
            Logger.e(pieceSegId + " expectedSize %d not equal to totalSize %d!", pieceSize, totalSize);

            if (segmentCallback != null) {
                if (segmentTimeoutTask != null) {
                    segmentTimeoutTask.cancel(); // 取消超时任务
                }
                segmentCallback.onFailure(pieceSegId);
                segmentCallback = null;
            }
        }
        // Cleared in every case, so a bad or foreign piece still frees the channel.
        downloading = false;
    }

    /**
     * Chokes on exactly the tenth call since the last successful fetch; the counter keeps rising
     * afterwards, so later calls neither choke again nor log.
     */
    public void checkIfNeedChoke() {
        chokeCounter++;
        if (chokeCounter == 10) {
            choked = true;
            Logger.w("Choke peer " + remotePeerId);
        }
    }

    @Override
    public int compareTo(@NonNull DataChannel another) {
        if (another.getWeight() == weight) return 0;
        if (another.getWeight() == 0) return 1; // 按权重降序
        if (weight == 0) return -1;
        return another.getWeight() - weight;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("peerId " + remotePeerId);
        builder.append(" weight " + weight);
        builder.append(" platform " + platform);
        builder.append(",\n");
        return builder.toString();
    }

}
