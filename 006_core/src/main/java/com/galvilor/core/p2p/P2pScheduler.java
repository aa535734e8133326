package com.galvilor.core.p2p;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.orhanobut.logger.Logger;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the schedulers that work with the channel (IdScheduler, PieceScheduler): peer
 * bookkeeping in a DataChannelRegistry, the ids held locally and announced by peers, and the
 * traffic counters, kept in whole kilobytes like AbstractScheduler's. Being a {@link Scheduler},
 * it is what TrackerClient hands the proxies.
 *
 * <p>IdScheduler and PieceScheduler name the same state and steps differently. PieceScheduler's
 * names are final aliases of the same objects, or methods that forward, so the two cannot drift
 * apart.
 */
public abstract class P2pScheduler<T> implements Scheduler<T>, DataChannelMsgListener {

    /**
     * Shared by all instances; listener callbacks are posted here so they always run on the main
     * thread.
     */
    protected static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Same as mainHandler, under PieceScheduler's name. */
    protected static final Handler uiHandler = mainHandler;

    protected boolean isLive;
    protected final P2pConfig p2pConfig;
    /** Same as p2pConfig, under PieceScheduler's name. */
    protected final P2pConfig config;
    protected P2pStatisticsListener p2pListener;
    protected boolean shareOnly;

    /** Ids held locally. */
    public final Set<T> bitField = ConcurrentHashMap.newKeySet();
    /** Same as bitField, under PieceScheduler's name. */
    public final Set<T> localSns = bitField;
    /** How many peers announced each id. */
    public final Map<T, Integer> segmentPeerCounts = new ConcurrentHashMap<>();
    /** Same as segmentPeerCounts, under PieceScheduler's name. */
    public final Map<T, Integer> snPeerIndex = segmentPeerCounts;
    public final DataChannelRegistry peerManager = new DataChannelRegistry();
    /** Same as peerManager, under PieceScheduler's name. */
    public final DataChannelRegistry channelRegistry = peerManager;
    /**
     * Below this buffer time, in the unit of the subclass's buffer time (seconds), segments come
     * over HTTP at once. One second above the HTTP load time, so the peer timeout left is positive.
     */
    protected long minBufferTime;
    protected final Object cacheLock = new Object();

    private final Set<T> downloadingIds = ConcurrentHashMap.newKeySet();
    /**
     * Counters in whole KB. Each report rounds down on its own, so 1500 bytes adds 1 and 1000
     * bytes adds 0.
     */
    private long p2pDownloaded; // KB
    private long p2pUploaded;
    private long httpDownloaded;

    public P2pScheduler(P2pConfig config, P2pStatisticsListener listener, boolean isLive) {
        this.p2pConfig = config;
        this.config = config;
        this.p2pListener = listener;
        this.isLive = isLive;
        // For example, an HTTP load time of 6000 ms gives 7, while 3000 ms gives 4, which is
        // raised to the floor of 5.
        minBufferTime = Math.max(5, config.getHttpLoadTime() / 1000 + 1);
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
    public void decreP2pDownloadedBy(long bytes) {
        // Clamped at 0, so a decrement larger than the counter never leaves it negative.
        p2pDownloaded = Math.max(0, p2pDownloaded - bytes);
    }

    @Override
    public void decreP2pUploadedBy(long bytes) {
        // Clamped at 0 like the other counters.
        p2pUploaded = Math.max(0, p2pUploaded - bytes);
    }

    @Override
    public void decreHttpDownloadedBy(long bytes) {
        // Clamped at 0 like the other counters.
        httpDownloaded = Math.max(0, httpDownloaded - bytes);
    }

    @Override
    public void setP2pListener(P2pStatisticsListener p2pListener) {
        this.p2pListener = p2pListener;
    }

    @Override
    public void setShareOnly(boolean shareOnly) {
        this.shareOnly = shareOnly;
    }

    @Override
    public int getPeersNum() {
        return peerManager.getPeerCount();
    }

    @Override
    public List<DataChannel> getPeers() {
        return peerManager.getPeers();
    }

    @Override
    public void requestPeers() {
        for (DataChannel channel : peerManager.getPeers()) {
            channel.sendMsgGetPeers();
        }
    }

    public boolean hasIdlePeers() {
        return peerManager.hasUrgentChannel();
    }

    /**
     * The tracker answered with this many peers. Nothing to do here; PieceScheduler's
     * wait-for-peer start uses it.
     */
    public void notifyPeersLoaded(int peers) {
    }

    /**
     * Registers the channel (its bitfield is already set) and takes its messages.
     */
    @Override
    public void addPeer(DataChannel<T> channel, JSONArray bitField) {
        // Registered before the listener hears of it, so the peer ids read by notifyPeersChanged
        // include this channel.
        peerManager.addChannel(channel.remotePeerId, channel);
        channel.setMsgListener(this);
        // Only channels added after setShareOnly(true) are switched. setShareOnly does not touch
        // channels already registered.
        if (shareOnly) channel.shareOnly();
        notifyPeersChanged();
    }

    @Override
    public void breakOffPeer(DataChannel<T> channel) {
        // A null channel is ignored and the listener is not told.
        if (channel == null) return;
        peerManager.removeChannel(channel.remotePeerId);
        notifyPeersChanged();
    }

    @Override
    public void destroy() {
        peerManager.clear();
        // With this emptied, findDownloadingPeer returns null for every id until markDownloading
        // is called again.
        downloadingIds.clear();
        notifyPeersChanged();
    }

    /**
     * Not called by the channels: their own timer fails the load. A subclass closes the peer.
     */
    protected void onDownloadTimeout(DataChannel dataChannel, long sn, String segId, String reason) {
    }

    /**
     * A peer let a download time out: counted towards choking it.
     */
    protected void handlePeerTimeout(String peerId) {
        DataChannel channel = peerManager.getChannel(peerId);
        // Ids of peers no longer registered are ignored.
        if (channel != null) channel.checkIfNeedChoke();
    }

    /**
     * Same as handlePeerTimeout, under PieceScheduler's name.
     */
    protected void removePeer(String peerId) {
        handlePeerTimeout(peerId);
    }

    /**
     * Records that id is being fetched, so findDownloadingPeer looks for a peer streaming it.
     *
     * @param peerId the peer it comes from, or null for HTTP or unknown
     */
    protected void markDownloading(T id, String peerId) {
        Logger.d("downloading %s from %s", id, peerId);
        // peerId is only logged. The streaming peer is found later by scanning the channels.
        downloadingIds.add(id);
    }

    /**
     * The peer currently streaming id to us, whose packets can be relayed, or null.
     */
    protected DataChannel findDownloadingPeer(T id) {
        // Only ids passed to markDownloading and not yet made local are searched for.
        if (!downloadingIds.contains(id)) return null;
        for (DataChannel channel : peerManager.getPeers()) {
            // The first channel found receiving this id is returned.
            if (channel.isDownloading() && id.equals(channel.getPieceMsg().segId)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * id is held locally now: it joins the bitfield and the connected peers not known to have it
     * hear HAVE (sn -1, for an id-addressed segment).
     */
    protected void onSegmentLoaded(T id) {
        markLocal(id);
        for (DataChannel<T> channel : peerManager.getPeers()) {
            // Peers whose bitfield already has the id are not told again.
            if (channel.connected && !channel.bitFieldHas(id)) {
                channel.sendMsgHave(-1L, String.valueOf(id));
            }
        }
    }

    /**
     * id is held locally now: it joins the bitfield. Telling the peers is left to the caller
     * (onSegmentLoaded, or onPieceReceived for a piece).
     */
    protected void markLocal(T id) {
        bitField.add(id);
        // Once local, the id no longer counts as downloading, so no peer is looked up to relay it.
        downloadingIds.remove(id);
    }

    /**
     * Piece sn, known to peers as pieceId, is held locally: the connected peers not known to
     * have it hear HAVE.
     *
     * @param fromPeerId the peer it came from, which is not told; null for none
     */
    protected void onPieceReceived(long sn, String pieceId, String fromPeerId) {
        for (DataChannel channel : peerManager.getPeers()) {
            // A null fromPeerId never equals a peer id, so with no source every connected peer
            // lacking sn is told.
            if (channel.connected && !channel.bitFieldHas(sn) && !channel.remotePeerId.equals(fromPeerId)) {
                channel.sendMsgHave(sn, pieceId);
            }
        }
    }

    /**
     * One more peer announced id.
     */
    protected void addPeerSegment(T id) {
        // A new id starts at 1, so three announcements give 3.
        segmentPeerCounts.merge(id, 1, Integer::sum);
    }

    /**
     * Same as addPeerSegment, under PieceScheduler's name.
     */
    protected void requestSn(T id) {
        addPeerSegment(id);
    }

    /**
     * One peer fewer has id; the entry goes with the last one.
     */
    protected void removePeerSegment(T id) {
        // Returning null removes the key, so a count never rests at 0. An absent id stays absent.
        segmentPeerCounts.computeIfPresent(id, (k, count) -> count > 1 ? count - 1 : null);
    }

    /**
     * Same as removePeerSegment, under PieceScheduler's name.
     */
    protected void removeSn(T id) {
        removePeerSegment(id);
    }

    /**
     * Same as reportHttpDownloaded, under PieceScheduler's name.
     */
    protected void reportBytes(int bytes) {
        reportHttpDownloaded(bytes);
    }

    /**
     * Same as reportP2pDownloaded for piece sn, under PieceScheduler's name.
     */
    protected void reportResponse(long sn, int bytes, int speed) {
        reportP2pDownloaded(String.valueOf(sn), bytes, speed);
    }

    protected void reportHttpDownloaded(int bytes) {
        // Rounded down per call; 1023 bytes counts as 0.
        final long kb = bytes / 1024;
        httpDownloaded += kb;
        // Read once, so the posted callback goes to the listener set at this moment even if
        // setP2pListener changes it before the post runs.
        final P2pStatisticsListener l = p2pListener;
        if (l != null) mainHandler.post(() -> l.onHttpDownloaded(kb));
    }

    /**
     * @param speed what the channel passes along, its speed estimate in kB/s; only logged
     */
    protected void reportP2pDownloaded(String segId, int bytes, int speed) {
        final long kb = bytes / 1024;
        p2pDownloaded += kb;
        Logger.i("p2p downloaded %s %d bytes, speed %d", segId, bytes, speed);
        final P2pStatisticsListener l = p2pListener;
        if (l != null) mainHandler.post(() -> l.onP2pDownloaded(kb));
    }

    /**
     * Counts the bytes a peer acknowledged as uploaded.
     */
    @Override
    public void onDataChannelPieceAck(DataChannel dc, String segId, long sn, long size, int uploadSpeed) {
        // size is in bytes, truncated to whole KB like the download counters.
        final long kb = size / 1024;
        p2pUploaded += kb;
        Logger.i("uploaded seg " + segId + " to " + dc.remotePeerId);
        final P2pStatisticsListener l = p2pListener;
        if (l != null) mainHandler.post(() -> l.onP2pUploaded(kb));
    }

    /**
     * Tells the listener of the current peers on the main thread.
     */
    protected void notifyPeersChanged() {
        // The ids are read on the calling thread, before the post.
        final List<String> peerIds = peerManager.getPeerIds();
        final P2pStatisticsListener l = p2pListener;
        if (l != null) mainHandler.post(() -> l.onPeers(peerIds));
    }
}
