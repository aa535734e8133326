/*
 * Manages one WebRTC data channel to a remote peer, carrying JSON control events and binary
 * segment data. The constructor builds a PeerChannel whose callbacks come back here. Connection,
 * signalling and peer-list events go to a DataChannelListener, and piece, have, lost and subscribe
 * events go to a DataChannelMsgListener. A download starts with loadBufferFromPeer sending
 * REQUEST; the remote answers with a PIECE header and a number of binary attachments, which are
 * collected until the count reaches zero and then assembled and handed to the LoaderCallback. The
 * downloading flag allows one request in flight, so later requests wait in sendReqQueue or
 * queuedLoads until it clears.
 */
package com.galvilor.core.p2p;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.abs.PlaylistEntry;
import com.galvilor.core.logger.LoggerUtil;
import com.galvilor.core.segment.HlsSegment;
import com.galvilor.core.utils.FixedThreadPool;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.PeerConnection;

/**
 * T is the type of the ids in the remote bitfield, Long or String. Ordering is by measured
 * download weight (see compareTo).
 */
public class DataChannel<T> implements PeerChannelListener, Comparable<DataChannel> {

    /**
     * A single main-looper handler shared by every channel; it runs only the 30 second connect
     * timeout.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private final P2pConfig config;
    public final String remotePeerId;
    public final String channelId;
    /**
     * Set true on the first open that has a listener, and false again on disconnect, close or
     * dispose.
     */
    public volatile boolean connected;
    public final boolean isInitiator;
    public String platform = "unknown";  // ANDROID or IOS or WEB
    public boolean mobile = false;
    public boolean mobileWeb = false;
    public String signalName;
    public long subscribeEdgeSN;
    private PeerChannel peerChannel;
    /**
     * These listeners are volatile and are set to null by release, so each callback site checks
     * for null before calling.
     */
    private volatile DataChannelListener dataChannelListener;
    volatile DataChannelMsgListener msgListener;
    private volatile LoaderCallback loaderCallback;
    /**
     * Set when a REQUEST is accepted; cleared by completeUpload from sendBuffer, sendPieceNotFound
     * or sendMsgPieceAbort, and no second REQUEST is served until then.
     */
    private volatile boolean uploading;
    /**
     * True from the moment a REQUEST is sent (or a PIECE header arrives) until the piece
     * completes, is not found, is aborted or the link drops. It also counts as the single
     * in-flight slot in downloadNum.
     */
    private volatile boolean downloading;
    /**
     * Set by a remote CHOKE, by shareOnly or by the fifth checkIfNeedChoke call; a choked channel
     * is reported unavailable for downloads.
     */
    private volatile boolean choked;
    /**
     * REQUEST messages built by sendRequestSegmentMsg while a download is running; one is sent
     * each time a piece completes or is reported not found.
     */
    private ConcurrentLinkedQueue<JSONObject> sendReqQueue = new ConcurrentLinkedQueue<>();
    // loads asked for while a piece downloads; each starts once nothing downloads
    private final ConcurrentLinkedQueue<Runnable> queuedLoads = new ConcurrentLinkedQueue<>();
    /**
     * Filled from the remote METADATA; it decides whether initBitField reads ids as longs or
     * strings.
     */
    private boolean remoteSequential = false;
    /**
     * One timer thread runs both the per-request download timeouts and the expiry of queued loads.
     */
    private Timer timer;
    private TimerTask downloadTimeoutTask;
    private Runnable connectTimeoutTask;

    // use when downloading
    private String criticalSegId;
    private long criticalSN;
    /**
     * Attachments of the current piece in arrival order; a new list replaces it on every PIECE
     * header.
     */
    private List<ByteBuffer> buffers;
    /**
     * Header of the piece being received; before any PIECE arrives it holds sn -1, an empty id and
     * zero sizes.
     */
    private volatile PieceMessage pieceMsg;
    /**
     * Counts down once per binary message; reaching zero means the piece is complete.
     */
    private volatile int remainingAttachments;
    /**
     * A LinkedHashSet keeps insertion order, which bitFieldAdd relies on to evict the oldest id in
     * live mode.
     */
    private Set<Object> bitmap;
    /**
     * Upload chunk size in bytes; sendBuffer splits data into chunks of this size and
     * getLoadedBuffer uses it as an upper bound per attachment.
     */
    private int pieceSize;
    private final boolean isLive;
    private final String peerChannelName;
    /**
     * Playlists received from the remote, keyed by URL; a newer PLAYLIST for a URL replaces the
     * entry.
     */
    private final Map<String, PlaylistEntry> playlists = new HashMap<>();
    /**
     * Counts checkIfNeedChoke calls; reset to zero when a piece for the requested segment is
     * delivered.
     */
    private int chokeCounter = 0;

    /**
     * Time of the last REQUEST (or the initiator's METADATA); zero means no timing is pending.
     * Used to derive weight.
     */
    public long timeSendRequest;
    /**
     * Stamped after sendBuffer has sent all attachments; the next PIECE_ACK turns the round trip
     * into uploadSpeed and resets it.
     */
    private long pieceSendTs;
    /**
     * Time the current PIECE header arrived; zeroed when the piece completes. shouldWaitForRemain
     * uses it.
     */
    private long lastPieceTs;
    private int weight = 0;//kBps
    public final long timeJoin = System.currentTimeMillis();  // only set once
    private int continuousHits = 0;
    public boolean gotPeers = false;
    private int uploadSpeed = 0;//kBps
    /**
     * Starts at 1, grows by the peer count in METADATA and is replaced by the total in STATS.
     */
    private int peersConnected = 1;
    /**
     * Updated from HAVE only when the stream is live.
     */
    private long liveEdgeSN = 0;
    /**
     * Refreshed when a PIECE header or a PIECE_ACK arrives.
     */
    public long dataExchangeTs = System.currentTimeMillis();  // set using local time

	/**
	 * Refreshed on each STATS message.
	 */
	public long gotStatsTs = dataExchangeTs;

    public final Object dataLock = new Object();
    
    /**
     * While true, download failures do not call onFailure. It is reset to false after each
     * completed, not-found, aborted or timed-out piece.
     */
    public volatile boolean disableCallbackOnFail = false;

    public static final String DC_VERSION = "5";
    /**
     * Must equal the remote's sequential flag, or the METADATA handler closes the channel.
     */
    private final boolean localSequential;
    private String intermediator;

    /**
     * STUN servers used only when the config has no WebRTC configuration and no ICE server list is
     * given.
     */
    private static final String[] defaultIceServers = {
            "stun:stun.l.google.com:19302",
            "stun:global.stun.twilio.com:3478?transport=udp"
    };

	/**
	 * The channel id puts the initiator's id first, so both sides build the same string: local "a"
	 * calling peer "b" gets "a-b", and on the other side local "b" with peer "a", not initiating,
	 * also gets "a-b".
	 */
	public DataChannel(String localPeerId, String peerId, boolean initiator,
                       P2pConfig config,
                       DataChannelListener dataChannelListener,
                       boolean isLive, String name, boolean sequential, List<String> iceServers, String intermediator) {
		this.config = config;
        this.remotePeerId = peerId;
		this.isInitiator = initiator;
        this.dataChannelListener = dataChannelListener;
        if (initiator) {
            channelId = String.format("%s-%s", localPeerId, peerId);
        } else {
            channelId = String.format("%s-%s", peerId, localPeerId);
        }
        this.localSequential = sequential;
        bitmap = new LinkedHashSet<>();
        buffers = new CopyOnWriteArrayList<>();
        this.intermediator = intermediator;
        pieceSize = 64000;
        pieceMsg = new PieceMessage(-1, "", 0, 0);
        this.isLive = isLive;
        this.peerChannelName = name;
        // The RTC configuration comes from the config if it has one, otherwise from the iceServers
        // list, otherwise from the built-in defaults.
        PeerConnection.RTCConfiguration configuration;
        if (config.getWebRTCConfig() != null) {
            configuration = config.getWebRTCConfig();
        } else {
            final List<PeerConnection.IceServer> webrtcIceServers = new ArrayList<>();
            if (iceServers != null && iceServers.size() > 0) {
                for (String server : iceServers) {
                    PeerConnection.IceServer webrtcIceServer = PeerConnection.IceServer.builder(server).createIceServer();
                    webrtcIceServers.add(webrtcIceServer);
                }
            } else {
                for (String server : defaultIceServers) {
                    PeerConnection.IceServer webrtcIceServer = PeerConnection.IceServer.builder(server).createIceServer();
                    webrtcIceServers.add(webrtcIceServer);
                }
            }
            configuration = new PeerConnection.RTCConfiguration(webrtcIceServers);
        }
        // Trickle ICE follows the config, but is forced on for non-live streams or when waiting
        // for peers.
        boolean trickleICE = config.isTrickleICE();
        if (config.isWaitForPeer() || !isLive) {
            trickleICE = true;
        }
        // The PeerChannel reports signalling, open, close, failure and messages back through this
        // object's PeerChannelListener methods.
        peerChannel = new PeerChannel(channelId, initiator, this, trickleICE, configuration);
        timer = new Timer();
        connectTimeoutTask = new Runnable() {
            @Override
            public void run() {
                onConnectTimeout();
            }
        };
        // If the channel has not opened within 30 seconds, onConnectTimeout reports a fatal
        // failure; the task is removed on open or release.
        mainHandler.postDelayed(connectTimeoutTask, 30000L);
        if (LoggerUtil.isDebug()) {
            Logger.d("create timer for " + channelId);
        }
	}

	/**
	 * Cancels the connect timeout and drops both listeners so no further events reach the owner.
	 */
	private void release() {
        mainHandler.removeCallbacks(connectTimeoutTask);
        dataChannelListener = null;
        msgListener = null;
    }

    /**
     * Also stamps timeSendRequest so the answer can update weight; returns false if the JSON could
     * not be sent.
     */
    private boolean sendRequest(JSONObject json) {
        // 设置downloading后才sendJSON
        synchronized (this) {
            downloading = true;
        }
        timeSendRequest = System.currentTimeMillis();
        return sendJson(json);
    }

    /**
     * Returns true when a queued REQUEST was sent, which keeps downloading true; callers clear
     * downloading only when this returns false.
     */
    private boolean sendNextQueued() {
        if (sendReqQueue.size() > 0) {
            JSONObject json = sendReqQueue.poll();
            Logger.i("get msg from sendReqQueue " + json);
            sendRequest(json);
            return true;
        }
        return false;
    }

    /**
     * Starts at most one waiting load, on the calling thread, and only if no download is running;
     * the load then re-enters loadBufferFromPeer.
     */
    private void startQueuedLoad() {
        Runnable load;
        if (!downloading && (load = queuedLoads.poll()) != null) {
            load.run();
        }
    }

    /**
     * Runs on the main thread and reports the failure as fatal.
     */
    private void onConnectTimeout() {
        Logger.w("dc %s connection timeout", channelId);
        if (dataChannelListener != null) {
            dataChannelListener.onDataChannelFail(this, true);
        }
    }

    /**
     * Returns false without sending when there is no channel or it is not connected.
     */
    private boolean sendJson(final JSONObject datachannelMessage) {

        if (peerChannel == null || !peerChannel.isConnected()) {
            Logger.w("peerChannel " + channelId + " not connected");
            return false;
        }
        if (LoggerUtil.isDebug()) {
            Logger.d("dc bufferSize "+ peerChannel.getBufferedAmount() + " sendJSON " + datachannelMessage + " to " + remotePeerId);
        }
        boolean result = peerChannel.sendJsonMessage(datachannelMessage);
        if (!result) {
            Logger.w("datachannel send json error!");
        }
        return result;
    }

    /**
     * Joins all attachments into one array, checks it against the header size, and hands it to the
     * LoaderCallback only when it belongs to the requested segment; the msg listener is told of
     * the result either way.
     */
    private void handleBinaryData() {

        if (LoggerUtil.isDebug()) {
            Logger.d("handleBinaryData " + pieceMsg.segId);
        }

        // A local reference, so a new PIECE header replacing buffers does not change the list
        // being read.
        List<ByteBuffer> received = buffers;
        long receivedSize = 0;
        for (ByteBuffer data : received) {
            receivedSize += data.remaining();
        }
        // A negative header size, or more bytes than announced, fails the callback at once without
        // notifying the msg listener.
        if (pieceMsg.size < 0 || receivedSize > pieceMsg.size)  {
            Logger.e("buffer.remaining() < data.remaining()");
            if (downloadTimeoutTask != null) {
                downloadTimeoutTask.cancel();
            }
            if (loaderCallback != null && !disableCallbackOnFail) {
                loaderCallback.onFailure(pieceMsg.segId, false);
            }
            return;
        }
        // Example: attachments of 64000, 64000 and 2000 bytes give receivedSize 130000 and a
        // buffer of exactly that size. Each put advances the source buffer's position, leaving the
        // attachments drained.
        ByteBuffer directBuf = ByteBuffer.allocate((int) receivedSize);
        int totalSize = 0;
        for (ByteBuffer data : received) {
            totalSize += data.remaining();
            directBuf.put(data);
        }
        directBuf.flip();
        // The backing array has exactly receivedSize bytes, so it holds the whole piece with
        // nothing extra.
        byte[] cache = directBuf.array();

        // The total must equal the announced size and pass UtilFunc.isVideoContentType; otherwise
        // the else branch reports a download error.
        if (totalSize == pieceMsg.size && UtilFunc.isVideoContentType(totalSize)) {
            // got valid data from peer
            // The callback is taken and cleared first: it may ask this channel for the next piece
            // before it returns.
            final LoaderCallback callback = loaderCallback;
            loaderCallback = null;
            if (callback != null) {
                if (downloadTimeoutTask != null) {
                    downloadTimeoutTask.cancel();
                }
                try {
                    // A piece whose id differs from the one requested is still passed to the msg
                    // listener below, but the callback gets a failure.
                    if (pieceMsg.segId.equals(criticalSegId)) {
                        callback.onResponse(cache, HlsSegment.getDefaultContentType());
                        chokeCounter = 0;
                    } else {
                        Logger.w("handleBinaryData bufSegId "+pieceMsg.segId +" not equal to criticalSegId " + criticalSegId);
                        if (!disableCallbackOnFail) {
                            callback.onFailure(pieceMsg.segId, false);
                        }
                    }
                } catch (IOException e) {
                    Logger.e(UtilFunc.getStackTrace(e));
                    if (!disableCallbackOnFail) {
                        callback.onFailure(pieceMsg.segId, true);
                    }
                }
            }
            // The listener is checked again inside its lock because unregisterMsgListener may
            // clear it on another thread.
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) {
                        msgListener.onDataChannelResponse(this, pieceMsg.sn, pieceMsg.segId, directBuf.array(), weight);
                    }
                }
            }
        } else {
            // A piece that fails the checks fails and clears the callback, then reports the
            // requested id and sn as a download error.
            if (!UtilFunc.isVideoContentType(totalSize)) {
                Logger.e("bufSegId "+pieceMsg.segId +" length is " + totalSize);
            } else {
                Logger.e(pieceMsg.segId + " expectedSize %d not equal to totalSize %d!",pieceMsg.size, totalSize);
            }
            if (loaderCallback != null) {
                if (downloadTimeoutTask != null) {
                    downloadTimeoutTask.cancel();
                }
                if (!disableCallbackOnFail) {
                    loaderCallback.onFailure(pieceMsg.segId, false);
                }
                loaderCallback = null;
            }
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) {
                        msgListener.onDataChannelDownloadError(this, criticalSegId, criticalSN);
                    }
                }
            }
        }
    }

    public PieceMessage getPieceMsg() {
        return pieceMsg;
    }

    /**
     * The remote bitfield. It holds Long or String ids as the peer sent them; the handshake
     * closes a peer whose sequential mode, and so id type, differs from ours.
     */
    @SuppressWarnings("unchecked")
    public Set<T> getBitmap() {
        return (Set<T>) (Set<?>) bitmap;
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

	/**
	 * Returns -1 until the first PIECE header arrives.
	 */
	public long getCurrentBufSN() {
        return this.pieceMsg.sn;
    }

    /**
     * Number of attachments of the current piece received so far.
     */
    public int getCurrentBufArrSize() {
        return buffers.size();
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    /**
     * Wraps each attachment's backing array in a new buffer at position zero, so the full data is
     * read even after handleBinaryData has drained the originals.
     */
    public List<ByteBuffer> getBufArr() {
        List<ByteBuffer> list = new ArrayList<>();
        for (ByteBuffer bytes: buffers) {
            list.add(ByteBuffer.wrap(bytes.array()));
        }
        return list;
    }

    /**
     * Same as getBufArr but starting at the given attachment: index 2 of 5 gives attachments 2, 3
     * and 4, and an index at or past the end gives an empty list.
     */
    public List<ByteBuffer> getBufArrFromIndex(int index) {
        List<ByteBuffer> list = new ArrayList<>();
        for (int i = index; i < buffers.size(); i++) {
            list.add(ByteBuffer.wrap(buffers.get(i).array()));
        }
        return list;
    }

    public String getBufSegId() {
        return pieceMsg.segId;
    }

    public int getContinuousHits() {
        return continuousHits;
    }

    public int getUploadSpeed() {
        return uploadSpeed;
    }

    public int getPeersConnected() {
        return peersConnected;
    }

    public long getLiveEdgeSN() {
        return liveEdgeSN;
    }

    public int getWeight() { return weight; }

    public String getIntermediator() {
        return intermediator;
    }

    /**
     * Allocates pieceSize bytes per attachment as room, copies each backing array, then trims to
     * what was written. Example: three attachments of 64000, 64000 and 2000 bytes use 192000 bytes
     * of room and return 130000.
     */
    public synchronized byte[] getLoadedBuffer() {

        int bufArrLength = buffers.size();
        if (bufArrLength == 0) {
            return new byte[0];
        }
        ByteBuffer bb = ByteBuffer.allocate(pieceSize * bufArrLength);
        for (int i = 0; i < bufArrLength; i++) {
            byte[] bytes = buffers.get(i).array();
            bb.put(bytes);
        }
        bb.flip();
        return Arrays.copyOf(bb.array(), bb.limit());
    }

    public void setMsgListener(DataChannelMsgListener listener) {
        msgListener = listener;
    }

    public void unregisterMsgListener() {
        msgListener = null;
    }

    public void unregisterListener() {
        dataChannelListener = null;
    }

    /**
     * Local signalling data from the PeerChannel, passed up to be relayed to the remote peer.
     */
    @Override
    public void onSignal(JSONObject jsonObject) {
        if (dataChannelListener != null) {
            dataChannelListener.onDataChannelSignal(this, jsonObject);
        }
    }

    /**
     * The open is reported only once; if no listener is set, connected stays false.
     */
    @Override
    public void peerChannelDidOpen(String channelName) {
        if (LoggerUtil.isDebug()) {
            Logger.d("simplechannel opened " + channelName);
        }
        mainHandler.removeCallbacks(connectTimeoutTask);
        if (!connected && dataChannelListener != null) {
            dataChannelListener.onDataChannelOpen(this);
            connected = true;
        }
    }

    /**
     * A close from the transport is reported as non-fatal.
     */
    @Override
    public void peerChannelDidClose(String channelName) {
        if (LoggerUtil.isDebug()) {
            Logger.d("simplechannel closed " + channelName);
        }
        if (dataChannelListener != null) {
            dataChannelListener.onDataChannelClose(this, false);
        }
    }

    /**
     * A download in flight is ended through downloadTimeout, which either delivers complete data
     * or fails the callback, before the flag is cleared.
     */
    @Override
    public void peerChannelDidDisconnect(String channelName) {
        if (LoggerUtil.isDebug()) {
            Logger.d("simplechannel disconnected " + channelName);
        }
        connected = false;
        if (downloading) {
            downloadTimeout();
            downloading = false;
        }
        if (msgListener != null) {
            synchronized (msgListener) {
                if (msgListener != null) {
                    msgListener.onDataChannelDisconnect(this);
                }
            }
        }
    }

    /**
     * A transport failure is reported as fatal.
     */
    @Override
    public void peerChannelDidFail(String channelName) {
        if (LoggerUtil.isDebug()) {
            Logger.d("simplechannel failed " + channelName);
        }
        if (dataChannelListener != null) {
            dataChannelListener.onDataChannelFail(this, true);
        }
    }

    /**
     * Binary data is accepted only while downloading; anything else is logged and dropped.
     */
    @Override
    public void didReceiveBinaryMessage(ByteBuffer message) {
        if (!downloading) {
            Logger.e("peer is not downloading, data ignored");
            return;
        }
        buffers.add(message);
        remainingAttachments -= 1;

        // The listener receives each attachment with its 1-based index and whether it is the last
        // one: with 3 attachments, the second call passes index 2 and false.
        if (msgListener != null) {
            msgListener.onDataChannelPieceData(this, pieceMsg.sn, pieceMsg.segId, ByteBuffer.wrap(message.array()), pieceMsg.attachments - remainingAttachments, remainingAttachments == 0);
        }

        if (remainingAttachments == 0) {
            // got whole data
            if (timeSendRequest > 0) {
                // Weight is bytes per millisecond of the request, smoothed: a 130000-byte piece in
                // 100 ms gives 1300, and with an earlier weight of 1000 the new weight is 0.6*1000
                // + 0.4*1300 = 1120.
                int diff = Long.valueOf(System.currentTimeMillis() - timeSendRequest).intValue();
                if (diff > 0) {
                    int tmpWeight = pieceMsg.size / diff;
                    if (weight > 0) {
                        weight = (int) (0.6 * weight + 0.4 * tmpWeight);
                    } else {
                        weight = tmpWeight;
                    }
                }
            }

            // The next queued REQUEST goes out before the data is handed over, so downloading
            // already reflects it when the callback runs; with nothing queued the flag is cleared
            // so the callback may start a new load directly.
            if (!sendNextQueued()) {
                synchronized (this) {
                    downloading = false;
                }
            }

            handleBinaryData();

            // The ACK echoes the piece's sn, id and size; the sender turns it into an upload
            // speed.
            JSONObject obj = new JSONObject();
            obj.put("event", "PIECE_ACK");
            obj.put("sn", pieceMsg.sn);
            obj.put("seg_id", pieceMsg.segId);
            obj.put("size", pieceMsg.size);
            sendJson(obj);

            timeSendRequest = 0;
            lastPieceTs = 0;
            disableCallbackOnFail = false;
            // Queued loads start only after the piece's state has been reset.
            startQueuedLoad();
        }

    }

    /**
     * Dispatches on the "event" string; unknown events are only logged.
     */
    @Override
    public void didReceiveJSONMessage(JSONObject jsonObject) {

        String event = jsonObject.getString("event");

        if (event.equals("METADATA")) {
            // On the initiator the handshake round trip gives a first weight of 100000 divided by
            // the elapsed milliseconds, so 50 ms gives 2000.
            if (isInitiator) {
                int diff = Long.valueOf(System.currentTimeMillis() - timeSendRequest).intValue();
                if (diff > 0) {
                    weight = 100000 / diff;
                    Logger.i("handle Metadata from "+ remotePeerId +" initial weight " + weight);
                }
                timeSendRequest = 0;
            }
            // A missing or different channel name means the remote plays another stream, so the
            // channel is closed.
            String channel = jsonObject.getString("channel");
            if (channel == null) {
                Logger.e("peer channel " + channel + " is null");
                close();
                return;
            }
            if (!channel.equals(peerChannelName)) {
                Logger.e("peer channel " + channel + " not matched!");
                close();
                return;
            }
            // Only ANDROID, IOS and WEB are taken; any other value leaves platform as it was.
            String tmpPlatform = jsonObject.getString("platform");
            if (tmpPlatform != null) {
                switch (tmpPlatform) {
                    case "ANDROID":
                    case "IOS":
                    case "WEB":
                        platform = tmpPlatform;
                        break;
                }
            }
            mobile = jsonObject.getBooleanValue("mobile");
            mobileWeb = mobile && platform.equals("WEB");
            String tmpVersion = jsonObject.getString("version");
            remoteSequential = jsonObject.getBooleanValue("sequential");
            // A mismatch would give the two sides bitfield ids of different types, so the channel
            // is closed.
            if (remoteSequential != localSequential) {
                Logger.e("peer sequential type " + remoteSequential + " not matched!");
                close();
                return;
            }
            // The remote's peer count is added to peersConnected.
            int peers = jsonObject.getIntValue("peers");
            if (peers > 0) {
                peersConnected = peersConnected + peers;
                Logger.i(remotePeerId + " now has " + peersConnected + " peers");
            }

            Logger.i(remotePeerId + " platform " + platform + " version " + tmpVersion + " sequential "+remoteSequential);
            JSONArray field = jsonObject.getJSONArray("field");
            if (dataChannelListener != null) {
                dataChannelListener.onDataChannelMetaData(this, field);
            }
        } else if (event.equals("REQUEST")) {
            // A REQUEST that arrives while an upload is running is logged and gets no reply.
            if (uploading) {
                Logger.e(remotePeerId+" is uploading when receive request");
            } else {
                uploading = true;
                boolean urgent = jsonObject.getBooleanValue("urgent");
                String segId = jsonObject.getString("seg_id");
                long sn = jsonObject.getLongValue("sn");
                // 线程池
                FixedThreadPool.getInstance().execute(new SegmentRequestTask(this, segId, sn, urgent));
            }
        } else if (event.equals("PIECE_NOT_FOUND")) {
            // Handled like a finished piece: the next queued REQUEST is sent first, and the
            // callback fails only when the id matches the requested segment.
            if (LoggerUtil.isDebug()) {
                Logger.d("Receive DC_PIECE_NOT_FOUND");
            }
            if (!sendNextQueued()) {
                synchronized (this) {
                    downloading = false;
                }
            }
            String segId = jsonObject.getString("seg_id");
            long sn = jsonObject.getLongValue("sn");
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) {
                        msgListener.onDataChannelPieceNotFound(this, segId, sn);
                    }
                }
            }
            if (loaderCallback != null && segId != null && segId.equals(criticalSegId)) {
                if (!disableCallbackOnFail) {
                    loaderCallback.onFailure(segId, false);
                }
                loaderCallback = null;
            }
            disableCallbackOnFail = false;
            startQueuedLoad();
        } else if (event.equals("PIECE")) {
            // A new header starts a new piece: buffers are replaced under the lock and the
            // attachment count is reset.
            downloading = true;
            lastPieceTs = System.currentTimeMillis();
            dataExchangeTs = lastPieceTs;
            String segId = jsonObject.getString("seg_id");
            long sn = jsonObject.getLongValue("sn");
            int size = jsonObject.getIntValue("size");
            remainingAttachments = jsonObject.getIntValue("attachments");
            pieceMsg = new PieceMessage(sn, segId, size, remainingAttachments);
            synchronized (this) {
                this.buffers = new CopyOnWriteArrayList<>();
            }
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) {
                        msgListener.onDataChannelPiece(this, pieceMsg);
                    }
                }
            }

        } else if (event.equals("PIECE_ACK")) {
            // Upload speed is the acked size over twice the round trip: 130000 bytes after 50 ms
            // gives 1300. Only the first ACK after a sendBuffer is measured, since pieceSendTs is
            // then reset.
            dataExchangeTs = System.currentTimeMillis();
            if (pieceSendTs != 0) {
                int rtt = Long.valueOf(dataExchangeTs - pieceSendTs).intValue();
                if (rtt*2 != 0) {
                    uploadSpeed = jsonObject.getIntValue("size") / (rtt * 2);
                }
                pieceSendTs = 0;
            }

            String segId = jsonObject.getString("seg_id");
            long sn = jsonObject.getLongValue("sn");
            long pieceSize = jsonObject.getLongValue("size");
            if (LoggerUtil.isDebug()) {
                Logger.d("Receive DC_PIECE_ACK SN "+sn + " segId "+segId + " from " + remotePeerId);
            }
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) {
                        msgListener.onDataChannelPieceAck(this, segId, sn, pieceSize, uploadSpeed);
                    }
                }
            }

        } else if (event.equals("HAVE")) {
            // In live mode the announced sn becomes the remote's live edge.
            long sn = jsonObject.getLongValue("sn");
            String segId = jsonObject.getString("seg_id");
            if (isLive) {
                liveEdgeSN = sn;
            }
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) {
                        msgListener.onDataChannelHave(this, sn, segId);
                    }
                }
            }
        } else if (event.equals("LOST")) {
            // Passed to the msg listener without other local state changes.
            long sn = jsonObject.getLongValue("sn");
            String segId = jsonObject.getString("seg_id");
            if (msgListener != null) {
                synchronized (msgListener) {
                    if (msgListener != null) {
                        msgListener.onDataChannelLost(this, sn, segId);
                    }
                }
            }
        } else if (event.equals("PIECE_ABORT")) {
            // Ignored when no download runs. The queued REQUEST is not sent and the callback is
            // left to its timer, while one waiting load may start.
            if (!downloading) {
                return;
            }
            downloading = false;
            disableCallbackOnFail = false;
            String reason = jsonObject.getString("reason");
            if (msgListener != null) {
                msgListener.onDataChannelPieceAbort(this, pieceMsg.sn, pieceMsg.segId, reason);
            }
            startQueuedLoad();
        } else if (event.equals("PEER_SIGNAL")) {
            // Relay signalling carried over this channel; it is dropped if the action or either
            // peer id is missing.
            String action = jsonObject.getString("action");
            String toPeerId = jsonObject.getString("to_peer_id");
            String fromPeerId = jsonObject.getString("from_peer_id");
            JSONObject data = jsonObject.getJSONObject("data");
            String reason = jsonObject.getString("reason");
            boolean fatal = jsonObject.getBooleanValue("fatal");
            if (toPeerId == null || fromPeerId == null || action == null) {
                return;
            }
            if (dataChannelListener != null) {
                dataChannelListener.onDataChannelPeerSignal(this, action, toPeerId, fromPeerId, data, reason, fatal);
            }

        } else if (event.equals("PLAYLIST")) {
            // Kept only when playlist sharing is on; a new entry replaces the old one for the URL
            // whatever its seq.
            if (!config.isSharePlaylist()) {
                return;
            }
            String url = jsonObject.getString("url");
            String data = jsonObject.getString("data");
            long seq = jsonObject.getLongValue("seq");
            playlists.put(url, new PlaylistEntry(seq, data));
        } else if (event.equals("STATS")) {
            // The total replaces peersConnected only when positive and different.
            gotStatsTs = System.currentTimeMillis();
            int totalConns = jsonObject.getIntValue("total_conns");
            if (totalConns > 0 && peersConnected != totalConns) {
                peersConnected = totalConns;
                Logger.i(remotePeerId + " now has " + peersConnected + " peers");
            }
        } else if (event.equals("CLOSE")) {
            // A remote close is reported only while the transport is still connected.
            if (LoggerUtil.isDebug()) {
                Logger.d("Receive DC_CLOSE");
            }
            if (peerChannel.isConnected() && dataChannelListener != null) {
                boolean fatal = jsonObject.getBooleanValue("fatal");
                dataChannelListener.onDataChannelClose(this, fatal);
            }
        } else if (event.equals("GET_PEERS")) {
            if (LoggerUtil.isDebug()) {
                Logger.d("Receive DC_GET_PEERS");
            }
            if (dataChannelListener != null) {
                dataChannelListener.onDataChannelGetPeers(this);
            }
        } else if (event.equals("PEERS")) {
            // gotPeers is set even when the message carries no peer array.
            if (LoggerUtil.isDebug()) {
                Logger.d("Receive DC_PEERS");
            }
            gotPeers = true;
            JSONArray peers = jsonObject.getJSONArray("peers");
            if (dataChannelListener != null && peers != null) {
                dataChannelListener.onDataChannelPeers(this, peers);
            }
        } else if (event.equals("CHOKE")) {
            // A remote CHOKE makes isAvailable and isAvailableUrgently report false until UNCHOKE.
            Logger.i("choke peer " + remotePeerId);
            choked = true;
        } else if (event.equals("UNCHOKE")) {
            Logger.i("unchoke peer " + remotePeerId);
            choked = false;
        } else if (event.equals("SUBSCRIBE")) {
            // Subscribe events are forwarded without taking the listener lock.
            if (msgListener != null) {
                msgListener.onDataChannelSubscribeRequest(this);
            }
        } else if (event.equals("UNSUBSCRIBE")) {
            String reason = jsonObject.getString("reason");
            if (msgListener != null) {
                msgListener.onDataChannelUnsubscribe(this, reason);
            }
        } else if (event.equals("SUBSCRIBE_ACCEPT")) {
            int level = jsonObject.getIntValue("level");
            if (msgListener != null) {
                msgListener.onDataChannelSubscribeAccept(this, level);
            }
        } else if (event.equals("SUBSCRIBE_REJECT")) {
            String reason = jsonObject.getString("reason");
            if (msgListener != null) {
                msgListener.onDataChannelSubscribeReject(this, reason);
            }
        } else if (event.equals("SUBSCRIBE_LEVEL")) {
            int level = jsonObject.getIntValue("level");
            if (msgListener != null) {
                msgListener.onDataChannelSubscribeLevel(this, level);
            }
        } else {
            Logger.w("unknown dc event");
            if (LoggerUtil.isDebug()) {
                Logger.d(jsonObject);
            }
        }
    }

    /**
     * Failures are reported to the callback in this form.
     */
    public void loadBufferFromPeer(String segId, long sn, LoaderCallback callback, long downloadTimeOut) {
        loadBufferFromPeer(segId, sn, callback, downloadTimeOut, false);
    }

    /**
     * Only one request runs at a time; a call made during a download is queued with its own
     * deadline and timeout, and the running piece keeps its state.
     */
    public void loadBufferFromPeer(final String segId, final long sn, final LoaderCallback callback, final long downloadTimeOut, final boolean disableCallbackOnFail) {
        if (downloading) {
            // The piece in flight keeps its callback, id and timeout; this load waits for it, and
            // fails if its own timeout passes first.
            Logger.i("add req " + segId + " in queue");
            final long deadline = System.currentTimeMillis() + downloadTimeOut;
            final Runnable load = new Runnable() {
                @Override
                public void run() {
                    // The queued load gets only the time left: a 3000 ms timeout queued at t=0 and
                    // started at t=1200 runs with 1800 ms, and the floor of zero keeps
                    // Timer.schedule from getting a negative delay.
                    loadBufferFromPeer(segId, sn, callback, Math.max(deadline - System.currentTimeMillis(), 0), disableCallbackOnFail);
                }
            };
            queuedLoads.offer(load);
            // If the load is still queued when its time is up it is removed and failed; if it
            // already started, remove returns false and nothing happens.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (queuedLoads.remove(load) && !disableCallbackOnFail) {
                        callback.onFailure(segId, false);
                    }
                }
            }, downloadTimeOut);
            return;
        }
        // an earlier request's timer must not fail this one
        if (downloadTimeoutTask != null) {
            downloadTimeoutTask.cancel();
        }
        // These are set before the REQUEST goes out, so PIECE, PIECE_NOT_FOUND and the timeout
        // match replies against this request.
        this.disableCallbackOnFail = disableCallbackOnFail;
        this.loaderCallback = callback;
        criticalSegId = segId;
        criticalSN = sn;

        JSONObject obj = new JSONObject();
        obj.put("event", "REQUEST");
        obj.put("sn", sn);
        obj.put("seg_id", segId);
        obj.put("urgent", true);

        // The timer calls downloadTimeout on its own thread, which delivers the piece if every
        // attachment has arrived and fails the callback otherwise.
        downloadTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                downloadTimeout();
            }
        };
        timer.schedule(downloadTimeoutTask, downloadTimeOut);
        // the request goes out once its timeout is set, so a quick answer finds it
        sendRequest(obj);
	}

    /**
     * Returns the remote's playlist only when its seq is 1 to 3 ahead of msn: for msn 10, seq 11,
     * 12 or 13 is returned and seq 10 or 14 gives null.
     */
    public PlaylistEntry getLatestPlaylist(String url, long msn) {
        if (!playlists.containsKey(url)) {
            return null;
        } else {
            PlaylistEntry entry = playlists.get(url);
            if (entry == null) {
                return null;
            }
            long holdingSequence = entry.seq;
            if (holdingSequence > msn && holdingSequence <= msn + 3) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 0 when idle, otherwise the running request plus both queues: one queued REQUEST gives 2.
     */
    public int downloadNum() {
        if (!downloading) {
            return 0;
        }
        return sendReqQueue.size() + queuedLoads.size() + 1;
    }

    public synchronized boolean isAvailable() {
        int downloadNum = downloadNum();
        if (LoggerUtil.isDebug()) {
            Logger.d("isAvailable " + remotePeerId + " connected " + connected + " downloadNum " + downloadNum);
        }
        // A channel with one request running and nothing queued still counts as available.
        return connected && downloadNum < 2 && !choked;
    }

    /**
     * Requires no download at all, unlike isAvailable.
     */
    public synchronized boolean isAvailableUrgently() {
        return connected && !downloading && !choked;
    }

    /**
     * Listeners are released first, so the close itself is not reported back; a connected
     * transport is closed and an unconnected one disposed.
     */
    public void close() {
        release();
        if (peerChannel != null) {
            if (peerChannel.isConnected()) {
                peerChannel.close();
            } else {
                peerChannel.dispose();
            }
            connected = false;
        }
	}

    public void dispose() {
        release();
        connected = false;
        if (peerChannel != null) {
            peerChannel.dispose();
        }
    }

	/**
	 * Remote signalling is ignored once the transport is connected.
	 */
	public void receiveSignal(JSONObject message) {
        if (peerChannel.isConnected()) {
            return;
        }
        peerChannel.handleSignal(message);
    }

    /**
     * Replaces the bitfield. remoteSequential is set from METADATA just before
     * onDataChannelMetaData; before that it is false and ids are read as strings.
     */
    public void initBitField(JSONArray array) {
        bitmap.clear();
        for (int i = 0; i < array.size(); i++) {
            if (remoteSequential) {
                bitmap.add(array.getLong(i));
            } else {
                bitmap.add(array.getString(i));
            }
        }
    }

    /**
     * In live mode at most 40 ids are kept: adding a 41st evicts the oldest by insertion order,
     * taken as the first element of the LinkedHashSet. Adding an id already present does not move
     * it.
     */
    public synchronized void bitFieldAdd(T sn) {
        if (sn == null)
            return;
        bitmap.add(sn);
        if (isLive) {
            while (bitmap.size() > 40) {
                Object eldest = bitmap.toArray()[0];
                bitmap.remove(eldest);
                if (LoggerUtil.isDebug()) {
                    Logger.d("datachannel bitmap remove " + eldest);
                }
            }
        }
    }

    public void bitFieldRemove(T sn) {
        if (sn == null)
            return;
        bitmap.remove(sn);
    }

    public boolean bitFieldHas(T sn) {
        return bitmap.contains(sn);
    }


    /**
     * Handshake without a peer count.
     */
    public boolean sendMetaData(HashSet<T> set, boolean sequential) {
        return sendMetaData(set, sequential, 0);
    }

    /**
     * The initiator stamps timeSendRequest so the reply's METADATA can set the first weight;
     * mobile is reported true unless the config marks a set-top box.
     */
    public boolean sendMetaData(HashSet<T> set, boolean sequential, int peers) {
        if (isInitiator) {
            timeSendRequest = System.currentTimeMillis();
        }
        boolean mobile = !config.isSetTopBox();
        JSONArray field = new JSONArray(new ArrayList(set));
        JSONObject obj = new JSONObject();
        obj.put("event", "METADATA");
        obj.put("field", field);
        obj.put("platform", "ANDROID");
        obj.put("channel", peerChannelName);
        obj.put("version", "2.10.0");
        obj.put("sequential", sequential);
        obj.put("peers", peers);
        obj.put("mobile", mobile);
        return sendJson(obj);
    }

    /**
     * Clears uploading before telling the remote, so a new REQUEST can be accepted.
     */
    public boolean sendMsgPieceAbort(String reason) {
        completeUpload();
        JSONObject obj = new JSONObject();
        obj.put("event", "PIECE_ABORT");
        obj.put("reason", reason);
        return sendJson(obj);
    }

    /**
     * A negative sn is logged by segment id; seg_id is left out when null.
     */
    public boolean sendMsgHave(long sn, String segId) {
        if (sn >= 0 && LoggerUtil.isDebug()) {
            Logger.d("sendMsgHave " + sn + " to " + remotePeerId);
        } else if (sn < 0 && LoggerUtil.isDebug()) {
            Logger.d("sendMsgHave " + segId + " to " + remotePeerId);
        }
        JSONObject obj = new JSONObject();
        obj.put("event", "HAVE");
        obj.put("sn", sn);
        if (segId != null) {
            obj.put("seg_id", segId);
        }
        return sendJson(obj);
    }

    public boolean sendMsgLost(long sn, String segId) {
        JSONObject obj = new JSONObject();
        obj.put("event", "LOST");
        obj.put("sn", sn);
        obj.put("seg_id", segId);
        return sendJson(obj);
    }

    /**
     * A non-fatal close.
     */
    public boolean sendMsgClose() {
        return sendMsgClose(false);
    }

    /**
     * The remote reports this as a close only while its transport is still connected.
     */
    public boolean sendMsgClose(boolean fatal) {
        JSONObject obj = new JSONObject();
        obj.put("event", "CLOSE");
        obj.put("fatal", fatal);
        return sendJson(obj);
    }

    public boolean sendMsgGetPeers() {
        JSONObject obj = new JSONObject();
        obj.put("event", "GET_PEERS");
        return sendJson(obj);
    }

    public boolean sendMsgPeers(JSONArray peers) {
        JSONObject obj = new JSONObject();
        obj.put("event", "PEERS");
        obj.put("peers", peers);
        return sendJson(obj);
    }

    public boolean sendMsgStats(int totalConns) {
        JSONObject obj = new JSONObject();
        obj.put("event", "STATS");
        obj.put("total_conns", totalConns);
        return sendJson(obj);
    }

    public boolean sendMsgChoke() {
        JSONObject obj = new JSONObject();
        obj.put("event", "CHOKE");
        return sendJson(obj);
    }

    public boolean sendMsgUnchoke() {
        JSONObject obj = new JSONObject();
        obj.put("event", "UNCHOKE");
        return sendJson(obj);
    }

    /**
     * Clears uploading, then tells the remote; the remote fails its callback only if the id
     * matches its requested segment.
     */
    public boolean sendPieceNotFound(String segId, long sn){
        completeUpload();
        if (LoggerUtil.isDebug()) {
            Logger.d("sendPieceNotFound " + sn + " to " + remotePeerId);
        }
        JSONObject obj = new JSONObject();
        obj.put("event", "PIECE_NOT_FOUND");
        obj.put("sn", sn);
        if (segId != null) {
            obj.put("seg_id", segId);
        }
        return sendJson(obj);
    }

    /**
     * Skipped, returning true, when the remote has already sent this URL's playlist at the same or
     * a newer seq.
     */
    public boolean sendMsgPlaylist(String url, String m3u8, long seq) {
        PlaylistEntry entry = playlists.get(url);
        if (entry != null && entry.seq >= seq) {
            return true;
        }
        JSONObject obj = new JSONObject();
        obj.put("event", "PLAYLIST");
        obj.put("url", url);
        obj.put("data", m3u8);
        obj.put("seq", seq);
        return sendJson(obj);
    }

    public boolean sendMsgSignal(String remotePeerId, String localPeerId, JSONObject data) {
        JSONObject obj = new JSONObject();
        obj.put("event", "PEER_SIGNAL");
        obj.put("action", "signal");
        obj.put("to_peer_id", remotePeerId);
        obj.put("from_peer_id", localPeerId);
        if (data != null) {
            obj.put("data", data);
        }
        return sendJson(obj);
    }

    public boolean sendMsgSignalReject(String remotePeerId, String localPeerId, String reason, boolean fatal) {
        JSONObject obj = new JSONObject();
        obj.put("event", "PEER_SIGNAL");
        obj.put("action", "reject");
        obj.put("to_peer_id", remotePeerId);
        obj.put("from_peer_id", localPeerId);
        obj.put("fatal", fatal);
        if (reason != null) {
            obj.put("reason", reason);
        }
        return sendJson(obj);
    }

    public boolean sendMsgPiece(long sn, String segId, int size, int attachments){
        JSONObject obj = new JSONObject();
        obj.put("event", "PIECE");
        obj.put("attachments", attachments);
        obj.put("seg_id", segId);
        obj.put("sn", sn);
        obj.put("size", size);
        return sendJson(obj);
    }

    /**
     * Send results are not checked; the return value is the number of attachments handed to the
     * channel.
     */
    public int sendPartialBuffer(List<ByteBuffer> partialBuffer) {
        int size = partialBuffer.size();
        for (int i = 0; i < size; i++) {
            sendBinaryData(partialBuffer.get(i));
        }
        return size;
    }

    public void completeUpload() {
	    uploading = false;
    }

    /**
     * Attachments are the size divided by pieceSize, rounded up: 130000 bytes give 3 (64000,
     * 64000, 2000) and 128000 give 2. If the PIECE header cannot be sent, no data follows.
     */
    public void sendBuffer(byte[] bufArr, String segId, long sn) {
        int attachments;
        int bufferSize = bufArr.length;
        if (bufferSize % pieceSize == 0) {
            attachments = bufferSize / pieceSize;
        } else {
            attachments = bufferSize / pieceSize + 1;
        }
        if (!sendMsgPiece(sn, segId, bufArr.length, attachments)) {
            return;
        }
        List<ByteBuffer> splitBuffers = new ArrayList<>(attachments);
        int loopTime = bufArr.length / pieceSize;
        int lastSize = bufArr.length % pieceSize;

        int lastPosition = 0;
        for (int i = 0; i < loopTime; i++) {
            // Each chunk is a view over bufArr with its own position and limit, so no bytes are
            // copied.
            ByteBuffer last = ByteBuffer.wrap(bufArr, lastPosition, pieceSize);
            lastPosition += pieceSize;
            splitBuffers.add(last);
        }

        if (lastSize > 0){
            ByteBuffer last = ByteBuffer.wrap(bufArr, lastPosition, lastSize);
            splitBuffers.add(last);
        }
        for (int i = 0; i < splitBuffers.size(); i++) {
            sendBinaryData(splitBuffers.get(i));
        }
        completeUpload();
        // Stamped after the last attachment, so the measured round trip runs from the end of
        // sending until the ACK.
        pieceSendTs = System.currentTimeMillis();
    }

    /**
     * Requests by sn only, without a segment id or callback; during a download it is queued and
     * counts as sent.
     */
    public boolean sendRequestSegmentMsg(long sn, boolean urgent) {
        JSONObject obj = new JSONObject();
        obj.put("event", "REQUEST");
        obj.put("sn", sn);
        obj.put("urgent", urgent);
        if (downloading) {
            Logger.i("add req " + sn + " in queue");
            sendReqQueue.offer(obj);
            return true;
        } else {
            return sendRequest(obj);
        }
    }

    /**
     * Compares bytes received per millisecond since the PIECE header with the remaining bytes
     * divided by sourceSpeed. Returns false when sourceSpeed is zero, nothing has arrived, the
     * piece is not timed, or no millisecond has passed.
     */
    public boolean shouldWaitForRemain(int sourceSpeed) {
        if (sourceSpeed == 0) {
            return false;
        }
        if (buffers.size() == 0) {
            return false;
        }
        if (lastPieceTs == 0) {
            return false;
        }
        int pieceTotalSize = 0;
        for (ByteBuffer piece: buffers) {
            pieceTotalSize += piece.remaining();
        }
        int timeCost = Long.valueOf(System.currentTimeMillis() - lastPieceTs).intValue();
        if (timeCost == 0) {
            return false;
        }
        // Example: 64000 bytes in 100 ms gives 640; 66000 bytes left at sourceSpeed 200 gives 330,
        // so 640 >= 330 returns true.
        int currentSpeed = pieceTotalSize / timeCost;
        int remainTimeNeeded = (pieceMsg.size - pieceTotalSize) / sourceSpeed;
        return currentSpeed >= remainTimeNeeded;
    }

    public void checkIfNeedChoke() {
        chokeCounter++;
        // Chokes only on exactly the fifth call since the last reset; later calls keep counting
        // and do not fire again.
        if (chokeCounter == 5) {
            Logger.w("Choke peer "+remotePeerId);
            choked = true;
        }
    }

    public void resetContinuousHits(int hits) {
        Logger.i("reset "+remotePeerId +" continuousHits");
        continuousHits = hits;
    }

    public void increContinuousHits() {
        ++continuousHits;
    }

    public void sendSubscribeRequest() {
        JSONObject obj = new JSONObject();
        obj.put("event", "SUBSCRIBE");
        sendJson(obj);
    }

    public void sendUnsubscribe(String reason) {
        JSONObject obj = new JSONObject();
        obj.put("event", "UNSUBSCRIBE");
        obj.put("reason", reason);
        sendJson(obj);
    }

    public void sendSubscribeReject(String reason) {
        JSONObject obj = new JSONObject();
        obj.put("event", "SUBSCRIBE_REJECT");
        obj.put("reason", reason);
        sendJson(obj);
    }

    public void sendSubscribeAccept(int level) {
        JSONObject obj = new JSONObject();
        obj.put("event", "SUBSCRIBE_ACCEPT");
        obj.put("level", level);
        sendJson(obj);
    }

    public void sendSubscribeLevel(int level) {
        JSONObject obj = new JSONObject();
        obj.put("event", "SUBSCRIBE_LEVEL");
        obj.put("level", level);
        sendJson(obj);
    }
    
    /**
     * Called from the timer thread and on disconnect. Data is still delivered if every announced
     * attachment arrived; otherwise the callback fails with true.
     */
    public void downloadTimeout() {
        if (pieceMsg != null) {
            Logger.w("timeout while downloading seg %s from %s, %d of %d packets loaded pieceMsg %d", criticalSegId, remotePeerId, buffers.size(), pieceMsg.attachments, pieceMsg.sn);
        }
        //发生超时后还需要接收分段数据
        if (loaderCallback != null) {
            synchronized (loaderCallback) {
                if (loaderCallback != null) {
                    // Delivery needs at least one attachment and all of them, so a piece with zero
                    // attachments always fails here.
                    if (buffers.size() > 0 && buffers.size() == pieceMsg.attachments) {
                        handleBinaryData();
                    } else if (!disableCallbackOnFail) {
                        loaderCallback.onFailure(criticalSegId, true);
                    }
                    loaderCallback = null;
                }
            }
        }
        disableCallbackOnFail = false;
	}

    /**
     * Returns false without sending when there is no channel or it is not connected.
     */
    public boolean sendBinaryData(ByteBuffer buffer) {
        if (peerChannel == null || !peerChannel.isConnected()) {
            Logger.w("peerChannel " + channelId + " not connected");
            return false;
        }

        boolean result =  peerChannel.sendBinaryMessage(buffer);
        if (!result) {
            Logger.w("datachannel send buffer error!");
        }
        return result;
    }

    /**
     * Channels with weight 0 sort first, and the rest by falling weight: weights 300, 0 and 500
     * sort as 0, 500, 300.
     */
    @Override
    public int compareTo(@NonNull DataChannel o) {
        if (o.getWeight() == weight) {
            return 0;
        }
        if (o.getWeight() == 0) {
            return 1;
        }
        if (weight == 0) {
            return -1;
        }
        return o.getWeight() - weight;
    }

    /**
     * Each entry ends with a comma and newline, so a printed list shows one peer per line.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("peerId "+remotePeerId)
                .append(" weight "+weight)
                .append(" platform "+platform).append(",\n");
        return sb.toString();
    }

}
