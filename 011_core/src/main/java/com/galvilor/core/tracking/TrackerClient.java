/*
 * Joins a tracker channel for an HLS stream and keeps the DataChannels to other peers.
 * doChannelReq blocks on a POST to the channel endpoint. onChannelResponse then stores the
 * assigned peer id, queues the returned peers for connectPeers, opens the signaling client and
 * starts a fixed-rate stats report. Outbound channels come from connectPeers and inbound ones from
 * handleSignal. The DataChannel callbacks keep the channels map, the counters and the Scheduler in
 * step, and schedule backed-off peer-list refreshes. The static fields hold settings shared by
 * every instance. stopP2p tears everything down until resumeP2P rejoins.
 */
package com.galvilor.core.tracking;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.Scheduler;
import com.galvilor.core.p2p.DataChannelStateListener;
import com.galvilor.core.signaling.SignalerClient;
import com.galvilor.core.utils.HttpHelper;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TrackerClient implements DataChannelStateListener {

    private String channel;
    private String announceUrl;
    private String channelUrl;
    private String peerId;
    private String version;
    private String token;
    /**
     * Seconds since the epoch, fixed at construction. It is sent as ts in every channel request,
     * including the one resumeP2P repeats.
     */
    private long timestamp = 0; // s
    /**
     * Seconds between stats reports, taken from the channel response; the timer period is this
     * value times 1000 ms.
     */
    private int reportInterval  = 0; // s
    Scheduler scheduler;
    private LinkedList<Peer> peers;                  // 待连接的peer
    /**
     * Keyed by remote peer id. Besides the caller, OkHttp callback threads and Timer threads reach
     * this map, which is why it is a ConcurrentHashMap.
     */
    private ConcurrentHashMap<String, DataChannel> channels;
    /**
     * Peers whose signal arrived with no data. They are neither connected to nor accepted again
     * until stopP2p clears the set.
     */
    private Set<String> invalidPeers;
    private SignalerClient signalClient;
    /**
     * Net count of channels opened since the last successful report: incremented on open,
     * decremented on close, and reduced by the reported amount once a stats post succeeds.
     */
    int conns;
    int failConns;
    private P2pConfig config;
    private P2pStatisticsListener statisticsListener;
    private Timer reportTimer;
    private Timer peersTimer;
    /**
     * Back-off in seconds for peer-list refreshes: 25 at first, then multiplied by 1.7 on each new
     * schedule, giving 25, 42.5, 72.25 and so on. stopP2p does not reset it.
     */
    private double peersDelay;
    boolean connected;
    private static String bundleId;
    private static String appName;
    private static File cacheDir;
    private static boolean live;
    private static long endSN = -1L;

    public static String getBundleId() {
        return bundleId;
    }

    public static String getAppName() {
        return appName;
    }

    public static File getCacheDir() {
        return cacheDir;
    }

    public static boolean isLive() {
        return live;
    }

    public static long getEndSN() {
        return endSN;
    }

    public static void setBundleId(String bundleId) {
        TrackerClient.bundleId = bundleId;
    }

    public static void setAppName(String appName) {
        TrackerClient.appName = appName;
    }

    public static void setCacheDir(File dir) {
        Logger.d("cacheDir: " + dir);
        TrackerClient.cacheDir = dir;
    }

    public static void setIsLive(boolean isLive) {
        TrackerClient.live = isLive;
    }

    public static void setEndSN(long endSN) {
        TrackerClient.endSN = endSN;
    }

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    /**
     * The announce argument is used only as the token header and becomes free when null or empty.
     * The tracker base URL comes from config.getAnnounce() instead.
     */
    public TrackerClient(String announce, String channelId, P2pConfig config, P2pStatisticsListener listener) {
        this.channel = channelId;
        this.config = config;
        this.announceUrl = config.getAnnounce();
        // Joining POSTs to channelUrl itself. Later requests go to
        // channelUrl/{channel}/node/{peerId}/peers and /stats.
        channelUrl = this.announceUrl + "/channel";

        timestamp = new Date().getTime() / 1000;
        peers = new LinkedList<>();
        channels = new ConcurrentHashMap<>();
        invalidPeers = new HashSet<>();
        scheduler = new Scheduler(config, listener);
        statisticsListener = listener;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (announce == null || announce.equals("")) announce = "free";
        token = announce;
    }

    /**
     * At most one refresh is pending: while peersTimer is set this call does nothing, and the
     * timer task clears the field. Nothing is scheduled unless connected is true.
     */
    private void scheduleGetPeers() {
        if (!connected) return;
        if (peersTimer != null) {
            return;
        }

        // The cast applies to peersDelay before the multiplication, so fractional seconds are
        // dropped. For example, 42.5 s waits 42000 ms and 72.25 s waits 72000 ms.
        if (peersDelay == 0) {
            peersDelay = 25;
        } else {
            peersDelay *= 1.7;
        }
        Logger.i("get more peers, delay %f", peersDelay);
        peersTimer = new Timer();
        peersTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.d("-------get peers--------");
                requestPeers();
                // requestPeers only enqueues the call, so this field is cleared before the peer
                // list arrives and a new timer can be armed meanwhile.
                peersTimer = null;
            }
        }, (int) peersDelay * 1000);
    }

    /**
     * POSTs an empty JSON body to the peers endpoint, using the peerId from the channel response.
     * Only a 200 reply is parsed, on an OkHttp thread, and passed to onPeersResponse.
     */
    private void requestPeers() {
        final String url = String.format(channelUrl + "/%s/node/%s/peers", channel, peerId);
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, "");
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "android-native")
                .post(body)
                .build();
        OkHttpClient client = HttpHelper.getInstance().getOkHttpClient();
        Call reqCall = client.newCall(request);
        final Callback okcallback = new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e("doPeersReq fail", e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response){
                if (response.code() == 200) {
                    try {
                        JSONObject json = JSONObject.parseObject(response.body().string());
                        Logger.d(json);
                        onPeersResponse(json);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        reqCall.enqueue(okcallback);
    }

    /**
     * Handles the join reply, where ret 0 means success. A rejected flag, or a missing id, v,
     * report_interval or peers key, stops processing before signaling or reporting is set up, so
     * peerId stays as it was.
     */
    private void onChannelResponse(JSONObject json) {
        int ret = json.getIntValue("ret");
        JSONObject data = json.getJSONObject("data");
        if (ret == 0) { // 成功
            Boolean rejected = data.getBoolean("rejected");
            if (rejected != null && rejected == true) {
                String warn = data.getString("warn");
                return;
            }
            String warn = data.getString("warn");
            String info = data.getString("info");

            if (!data.containsKey("id") || !data.containsKey("v") || !data.containsKey("report_interval") || !data.containsKey("peers")) {
                Logger.e("Channel request check failed");
                return;
            }
            peerId = data.getString("id");
            version = data.getString("v");
            reportInterval = data.getIntValue("report_interval");


            Logger.d("peers: " + data.getString("peers"));
            JSONArray peerArray = data.getJSONArray("peers");
            // A non-empty list is queued for connectPeers. An empty one schedules a peer refresh
            // instead.
            if (peerArray.size() > 0) {
                List<Peer> list = JSONObject.parseArray(peerArray.toJSONString(), Peer.class);
                for (Peer peerInfo : list) {
                    peers.add(peerInfo);
                }
            } else {
                scheduleGetPeers();
            }

            // 建立与信令服务器的连接
            try {
                // The signaling client needs the peerId the tracker just assigned, so it can only
                // be created here. If construction or connect throws, the stats timer below is
                // never started. The listener is attached after connect().
                signalClient = new SignalerClient(peerId, config);
                signalClient.connect();
                signalClient.setListener(new TrackerSignalListener(this));
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // 启动stats上报定时器
            reportTimer = new Timer();
            // The first report comes after one interval. report_interval must be above zero,
            // because scheduleAtFixedRate rejects a period of zero or less.
            reportTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Logger.d("-------stats report--------");
                    reportStats();
                }
            }, reportInterval * 1000, reportInterval * 1000);// 间隔n秒

        } else {
            // Any nonzero ret clears connected.
            connected = false;
            String msg = data.getString("msg");
        }
    }

    /**
     * Handles only messages whose action is signal. Null data means the remote peer is gone: its
     * channel is disposed and removed and the peer is marked invalid. Otherwise the payload goes
     * to the peer's existing channel, or to a new channel for an unknown peer unless the scheduler
     * already holds 16 or more peers.
     */
    final void handleSignal(JSONObject data) { // 处理信令服务器转发的candidate
        String action = data.getString("action");
        if (action.equals("signal")) {
            String peerId = data.getString("from_peer_id");
            if (peerId == null) return;
            Logger.d("signal from peer id %s", peerId);
            // Signals from peers marked invalid are dropped before anything else is checked.
            if (invalidPeers.contains(peerId)) return;
            JSONObject candidate = data.getJSONObject("data");
            if (candidate == null) { // peer不存在则关闭连接
                Logger.i("peer %s not found", peerId);
                DataChannel gone = channels.get(peerId);
                if (gone != null) {
                    gone.dispose();
                }
                channels.remove(peerId);
                invalidPeers.add(peerId);
                return;
            }
            // 接收candidate
            DataChannel dataChannel = channels.get(peerId);
            // Once a channel reports connected, further signals for it are ignored.
            if (dataChannel != null && dataChannel.connected) {
                Logger.i("datachannel had connected, signal ignored");
            } else {
                if (dataChannel == null) { // 接收节点的连接请求
                    // 防止重连
                    if (invalidPeers.contains(peerId)) { // 连接失败的节点不再重连
                        return;
                    }
                    Logger.i("receive node %s connection request", peerId);
                    // 判断并发连接数
                    if (scheduler != null && scheduler.getPeersNum() > 15) {
                        Logger.i("p2p connections reach MAX_CONNS");
                        return;
                    }
                    // Created with false here and with true in connectPeers, which separates
                    // inbound requests from outbound connections.
                    dataChannel = new DataChannel(this.peerId, peerId, false, config, this, live);
                    channels.put(peerId, dataChannel);
                }
                dataChannel.receiveSignal(candidate);
            }
        }
    }

    /**
     * On ret 0 the pending list is replaced by the tracker's list and, if non-empty, connected at
     * once. An empty list leaves the queue cleared and schedules nothing further.
     */
    private void onPeersResponse(JSONObject json) {
        int ret = json.getIntValue("ret");
        JSONObject data = json.getJSONObject("data");

        if (ret == 0) { // 成功
            peers.clear();
            JSONArray peerArray = data.getJSONArray("peers");
            if (peerArray.size() > 0) {
                List<Peer> list = JSONObject.parseArray(peerArray.toJSONString(), Peer.class);
                peers.addAll(list);
                connectPeers();
            }
        }
    }

    /**
     * Iterates over a copy, so the queue can be cleared at the end. Peers already in channels or
     * marked invalid are skipped. When the cap stops the loop, the remaining peers are dropped
     * with the rest rather than kept for a retry.
     */
    final void connectPeers() {
        // 连接peers
        // 遍历整个list
        if (peers.size() == 0) {
            return;
        }
        Logger.d("try connect to %d peers", peers.size());
        for (Peer peer : new LinkedList<>(peers)) {
            String peerId = peer.getId();
            if (channels.containsKey(peerId) || invalidPeers.contains(peerId)) {
                Logger.d("peer %s not valid", peerId);
                continue;
            }
            // 判断并发连接数
            if (scheduler != null && scheduler.getPeersNum() > 15) {
                Logger.i("p2p connections reach MAX_CONNS");
                break;
            }
            // 创建dataChannel
            DataChannel dataChannel = new DataChannel(this.peerId, peerId, true, config, this, live);
            // Putting the channel in the map here lets the open, close, fail and bitfield
            // callbacks find it by peer id.
            channels.put(peerId, dataChannel);
        }
        peers.clear();
    }

    /**
     * Posts the counters gathered since the last successful report and leaves out zero ones, so an
     * idle interval sends {}. On a 200 reply, the captured values are subtracted from the live
     * counters instead of zeroing them. Anything counted while the request was in flight therefore
     * carries over to the next report.
     */
    private void reportStats() {
        // The scheduler is captured up front, so a reply that arrives after stopP2p nulls the
        // field still decrements the same instance that was read.
        final Scheduler reported = scheduler;
        int p2pDownloaded = getP2pDownloaded();
        int p2pUploaded = getP2pUploaded();
        int httpDownloaded = getHttpDownloaded();
        int tmpFailConns = failConns;
        int tmpConns = conns;
        JSONObject data = new JSONObject();
        if (p2pDownloaded != 0) {
            data.put("p2p", p2pDownloaded);
        }
        if (p2pUploaded != 0) {
            data.put("share", p2pUploaded);
        }
        if (httpDownloaded != 0) {
            data.put("http", httpDownloaded);
        }
        if (tmpFailConns != 0) {
            data.put("failConns", tmpFailConns);
        }
        if (tmpConns != 0) {
            data.put("conns", tmpConns);
        }
        final String dataString = String.valueOf(data);
        Logger.d(dataString);
        final String url = String.format(channelUrl + "/%s/node/%s/stats", channel, peerId);

        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, dataString);
        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", "android-native")
                .post(body)
                .build();
        OkHttpClient client = HttpHelper.getInstance().getOkHttpClient();
        Call reqCall = client.newCall(request);
        final Callback okcallback = new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response){
                if (response.code() == 200) {
                    reported.decreP2pUploadedBy(p2pUploaded);
                    reported.decreP2pDownloadedBy(p2pDownloaded);
                    reported.decreHttpDownloadedBy(httpDownloaded);
                    failConns -= tmpFailConns;
                    conns -= tmpConns;
                }
            }
        };
        reqCall.enqueue(okcallback);
    }

    public String getPeerId() {
        return peerId;
    }

    public int getP2pDownloaded() {
        return scheduler.getP2pDownloaded();
    }

    public int getP2pUploaded() {
        return scheduler.getP2pUploaded();
    }

    public int getHttpDownloaded() {
        return scheduler.getHttpDownloaded();
    }

    public boolean isConnected() {
        return connected;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * The calling thread waits for the join reply, and onChannelResponse runs on that same thread.
     * A non-2xx reply is dropped without a log and leaves connected unchanged. An IOException
     * clears connected.
     */
    public void doChannelReq() {
        JSONObject requestJson = new JSONObject();
        requestJson.put("device", "android-native");
        requestJson.put("tag", config.getCustomTag());
        requestJson.put("type", "hls");
        requestJson.put("live", live);
        requestJson.put("channel", channel);
        requestJson.put("version", "0.5.0");
        requestJson.put("ts", timestamp);
        if (bundleId != null) {
            requestJson.put("bundle", bundleId);
        }
        if (appName != null) {
            requestJson.put("app", appName);
        }
        String dataString = String.valueOf(requestJson);
        Logger.i("channel request body: " + dataString);
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, dataString);
        // The token header carries the announce value given to the constructor, or free.
        Request request = new Request.Builder()
                .url(channelUrl)
                .header("User-Agent", "android-native")
                .header("token", token)
                .post(body)
                .build();
        OkHttpClient client = HttpHelper.getInstance().getOkHttpClient();
        Call reqCall = client.newCall(request);
        try {
            Response response = reqCall.execute();
            if (response.isSuccessful()) {
                JSONObject json = JSONObject.parseObject(response.body().string());
                Logger.i("channel response body: " + json);
                onChannelResponse(json);
            }
        } catch (IOException e) {
            Logger.e("doChannelReq fail %s", e.getMessage());
            connected = false;
        }
    }

    /**
     * Closes every channel, cancels both timers, closes signaling and destroys the scheduler.
     * invalidPeers is cleared too, so peers once marked gone can be connected again after
     * resumeP2P.
     */
    public void stopP2p() {
        connected = false;
        invalidPeers.clear();
        for (DataChannel chan : channels.values()) {
            chan.close();
        }
        channels.clear();
        if (reportTimer != null) {
            reportTimer.cancel();
            reportTimer = null;
        }
        if (peersTimer != null) {
            peersTimer.cancel();
            peersTimer = null;
        }
        peers.clear();
        if (signalClient != null) {
            signalClient.close();
            signalClient = null;
        }
        if (scheduler != null) {
            scheduler.destroy();
            scheduler = null;
        }
        Logger.w("tracker stop p2p");
    }

    /**
     * Rejoins by repeating the blocking channel request, with a new scheduler after stopP2p.
     */
    public void resumeP2P() {
        // stopP2p destroyed the scheduler
        if (scheduler == null) {
            scheduler = new Scheduler(config, statisticsListener);
        }
        // A new join stores whatever peer id the tracker returns and creates a new signaling
        // client and report timer through onChannelResponse.
        doChannelReq();
    }

    @Override
    public void onDataChannelSignal(String peerId, JSONObject data) {
        if (signalClient != null) {
            signalClient.sendSignal(peerId, data);
        }
    }

    @Override
    public void onDataChannelOpen(String peerId) {
        // A handshake with the scheduler starts only if the channel is still in the map, but conns
        // is incremented either way.
        Logger.i("datachannel open " + peerId);
        DataChannel dataChannel = channels.get(peerId);
        if (dataChannel != null)
            scheduler.handshakePeer(dataChannel);
        // With fewer than 3 channels, a peer refresh is scheduled to find more peers.
        if (channels.size() < 3) {
            scheduleGetPeers();
        }
        conns++;
    }

    @Override
    public void onDataChannelClose(String peerId) {
        Logger.i("datachannel closed %s", peerId);
        // Every close schedules a peer refresh. conns drops only while the channel is still in the
        // map, so a second close for the same peer does not decrement it twice.
        scheduleGetPeers();
        DataChannel dataChannel = channels.get(peerId);
        if (dataChannel != null) {
            channels.remove(peerId);
            conns--;
        }
        if (scheduler != null)
            scheduler.notifyPeersChange(peerId);
    }

    @Override
    public void onDataChannelFail(String peerId) {
        Logger.i("datachannel failed %s", peerId);
        scheduleGetPeers();
        // As with close, failConns rises only once per mapped channel; reportStats later reduces
        // it by the amount it reported.
        DataChannel dataChannel = channels.get(peerId);
        if (dataChannel != null) {
            channels.remove(peerId);
            failConns++;
        }
        if (scheduler != null)
            scheduler.notifyPeersChange(peerId);
    }

    @Override
    public void onDataChannelBitField(final String peerId, final JSONArray bitfield) {
        // The bitfield is stored on the channel, and the peer is registered with the scheduler
        // along with it. Bitfields from peers no longer in the map are ignored.
        DataChannel dataChannel = channels.get(peerId);
        if (dataChannel != null) {
            dataChannel.initBitField(bitfield);
            scheduler.addPeer(dataChannel, bitfield);
        }
    }

}
