/*
 * Runs one P2P session of a stream. The constructor picks a scheduler by media type. doChannelReq
 * posts to the tracker's /channel, and on success handleChannelResponse stores this peer's id and
 * the peer list, connects the WebSocketSignaler and starts timed stats reports. The signaler's
 * onOpen sets connected and opens offering data channels to listed peers, while signals from
 * unknown peers create answering channels. Data channel events go to the scheduler (open to
 * handshake, metadata to addPeer, close or fail to dropPeer). stopP2p tears it all down, and the
 * static fields are shared by every instance.
 */
package com.galvilor.core.tracking;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.abs.SegIdScheduler;
import com.galvilor.core.hls.HlsScheduler;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.DataChannelListener;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.p2p.Scheduler;
import com.galvilor.core.piece.Mp4Scheduler;
import com.galvilor.core.signaling.SignalListener;
import com.galvilor.core.signaling.WebSocketSignaler;
import com.galvilor.core.utils.ProxyHttpHelper;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One P2P session of a stream: joins the tracker's channel, connects signaling, opens a data
 * channel to each peer of the channel and hands it to the scheduler that the proxy loads through.
 */
public class TrackerClient implements DataChannelListener, SignalListener {

    /**
     * Static, so one directory for all sessions; P2pEngine sets it to a "galvilor" folder under
     * the app cache directory.
     */
    private static File cacheDir;
    private static long endSN = -1;    // 点播流最后一个分片的SN号
    private static boolean httpRangeSupported;    // 是否支持 http range

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    /**
     * Listener callbacks are posted through this handler, so P2pStatisticsListener runs on the
     * main thread whatever thread the signaling event arrived on.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String token;
    private final String channelId;
    private final P2pConfig config;
    private final String natType;
    private final String mediaType;
    private final boolean isLive;
    private final long startTime;
    /**
     * Volatile and set to null by stopP2p; readers copy it to a local first, so the null check and
     * the call use the same object.
     */
    private volatile Scheduler scheduler;
    private P2pStatisticsListener p2pListener;
    /**
     * True from the signaler's onOpen until onClose or stopP2p. It gates the stats reports and
     * connecting to peer lists that arrive over data channels.
     */
    private volatile boolean connected;
    private String peerId;
    private volatile WebSocketSignaler signaler;
    /**
     * One channel per remote peer id, including channels still being negotiated; connectPeers
     * counts them toward the connection limit.
     */
    private final Map<String, DataChannel> dataChannels = new ConcurrentHashMap<>();
    /**
     * Peers that signaling reported gone. This class only adds to it, so such a peer is never
     * signaled or connected again by this client.
     */
    private final Set<String> blockedPeerIds = ConcurrentHashMap.newKeySet();
    /**
     * Replaced by the tracker's channel response and by every peer list a data channel delivers.
     */
    private JSONArray peers = new JSONArray();
    /**
     * Daemon timer for stats reports, cancelled by stopP2p.
     */
    private final Timer timer = new Timer(true);

    public static File getCacheDir() {
        return cacheDir;
    }

    public static void setCacheDir(File cacheDir) {
        Logger.d("cacheDir: " + cacheDir);
        TrackerClient.cacheDir = cacheDir;
    }

    public static long getEndSN() {
        return endSN;
    }

    public static void setEndSN(long endSN) {
        TrackerClient.endSN = endSN;
    }

    public static void setHttpRangeSupported(boolean httpRangeSupported) {
        TrackerClient.httpRangeSupported = httpRangeSupported;
    }

    public static boolean isHttpRangeSupported() {
        return httpRangeSupported;
    }

    public TrackerClient(String token, String channelId, P2pConfig config, P2pStatisticsListener p2pListener, String natType,
                         String mediaType, boolean scheduledBySegId, boolean isLive) {
        this.token = token;
        this.channelId = channelId;
        this.config = config;
        this.p2pListener = p2pListener;
        this.natType = natType;
        this.mediaType = mediaType;
        this.isLive = isLive;
        startTime = new Date().getTime() / 1000;
        // The media type picks the scheduler. For example, "hls" without scheduledBySegId gets
        // HlsScheduler, "hls" with it or "dash" gets SegIdScheduler, and "mp4" or "file" gets
        // Mp4Scheduler. Any other type leaves scheduler null, and the null checks below then skip
        // all scheduler work.
        if ("hls".equals(mediaType) && !scheduledBySegId) {
            scheduler = new HlsScheduler(config, p2pListener, isLive);
        } else if ("hls".equals(mediaType) || "dash".equals(mediaType)) {
            scheduler = new SegIdScheduler(config, p2pListener, isLive);
        } else if ("mp4".equals(mediaType)) {
            scheduler = new Mp4Scheduler(config, p2pListener);
        } else if ("file".equals(mediaType)) {
            // a file is loaded piece by piece as a progressive MP4 is
            scheduler = new Mp4Scheduler(config, p2pListener);
        }
    }

    /**
     * Joins the channel at the tracker. Blocks, so it must not run on the main thread.
     */
    public void doChannelReq() {
        // Without an announce address no request is made and connected stays false, so nothing
        // else in this session starts.
        if (config.getAnnounce() == null) {
            Logger.w("no tracker address, P2P stays off");
            return;
        }
        JSONObject json = new JSONObject();
        json.put("device", "android-native");
        json.put("type", mediaType);
        json.put("live", isLive);
        json.put("channel", channelId);
        json.put("ts", startTime);
        json.put("nat", natType);
        Request request = new Request.Builder()
                .url(config.getAnnounce() + "/channel")
                .header("User-Agent", "android-native")
                .header("token", token)
                .post(RequestBody.create(JSON_MEDIA_TYPE, json.toJSONString()))
                .build();
        // The response is closed by try-with-resources; a non-2xx status ends the join silently.
        try (Response response = ProxyHttpHelper.getInstance().getOkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return;
            }
            JSONObject resJson = JSONObject.parseObject(response.body().string());
            Logger.i("channel response body: " + resJson);
            JSONObject data = resJson.getJSONObject("data");
            // Only ret 0 with a data object holding "id" counts as joined; any other body is
            // logged and ignored.
            if (resJson.getIntValue("ret") == 0 && data != null && data.containsKey("id")) {
                handleChannelResponse(data);
            }
        } catch (Exception e) {
            Logger.e("doChannelReq fail %s", e.getMessage());
            // This also catches failures thrown from handleChannelResponse, such as the signaler
            // connect.
            connected = false;
        }
    }

    private void handleChannelResponse(JSONObject data) throws Exception {
        peerId = data.getString("id");
        // The peer id is kept even when rejected, but no signaler or stats timer is started.
        if (data.getBooleanValue("rejected")) {
            Logger.w("channel request rejected: " + data.getString("warn"));
            return;
        }
        if (data.getJSONArray("peers") != null) {
            peers = data.getJSONArray("peers");
        }
        // fastjson returns 0 for a missing key, so the interval floors at 10 s. For example, 30
        // gives 30000 ms, while 5 or a missing value gives 10000 ms.
        long reportInterval = Math.max(10, data.getIntValue("report_interval")) * 1000L;
        signaler = new WebSocketSignaler(peerId, config.getWsSignalerAddr(), config);
        signaler.setListener(this);
        signaler.connect();
        // The first report comes one interval after joining, then one every interval at a fixed
        // rate.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                reportStats();
            }
        }, reportInterval, reportInterval);
    }

    private void reportStats() {
        Scheduler s = scheduler;
        // No report while signaling is down or after the scheduler is gone.
        if (!connected || s == null) {
            return;
        }
        JSONObject json = new JSONObject();
        json.put("device", "android-native");
        json.put("p2p", s.getP2pDownloaded());
        json.put("share", s.getP2pUploaded());
        json.put("http", s.getHttpDownloaded());
        json.put("conns", s.getPeersNum());
        Request request = new Request.Builder()
                .url(String.format("%s/channel/%s/node/%s/stats", config.getAnnounce(), channelId, peerId))
                .header("token", token)
                .post(RequestBody.create(JSON_MEDIA_TYPE, json.toJSONString()))
                .build();
        // Sent asynchronously. The reply body is not used, only closed to release the connection.
        ProxyHttpHelper.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.w("stats report failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    /**
     * Opens a data channel, as the offering side, to every known peer not yet connected.
     */
    private void connectPeers() {
        for (int i = 0; i < peers.size(); i++) {
            String remotePeerId = peers.getJSONObject(i).getString("id");
            Scheduler s = scheduler;
            // The limit counts the scheduler's peers plus the map's channels. For example, with a
            // maximum of 10, 4 peers and 6 channels give 10, so the loop stops and the remaining
            // listed peers are skipped.
            if (s == null || s.getPeersNum() + dataChannels.size() >= config.getMaxPeerConns()) {
                return;
            }
            // Skips entries without an id, peers that already have a channel, and blocked peers.
            if (remotePeerId != null && !dataChannels.containsKey(remotePeerId) && !blockedPeerIds.contains(remotePeerId)) {
                dataChannels.put(remotePeerId, newDataChannel(remotePeerId, true));
            }
        }
    }

    private DataChannel newDataChannel(String remotePeerId, boolean initiator) {
        // Reads scheduler.isSequential() without a null check; both callers return earlier when
        // the scheduler is null.
        return new DataChannel(peerId, remotePeerId, initiator, config, this, isLive, channelId,
                scheduler.isSequential(), null, null);
    }

    // SignalListener
    @Override
    public void onOpen() {
        // connected is set before connectPeers, so peer lists that arrive during connecting are
        // acted on.
        connected = true;
        notifyServerConnected(true);
        connectPeers();
    }

    @Override
    public void onMessage(JSONObject msg) {
        String fromPeerId = msg.getString("from_peer_id");
        // Only "signal" actions from a named, unblocked peer are handled.
        if (!"signal".equals(msg.getString("action")) || fromPeerId == null || blockedPeerIds.contains(fromPeerId)) {
            return;
        }
        JSONObject signal = msg.getJSONObject("data");
        DataChannel dc = dataChannels.get(fromPeerId);
        if (signal == null) {
            // the peer is gone
            Logger.i("peer %s not found", fromPeerId);
            // Blocking makes later signals from this peer return early, and connectPeers skip it.
            blockedPeerIds.add(fromPeerId);
            if (dc != null) {
                dataChannels.remove(fromPeerId);
                dc.dispose();
            }
            return;
        }
        // A signal from a peer without a channel makes this side the answering one. Only the
        // scheduler's peer count is checked against the limit here, not the map size.
        if (dc == null) {
            Scheduler s = scheduler;
            if (s == null || s.getPeersNum() >= config.getMaxPeerConns()) {
                return;
            }
            dc = newDataChannel(fromPeerId, false);
            dataChannels.put(fromPeerId, dc);
        }
        dc.receiveSignal(signal);
    }

    @Override
    public void onClose() {
        // Existing data channels are left open; only the flag changes and the listener is told.
        connected = false;
        notifyServerConnected(false);
    }

    private void notifyServerConnected(final boolean serverConnected) {
        // Copied because setP2pListener may replace the field before the posted runnable runs.
        final P2pStatisticsListener l = p2pListener;
        if (l != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    l.onServerConnected(serverConnected);
                }
            });
        }
    }

    // DataChannelListener
    @Override
    public void onDataChannelSignal(DataChannel dc, JSONObject signal) {
        // Signals produced while the signaler is missing or not open are dropped, not queued.
        WebSocketSignaler s = signaler;
        if (s != null && s.isOpen()) {
            s.sendSignal(dc.remotePeerId, signal);
        }
    }

    @Override
    public void onDataChannelOpen(DataChannel dc) {
        Logger.i("datachannel open " + dc.remotePeerId);
        Scheduler s = scheduler;
        if (s != null) {
            s.handshakePeer(dc);
        }
    }

    @Override
    public void onDataChannelClose(DataChannel dc, boolean fatal) {
        Logger.i("datachannel closed %s", dc.remotePeerId);
        dropPeer(dc);
    }

    @Override
    public void onDataChannelFail(DataChannel dc, boolean fatal) {
        Logger.i("datachannel failed %s", dc.remotePeerId);
        dropPeer(dc);
    }

    private void dropPeer(DataChannel dc) {
        // The two-argument remove only removes the entry if it still maps to this channel, so a
        // newer channel for the same peer id survives.
        dataChannels.remove(dc.remotePeerId, dc);
        dc.dispose();
        Scheduler s = scheduler;
        if (s != null) {
            s.breakOffPeer(dc);
        }
    }

    @Override
    public void onDataChannelMetaData(DataChannel dc, JSONArray field) {
        Scheduler s = scheduler;
        if (s != null) {
            // The bit field is set on the channel before the scheduler adds it, and neither
            // happens without a scheduler.
            dc.initBitField(field);
            s.addPeer(dc, field);
        }
    }

    @Override
    public void onDataChannelPeerSignal(DataChannel dc, String action, String toPeerId, String fromPeerId, JSONObject data, String reason, boolean fatal) {
        Logger.d("peer signal relay from %s ignored", fromPeerId);
    }

    @Override
    public void onDataChannelGetPeers(DataChannel dc) {
        // Lists every peer id in the map except the asking peer's own, including channels still
        // negotiating.
        JSONArray list = new JSONArray();
        for (String id : dataChannels.keySet()) {
            if (!id.equals(dc.remotePeerId)) {
                JSONObject peer = new JSONObject();
                peer.put("id", id);
                list.add(peer);
            }
        }
        dc.sendMsgPeers(list);
    }

    @Override
    public void onDataChannelPeers(DataChannel dc, JSONArray list) {
        peers = list;
        // When not connected the list is only stored; onOpen connects to it later.
        if (connected) {
            connectPeers();
        }
    }

    public void stopP2p() {
        connected = false;
        timer.cancel();
        if (signaler != null) {
            signaler.close();
            signaler = null;
        }
        // Channels are closed here directly rather than through dropPeer, and the map is cleared
        // after the loop.
        for (DataChannel dc : dataChannels.values()) {
            dc.unregisterMsgListener();
            dc.unregisterListener();
            dc.close();
        }
        dataChannels.clear();
        // Once nulled, later channel and signal callbacks see no scheduler and skip its work.
        if (scheduler != null) {
            scheduler.destroy();
            scheduler = null;
        }
    }

    public void setP2pListener(P2pStatisticsListener p2pListener) {
        this.p2pListener = p2pListener;
        // The scheduler was built with the old listener, so it is handed the new one as well.
        if (scheduler != null) {
            scheduler.setP2pListener(p2pListener);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public String getPeerId() {
        return peerId;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }
}
