/*
 * Runs a P2P session for one channel against an HTTP tracker. doChannelReq posts device and signed
 * version data, then handleChannelResponse stores the peer id, report interval and minimum
 * connection count. It also checks the server's version token, opens a signaling client and starts
 * periodic stats reports. Peers from the channel or peers responses are buffered and turned into
 * DataChannel objects keyed by remote peer id; incoming signals create channels for peers that
 * call in. DataChannel callbacks feed the Scheduler and the connection counters and trigger new
 * peer requests with growing delays, while static fields hold settings shared by every instance
 * until stopP2p tears the session down.
 */
package com.galvilor.core.tracking;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.signaling.SignalerClient;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.DataChannelListener;
import com.galvilor.core.p2p.Scheduler;
import com.galvilor.core.utils.HttpHelper;
import com.galvilor.core.utils.NetUtils;
import com.galvilor.core.utils.SignUtils;
import com.galvilor.core.utils.UtilFunc;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/***
 *  channel请求
 *  peers请求
 *  数据上报
 */
public class TrackerClient implements DataChannelListener {

    /**
     * Static settings are shared by every instance and are read when requests are built: context
     * for the network type, bundleId and appName for the body and headers.
     */
    private static Context context;
    private static String bundleId;
    private static String appName;
    private static File cacheDir;
    private static boolean isLive;
    /**
     * Stays -1 until setEndSN is called; this class only stores it for getEndSN.
     */
    private static long endSN = -1;    // 直播流结束的SN号

    private SignalerClient signalingClient;
    /**
     * Incremented only when a channel fails before it connects and never decremented here; it is
     * sent as failConns in each report while above zero.
     */
    AtomicInteger failedConns; // 连接失败的dc个数
    /**
     * Incremented in onDataChannelOpen and decremented on close or on failure after connecting; it
     * is sent as conns whenever non-zero.
     */
    AtomicInteger connectedConns;   // 已成功连接的dc个数

    /**
     * stopP2p sets this to null, which is why most callbacks check it before use.
     */
    Scheduler scheduler;

    /**
     * Gates scheduleGetPeers and the stats report; stopP2p clears it, as does a channel request
     * that throws or returns a non-zero ret.
     */
    boolean connected;
    /**
     * Taken from the channel response id; it is used in every node URL and as the local id of each
     * DataChannel.
     */
    String peerId;
    private String channelId;
    /**
     * Buffer of candidate peers: addPeers fills it, connectPeers drains it, and it is cleared
     * before each successful peers response is applied.
     */
    private LinkedList<Peer> peers;
    /**
     * Holds one entry per remote peer with a pending or open channel; an existing entry stops a
     * second channel to the same peer.
     */
    private ConcurrentHashMap<String, DataChannel> dataChannels; // peer连接对象
    /**
     * Peers the signaling server reported as missing; handleSignal and connectPeers skip them
     * until stopP2p clears the set.
     */
    private Set<String> blockedPeerIds;
    private static boolean httpRangeSupported;    // 是否支持 http range
    private final P2pConfig config;
    private final String natType;  // NAT类型

    /**
     * scheduleGetPeers does nothing once the scheduler holds this many peers; it comes from
     * min_conns and defaults to 3.
     */
    private int minConns;   // 最小连接个数
    private String token;
    /**
     * Whole seconds since the epoch at construction; it is sent as ts and used in both version
     * signatures, so it must stay fixed for the session.
     */
    private long startTime;
    private String version;
    Timer timer;
    private TimerTask reportTask;   // 上报到 tracker
    private TimerTask getPeersTask;    // 获取新的 peers
    /**
     * Seconds between stats reports, raised to at least 10.
     */
    private int reportInterval; // 上报tracker的间隔s
    /**
     * True while a delayed peers request is pending, so repeated triggers do not stack tasks.
     */
    private boolean gettingPeers;
    /**
     * Zero until the first scheduled request, then multiplied by 1.7 for each later one; this
     * class never resets it.
     */
    private double getPeersDelay; // 获取新 node 的延迟s

    private String announceUrl; // tracker服务器地址
    /**
     * Base for every tracker endpoint: the channel request posts here directly, while stats and
     * peers requests append the channel and node ids.
     */
    private String channelUrl;

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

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
        return isLive;
    }

    public static long getEndSN() {
        return endSN;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        TrackerClient.context = context;
    }

    public static void setBundleId(String bundleId) {
        TrackerClient.bundleId = bundleId;
    }

    public static void setAppName(String appName) {
        TrackerClient.appName = appName;
    }

    public static void setCacheDir(File cacheDir) {
        Logger.d("cacheDir: " + cacheDir);
        TrackerClient.cacheDir = cacheDir;
    }

    public static void setIsLive(boolean isLive) {
        TrackerClient.isLive = isLive;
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

    /**
     * Builds the URLs, the timer and the report task but sends nothing; doChannelReq starts the
     * session. A null or empty token becomes "free", which doChannelReq signs differently.
     */
    public TrackerClient(String token, String channelId, P2pConfig config, P2pStatisticsListener p2pStatisticsListener, String natType) {
        this.channelId = channelId;
        this.config = config;
        this.natType = natType;

        announceUrl = config.getAnnounce();
        channelUrl = announceUrl + "/channel";

        // Integer division turns milliseconds into whole seconds.
        startTime = new Date().getTime() / 1000;

        timer = new Timer();
        reportTask = new TimerTask() {
            @Override
            public void run() {
                Logger.d("---stats report----");
                // While not connected the run is skipped, but the task stays scheduled and tries
                // again next period.
                if (!TrackerClient.this.connected) {
                    return;
                }
                long p2pDownloaded = getP2pDownloaded();
                long p2pUploaded = getP2pUploaded();
                long httpDownloaded = getHttpDownloaded();
                int failConns = failedConns.get();
                int conns = connectedConns.get();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("device", "android-native");
                // Only non-zero values are sent, so with nothing downloaded, shared, failed or
                // connected the body holds just the device field.
                if (p2pDownloaded > 0) jsonObject.put("p2p", p2pDownloaded);
                if (p2pUploaded > 0) jsonObject.put("share", p2pUploaded);
                if (httpDownloaded > 0) jsonObject.put("http", httpDownloaded);
                if (failConns > 0) jsonObject.put("failConns", failConns);
                if (conns != 0) jsonObject.put("conns", conns);
                String postJson = String.valueOf(jsonObject);
                Logger.i("report " + postJson);
                // Produces channelUrl/{channelId}/node/{peerId}/stats.
                String requestUrl = String.format(channelUrl + "/%s/node/%s/stats", channelId, peerId);
                RequestBody postBody = RequestBody.create(JSON_MEDIA_TYPE, postJson);
                Request request = new Request.Builder()
                        .url(requestUrl)
                        .header("User-Agent", "android-native")
                        .header("token", TrackerClient.this.token)
                        .header("appid", bundleId != null ? bundleId : "")
                        .post(postBody)
                        .build();
                Call call = HttpHelper.getInstance().getOkHttpClient().newCall(request);
                // Sent asynchronously; the snapshot of counters is handed to StatsReportCallback
                // together with this tracker.
                call.enqueue(new StatsReportCallback(TrackerClient.this, p2pDownloaded, p2pUploaded, httpDownloaded, failConns, conns));
            }
        };
        peers = new LinkedList<>();
        dataChannels = new ConcurrentHashMap<>();
        blockedPeerIds = new HashSet<>();
        failedConns = new AtomicInteger(0);
        connectedConns = new AtomicInteger(0);
        scheduler = new Scheduler(config, p2pStatisticsListener);

        // This replacement runs after the report task is built, but the task reads token when it
        // runs, so it sends the replaced value.
        if (token == null || token.equals("")) {
            token = "free";
        }

        this.token = token;
    }

    /**
     * Schedules at most one delayed peers request, and only while connected, with a scheduler
     * present, below minConns peers and with none pending. Delays grow each time: the first is 25
     * s, the next 25 × 1.7 = 42.5, cast to 42 s, and then 72.25, cast to 72 s.
     */
    private void scheduleGetPeers() {
        if (!connected) {
            return;
        }
        if (scheduler == null) {
            return;
        }
        if (scheduler.getPeersNum() >= minConns) {
            return;
        }
        if (gettingPeers) {
            return;
        }
        if (getPeersDelay == 0) {
            getPeersDelay = 25;
        } else {
            getPeersDelay *= 1.7;
        }
        Logger.i("get more peers, delay %f", getPeersDelay);
        gettingPeers = true;
        getPeersTask = new TimerTask() {
            @Override
            public void run() {
                Logger.i("-------get peers--------");
                TrackerClient.this.requestPeers();
                // Cleared as soon as the asynchronous request is enqueued, not when its response
                // arrives.
                TrackerClient.this.gettingPeers = false;
            }
        };
        // timer is null after stopP2p; scheduling on a cancelled Timer throws
        // IllegalStateException, which is caught and printed here.
        if (timer != null) {
            try {
                timer.schedule(getPeersTask, ((int) getPeersDelay) * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * POSTs an empty body to the node's peers endpoint. Failures are only logged and non-200
     * replies are dropped; the next attempt waits for another scheduleGetPeers trigger.
     */
    private void requestPeers() {
        String requestUrl = String.format(channelUrl + "/%s/node/%s/peers", channelId, peerId);
        RequestBody postBody = RequestBody.create(JSON_MEDIA_TYPE, "");
        Request request = new Request.Builder()
                .url(requestUrl)
                .header("User-Agent", "android-native")
                .header("token", token)
                .header("appid", bundleId != null ? bundleId : "")
                .post(postBody)
                .build();
        Call call = HttpHelper.getInstance().getOkHttpClient().newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, final IOException e) {
                Logger.e("doPeersReq fail", e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() == 200) {

                    try {
                        JSONObject resJson = JSONObject.parseObject(response.body().string());
                        if (resJson != null) {
                            Logger.d(resJson);
                            handlePeersResponse(resJson);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * A ret of 0 sets up the session in order: ids, limits, peers, version check, signaling,
     * reports. Any other ret clears connected and logs the server message.
     */
    private void handleChannelResponse(JSONObject resJson) {
        int code = resJson.getIntValue("ret");
        JSONObject dataJson = resJson.getJSONObject("data");
        if (code == 0) {
            boolean rejected = dataJson.getBooleanValue("rejected");
            boolean shareOnly = dataJson.getBooleanValue("share_only");
            Logger.d("rejected " + rejected + " shareOnly " + shareOnly);
            // A rejected channel returns before any state is set, unless share_only is also true;
            // then the session goes on with the scheduler in share-only mode.
            if (rejected && !shareOnly) {
                String warnMsg = dataJson.getString("warn");
                if (warnMsg != null) {
                    Logger.w(warnMsg);
                }
                return;
            }
            String warnMsg = dataJson.getString("warn");
            if (warnMsg != null) {
                Logger.w(warnMsg);
            }
            String infoMsg = dataJson.getString("info");
            if (infoMsg != null) {
                Logger.i(infoMsg);
            }

            // min_conns is optional, but id, v, report_interval and peers are required; a missing
            // one leaves peerId and the other fields unchanged.
            if (!dataJson.containsKey("id")
                    || !dataJson.containsKey("v")
                    || !dataJson.containsKey("report_interval")
                    || !dataJson.containsKey("peers")) {
                Logger.e("Channel request check failed");
                return;
            }
            peerId = dataJson.getString("id"); // 获取peerid
            version = dataJson.getString("v");
            reportInterval = dataJson.getIntValue("report_interval"); // 获取report_interval
            // For example, a report_interval of 5 becomes 10, so the first report comes after
            // 10000 ms.
            if (reportInterval < 10) {
                reportInterval = 10;
            }
            minConns = dataJson.getIntValue("min_conns");
            if (minConns <= 0) {
                minConns = 3;
            }
            Logger.d("minConns " + minConns);

            Logger.d("peers: " + dataJson.getString("peers"));
            if (shareOnly && scheduler != null) {
                scheduler.setShareOnly(true);
            }
            JSONArray peersArray = dataJson.getJSONArray("peers");
            // Peers added here are only buffered, since this method never calls connectPeers; an
            // empty list schedules a delayed peers request instead.
            if (peersArray.size() > 0) {
                List<Peer> peerList = JSONObject.parseArray(peersArray.toJSONString(), Peer.class);
                addPeers(peerList);
            } else {
                scheduleGetPeers();
            }
            // check local
            long localPeerTs = startTime;
            String localPeerId = peerId;
            String localChannelId = channelId;
            String localVersion = version;
            String compareV = SignUtils.sign((localChannelId + localPeerId + localPeerTs + "j<nb&)#9!*@A+").getBytes(Charset.forName("UTF-8")),
                    "1.2.4".getBytes(Charset.forName("UTF-8"))).substring(0, 8);
            if (!compareV.equals(localVersion)) {
                Logger.e("failed to do channel reuqest");
                return;
            }

            // connect to signal server
            try {
                // If creating or connecting the signaling client throws, the method returns before
                // the report timer is started.
                signalingClient = new SignalerClient(peerId, config); // tracker 赋值给peerid
                signalingClient.setListener(new TrackerSignalingListener(this));
                signalingClient.connect();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            if (timer != null) {
                // Delay and period are both in milliseconds, so the first report waits a full
                // interval.
                timer.scheduleAtFixedRate(reportTask, reportInterval * 1000, reportInterval * 1000); // reportInterval 上报tracker
            }
        } else {
            connected = false;
            String serverMsg = dataJson.getString("msg");
            if (serverMsg != null) {
                Logger.w(serverMsg);
            }
        }
    }

    /**
     * Only the "signal" action is handled. A null data payload means the remote peer is gone: its
     * channel is removed and disposed and its id is blocked. Otherwise the payload goes to the
     * existing channel unless that one is already connected, or to a new channel if the scheduler
     * is below maxPeerConns.
     */
    final void handleSignal(JSONObject resJson) {
        String action = resJson.getString("action");
        if (action.equals("signal")) {
            String fromPeerId = resJson.getString("from_peer_id");
            if (fromPeerId == null) return;
            Logger.d("signal from peer id %s", fromPeerId);
            if (blockedPeerIds.contains(fromPeerId)) return;
            JSONObject signalJson = resJson.getJSONObject("data");
            if (signalJson == null) {
                Logger.i("peer %s not found", fromPeerId);
                DataChannel dc = dataChannels.get(fromPeerId);
                if (dc != null) {
                    dataChannels.remove(fromPeerId);
                    dc.dispose();
                }
                blockedPeerIds.add(fromPeerId);
            } else {
                DataChannel dc = dataChannels.get(fromPeerId);
                if (dc != null && dc.connected) {
                    Logger.i("datachannel had connected, signal ignored");
                } else {
                    if (dc == null) {
                        if (blockedPeerIds.contains(fromPeerId)) return;
                        Logger.i("receive node %s connection request", fromPeerId);
                        if (scheduler != null && scheduler.getPeersNum() >= config.getMaxPeerConns()) {
                            Logger.i("p2p connections reach MAX_CONNS " + config.getMaxPeerConns());
                            return;
                        }
                        // Created with false, unlike true in connectPeers, and put in the map
                        // before receiveSignal so later callbacks can find it by peer id.
                        dc = new DataChannel(peerId, fromPeerId, false, config, this, isLive);
                        dataChannels.put(fromPeerId, dc);
                    }
                    dc.receiveSignal(signalJson);
                }
            }
        }
    }

    /**
     * On ret 0 the buffer is replaced by the response list and connected at once; an empty list
     * just leaves the buffer empty.
     */
    private void handlePeersResponse(JSONObject resJson) {
        int code = resJson.getIntValue("ret");
        JSONObject dataJson = resJson.getJSONObject("data");
        if (code == 0) {
            peers.clear();
            JSONArray peersArray = dataJson.getJSONArray("peers");
            if (peersArray.size() > 0) {
                List<Peer> peerList = JSONObject.parseArray(peersArray.toJSONString(), Peer.class);
                addPeers(peerList);
                connectPeers();
            }
        }
    }

    /**
     * Appends until the buffer reaches maxPeerConns, counting peers already buffered; with a
     * maximum of 5, 3 buffered and 4 new, only 2 are added.
     */
    private void addPeers(List<Peer> peerList) {
        for (Peer peer : peerList) {
            peers.add(peer);
            if (peers.size() >= config.getMaxPeerConns()) {
                Logger.i("peers size exceed maxPeerConnections");
                return;
            }
        }
    }

    /**
     * Iterates a copy of the buffer and opens channels to peers that are neither in dataChannels
     * nor blocked, stopping once the scheduler holds maxPeerConns peers. The buffer is then
     * cleared, so peers passed over because of the limit are dropped.
     */
    final void connectPeers() {
        if (peers.isEmpty()) return;

        Logger.d("try connect to %d peers", peers.size());
        for (Peer peer : new LinkedList<>(peers)) {
            if (peer == null) {
                continue;
            }
            String remotePeerId = peer.getId();
            if (dataChannels.containsKey(remotePeerId) || blockedPeerIds.contains(remotePeerId)) {
                Logger.d("peer %s not valid", remotePeerId);
                continue;
            }
            if (scheduler != null && scheduler.getPeersNum() >= config.getMaxPeerConns()) {
                Logger.i("p2p connections reach MAX_CONNS " + config.getMaxPeerConns());
                break;
            }
            // Registered at once, so a later peers response skips this peer while the channel is
            // pending.
            DataChannel dc = new DataChannel(peerId, remotePeerId, true, config, this, isLive);
            dataChannels.put(remotePeerId, dc);
        }
        peers.clear();
    }

    public String getPeerId() {
        return peerId;
    }

    /**
     * These three getters delegate to the scheduler and are read by the report task each period.
     */
    public long getP2pDownloaded() {
        return scheduler.getP2pDownloaded();
    }

    public long getP2pUploaded() {
        return scheduler.getP2pUploaded();
    }

    public long getHttpDownloaded() {
        return scheduler.getHttpDownloaded();
    }

    public boolean isConnected() {
        return connected;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * Builds the channel request and sends it synchronously with execute, so the calling thread
     * blocks until the tracker answers or the call throws.
     */
    public void doChannelReq() {
        JSONObject json = new JSONObject();
        json.put("device", "android-native");
        json.put("tag", config.getCustomTag());
        json.put("type", "hls");
        json.put("live", TrackerClient.isLive);
        json.put("channel", channelId);
        json.put("version", "1.2.4");
        json.put("ts", startTime);
        json.put("nat", natType);
        String bundleId = TrackerClient.getBundleId();
        // The bundle, announce host and signed v field are only sent when a bundle id is set.
        if (bundleId != null) {
            json.put("bundle", bundleId);
            String announceHost = UtilFunc.getAnnounceHost(config.getAnnounce());
            json.put("announce", announceHost);

            // sign token, version and announce host
            String baseTk;
            // The "free" token uses a fixed base string; any other token is combined as
            // token-bundleId.
            if (token.equals("free")) {
                baseTk = "mobile.p2pvendor.example";
            } else {
                baseTk = token + "-" + bundleId;
            }
            long timeStamp = startTime;
            String checkVersion = "1.2.4";
            String encryptedStr = baseTk + checkVersion + announceHost;
            // Signs base, client version and announce host, keyed with the start time in decimal,
            // and keeps the first 8 characters.
            String encryptedV = SignUtils.sign(encryptedStr.getBytes(Charset.forName("UTF-8")),
                    Long.toString(timeStamp).getBytes(Charset.forName("UTF-8"))).substring(0, 8);
            json.put("v", encryptedV);
        }
        String appName = TrackerClient.getAppName();
        if (appName != null) {
            json.put("app", appName);
        }
        // The netType field is omitted when the helper returns an empty string.
        String netType = NetUtils.getNetworkState(context);
        if (!netType.equals("")) {
            json.put("netType", netType);
        }

        String postJson = String.valueOf(json);
        Logger.i("channel request body: " + postJson);
        RequestBody postBody = RequestBody.create(JSON_MEDIA_TYPE, postJson);
        Request request = new Request.Builder()
                .url(channelUrl)
                .header("User-Agent", "android-native")
                .header("token", token)
                .header("appid", bundleId != null ? bundleId : "")
                .post(postBody)
                .build();
        Call call = HttpHelper.getInstance().getOkHttpClient().newCall(request);
        try {
            Response response = call.execute();
            // A non-2xx reply returns without touching connected.
            if (!response.isSuccessful()) {
                return;
            }
            JSONObject resJson = JSONObject.parseObject(response.body().string());
            if (resJson != null) {
                Logger.i("channel response body: " + resJson);
                handleChannelResponse(resJson);
            }
        } catch (Exception e) {
            // Any exception, including a failed parse inside handleChannelResponse, ends up here
            // and clears connected.
            Logger.e("doChannelReq fail %s", e.getMessage());
            connected = false;
        }
    }

    /**
     * 停止 P2P 下载
     */
    public void stopP2p() {
        // Cleared first, so report and peer tasks that are already running see a stopped session
        // and return early.
        connected = false;

        long startStop = System.currentTimeMillis();

        blockedPeerIds.clear();
        long startClean = System.currentTimeMillis();

        // Listeners are unregistered before each close, then the map is cleared in one step after
        // the loop.
        for (DataChannel dc: dataChannels.values()) {
            dc.unregisterMsgListener();
            dc.unregisterListener();
            dc.close();
        }
        long endClean = System.currentTimeMillis();
        Logger.i("DataChannel close 耗时 " + (endClean - startClean));
        dataChannels.clear();

        // A cancelled Timer cannot schedule again; nulling it makes the null checks in
        // scheduleGetPeers and handleChannelResponse skip scheduling.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        peers.clear();

        if (signalingClient != null) {
            signalingClient.close();
            signalingClient = null;
        }

        long startDestroy = System.currentTimeMillis();
        // Destroyed last and nulled; callbacks that check scheduler for null then do nothing.
        if (scheduler != null) {
            scheduler.destroy();
            scheduler = null;
        }
        long endDestroy = System.currentTimeMillis();
        Logger.i("scheduler destroy 耗时 " + (endDestroy - startDestroy));

        long endStop = System.currentTimeMillis();
        Logger.w("tracker stop p2p 耗时 " + (endStop - startStop));
    }

    /**
     * 恢复 P2P 下载
     * 从 channelRequest 开始
     */
    public void resumeP2P() {
        // Runs a new channel request on the calling thread, with the same blocking as
        // doChannelReq.
        doChannelReq();
    }

    // DataChannelListener
    @Override
    public void onDataChannelSignal(String remotePeerId, JSONObject signalJson) {
        // Signals are only sent while a signaling client exists and is neither closed nor closing;
        // otherwise they are dropped.
        if (this.signalingClient != null && !signalingClient.isClosed() && !signalingClient.isClosing()) {
            signalingClient.sendSignal(remotePeerId, signalJson);
        }
    }

    @Override
    public void onDataChannelOpen(String remotePeerId) {
        Logger.i("datachannel open " + remotePeerId);
        // A channel that is no longer in the map is ignored; otherwise it is handed to the
        // scheduler, counted, and more peers may be requested.
        DataChannel dc = dataChannels.get(remotePeerId);
        if (dc != null) {
            if (scheduler != null) {
                scheduler.handshakePeer(dc);
                connectedConns.incrementAndGet();
                // Returns early once the scheduler holds minConns peers.
                scheduleGetPeers();
            }
        }
    }

    @Override
    public void onDataChannelClose(String remotePeerId) {
        Logger.i("datachannel closed %s", remotePeerId);
        scheduleGetPeers();
        // A missing entry means the channel was already removed, so the counter is not decremented
        // twice; the scheduler is notified either way.
        DataChannel dc = dataChannels.get(remotePeerId);
        if (dc != null) {
            dataChannels.remove(remotePeerId);
            dc.dispose();
            connectedConns.decrementAndGet();
        }
        if (scheduler != null) {
            scheduler.notifyPeersChange(remotePeerId);
        }
    }

    @Override
    public void onDataChannelFail(String remotePeerId) {
        Logger.i("datachannel failed %s", remotePeerId);
        // A null scheduler means stopP2p has already run, so nothing is counted or scheduled.
        if (scheduler == null) { // scheduler被destroied
            return;
        }
        scheduleGetPeers();
        DataChannel dc = dataChannels.get(remotePeerId);
        if (dc != null) {
            dataChannels.remove(remotePeerId);
            // A failure after connecting undoes the count from onDataChannelOpen; a failure before
            // connecting counts as a failed attempt.
            if (dc.connected) {
                // failed after connected
                Logger.i("connected dc failed");
                connectedConns.decrementAndGet();
            } else {
                failedConns.incrementAndGet();
            }
            dc.dispose();
        }
        if (scheduler != null) {
            scheduler.notifyPeersChange(remotePeerId);
        }
    }

    @Override
    public void onDataChannelBitField(String remotePeerId, JSONArray bitfield) {
        // The bitfield is stored on the channel and passed to the scheduler only when both the
        // channel and the scheduler still exist.
        DataChannel dc = dataChannels.get(remotePeerId);
        if (dc != null) {
            if (scheduler != null) {
                dc.initBitField(bitfield);
                scheduler.addPeer(dc, bitfield);
            }
        }
    }
}
