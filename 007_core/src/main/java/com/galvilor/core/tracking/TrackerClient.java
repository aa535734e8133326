/*
 * Registers this client with a tracker over HTTP and manages peer data channels for one channel
 * id. doChannelReq posts the channel request synchronously. handleChannelResponse then takes the
 * assigned peer id, checks the returned version against an HMAC of the request data, connects the
 * SignalerClient and starts periodic stats reports. Peers from the channel response or later peer
 * requests wait in pendingPeers until connectPeers opens channels to them, while handleSignal
 * opens channels for peers that signal first. DataChannel callbacks keep the dataChannels map, the
 * connection counters and the Scheduler in step, and request more peers after a growing delay;
 * stopP2p tears everything down and resumeP2P builds a new Scheduler and registers again.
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
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TrackerClient implements DataChannelStateListener {

    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    private static final String VERSION = "0.6.7";

    private String channelId;
    private String announce;
    private String channelUrl;
    private String token;

    /**
     * Seconds since the epoch, fixed at construction. It is both sent as ts and mixed into the
     * response check, so the two always agree, including after resumeP2P.
     */
    private long timestamp;
    private String peerId;
    private String version;
    private int reportInterval; // 统计上报时间间隔
    /**
     * Gates scheduleMorePeers and the stats task. It is cleared on a failed or refused channel
     * request and in stopP2p.
     */
    boolean connected;

    private SignalerClient channelClient;

    @Override
    public void onDataChannelSignal(String dstPeerId, JSONObject signal) {
        // Signals are forwarded only over a signaling connection that is neither closed nor
        // closing; otherwise they are dropped.
        if (channelClient != null && !channelClient.isClosed() && !channelClient.isClosing()) {
            channelClient.sendSignal(dstPeerId, signal);
        }
    }

    @Override
    public void onDataChannelOpen(String remotePeerId) {
        Logger.i("datachannel open " + remotePeerId);
        DataChannel dc = dataChannels.get(remotePeerId);
        if (dc != null) {
            scheduler.handshakePeer(dc);
        }
        // Counts every channel in the map, opened or still negotiating, so having fewer than 3
        // entries starts a search for more peers.
        if (dataChannels.size() < 3) {
            scheduleMorePeers();
        }
        // conns counts opened channels and drops again in onDataChannelClose; both counters are
        // sent with the stats reports.
        conns += 1;
    }

    @Override
    public void onDataChannelClose(String remotePeerId) {
        Logger.i("datachannel closed %s", remotePeerId);
        // Both close and failure schedule a new peer search before cleanup. The counters change
        // only if the channel was still in the map, so a repeated callback for the same peer is
        // not counted twice.
        scheduleMorePeers();
        DataChannel dc = dataChannels.get(remotePeerId);
        if (dc != null) {
            dc.dispose();
            dataChannels.remove(remotePeerId);
            conns -= 1;
        }
        if (scheduler != null) {
            scheduler.notifyPeersChange(remotePeerId);
        }
    }

    @Override
    public void onDataChannelFail(String remotePeerId) {
        Logger.i("datachannel failed %s", remotePeerId);
        scheduleMorePeers();
        DataChannel dc = dataChannels.get(remotePeerId);
        if (dc != null) {
            dc.dispose();
            dataChannels.remove(remotePeerId);
            // A failure adds to failConns and leaves conns unchanged.
            failConns += 1;
        }
        if (scheduler != null) {
            scheduler.notifyPeersChange(remotePeerId);
        }
    }

    @Override
    public void onDataChannelBitField(String remotePeerId, JSONArray data) {
        DataChannel dc = dataChannels.get(remotePeerId);
        if (dc != null) {
            dc.initBitField(data);
            // The scheduler is given the peer only after the channel has stored its bitfield.
            scheduler.addPeer(dc, data);
        }
    }

    /**
     * Keyed by remote peer id; holds channels from creation until they are removed on close, on
     * failure, on a peer-gone signal or in stopP2p.
     */
    private ConcurrentHashMap<String, DataChannel> dataChannels;
    /**
     * Peers whose signal arrived without data. Their signals are ignored and connectPeers skips
     * them until stopP2p clears the set.
     */
    private Set<String> blockedPeers;
    /**
     * Candidate peers from the tracker waiting for connectPeers; addPeers caps the length at the
     * configured maximum.
     */
    private LinkedList<Peer> pendingPeers;

    private Timer statsTimer;

    private Timer peersTimer;
    /**
     * Seconds to wait before the next peer request; it grows each time a request is scheduled.
     */
    private double peersDelay;

    private P2pConfig p2pConfig;
    private P2pStatisticsListener statisticsListener;
    Scheduler scheduler;

    private static String bundleId;
    private static String appName;
    private static File cacheDir;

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

    public static void setCacheDir(File cacheDir) {
        Logger.d("cacheDir: " + cacheDir);
        TrackerClient.cacheDir = cacheDir;
    }

    private static boolean live;

    public static void setIsLive(boolean live) {
        TrackerClient.live = live;
    }

    private static long endSN = -1;

    public static void setEndSN(long endSN) {
        TrackerClient.endSN = endSN;
    }

    int conns;
    int failConns;

    public TrackerClient(String token, String channelId, P2pConfig p2pConfig, P2pStatisticsListener listener) {
        this.channelId = channelId;
        this.p2pConfig = p2pConfig;
        this.announce = p2pConfig.getAnnounce();
        this.channelUrl = announce + "/channel";

        final long timestamp = new Date().getTime() / 1000;
        this.timestamp = timestamp;
        pendingPeers = new LinkedList<>();
        dataChannels = new ConcurrentHashMap<>();
        blockedPeers = new HashSet<>();
        scheduler = new Scheduler(p2pConfig, listener);
        statisticsListener = listener;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A null or empty token is replaced by "free" before it is sent in the token header of the
        // channel request.
        if (token == null || token.equals("")) {
            token = "free";
        }
        this.token = token;
    }

    private void scheduleMorePeers() {
        // Nothing is scheduled while disconnected. At most one peer request is pending, because
        // the task clears peersTimer only after it has run.
        if (!connected) {
            return;
        }
        if (peersTimer != null) {
            return;
        }
        // The delay starts at 25 seconds and grows by 1.7 each time: 25, 42.5, 72.25. The int cast
        // drops the fraction before multiplying, giving 25000, 42000 and 72000 ms. Nothing resets
        // it, not even stopP2p.
        if (peersDelay == 0) {
            peersDelay = 25;
        } else {
            peersDelay *= 1.7;
        }
        Logger.i("get more peers, delay %f", peersDelay);
        peersTimer = new Timer();
        peersTimer.schedule(new TimerTask() { //定时任务
            @Override
            public void run() {
                Logger.d("-------get peers--------");
                requestPeers();
                peersTimer = null;
            }
        }, (int)peersDelay * 1000);
    }

    private void requestPeers() {
        // Uses the peer id assigned by the channel response, so this must run only after that
        // response has set peerId.
        String requestURL = String.format(channelUrl + "/%s/node/%s/peers", channelId, peerId);

        RequestBody body =  RequestBody.create(JSON_TYPE, "");;
        Request request = new Request.Builder()
                .url(requestURL)
                .header("User-Agent", "android-native")
                .post(body)
                .build();

        Call call = HttpHelper.getInstance().getOkHttpClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e("doPeersReq fail", e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {

                // Runs on the OkHttp callback thread. A non-200 answer is ignored and a failed
                // request is only logged; neither schedules a retry.
                if (response.code() == 200) {
                    try {
                        JSONObject json = JSONObject.parseObject(response.body().string());
                        Logger.d(json);
                        handlePeersResponse(json);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void handleChannelResponse(JSONObject respMessage) {

        // ret 0 means the tracker accepted the request; any other value marks the client
        // disconnected.
        int ret = respMessage.getIntValue("ret");
        JSONObject data = respMessage.getJSONObject("data");
        if (ret == 0) {
            Boolean rejected = data.getBoolean("rejected");
            // A rejected channel returns before the peer id, signaling or timers are set up.
            if (rejected != null && rejected == true) {
                String warning = data.getString("warn");
                return;
            }

            String warning = data.getString("warn");
            String info = data.getString("info");

            // All four keys must be present; otherwise no peer id is taken and nothing further
            // starts.
            if (!data.containsKey("id") || !data.containsKey("v") || !data.containsKey("report_interval") || !data.containsKey("peers")) {
                Logger.e("Channel request check failed");
                return;
            }

            peerId = data.getString("id");
            version = data.getString("v");
            reportInterval = data.getIntValue("report_interval");

            Logger.d("peers: " + data.getString("peers"));

            JSONArray peersArray = data.getJSONArray("peers");
            // Initial peers are only queued here, before the check below, so they stay in
            // pendingPeers even if the check fails. An empty list starts the delayed peer search
            // instead.
            if (peersArray.size() > 0) {
                List<Peer> peersList = JSONObject.parseArray(peersArray.toJSONString(), Peer.class);
                addPeers(peersList);
            } else {
                scheduleMorePeers();
            }

            // verify channel response
            final long timestamp = this.timestamp;
            String channelId = this.channelId;
            String peerId = this.peerId;
            String version = this.version;

            // The checked text is the channel id, the peer id and the timestamp in seconds,
            // followed by a fixed string. The HMAC key is the client VERSION, so the result
            // depends on VERSION as well as on the request data.
            StringBuilder sb = new StringBuilder(channelId);
            sb.append(peerId);
            sb.append(timestamp);
            sb.append("CHANNEL_SALT_PLACEHOLDER");

            byte[] valueToChecked = sb.toString().getBytes(Charset.forName("UTF-8"));

            byte[] key = VERSION.getBytes(Charset.forName("UTF-8"));
            String algorithm = "HmacMD5";
            SecretKeySpec secretKey = new SecretKeySpec(key,algorithm);
            try {
                //生成Mac对象
                Mac macObj = Mac.getInstance(algorithm);
                //使用密钥初始化此 Mac 对象。
                macObj.init(secretKey);
                //完成 Mac 操作
                byte[] encoded = macObj.doFinal(valueToChecked);

                //只要密钥和原文不变，每次加密的结果都是一样的。
                String encodedStr = com.galvilor.core.utils.a_2.a(encoded);
                // Only the first 8 characters of the string derived from the MAC are compared with
                // the server's v, and a mismatch returns before signaling starts. Any exception
                // from the Mac step is rethrown as a RuntimeException.
                if (!encodedStr.substring(0, 8).equals(version)) {  // verification failed
                    Logger.e("failed to do channel reuqest");
                    return;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            try {
                channelClient = new SignalerClient(peerId, p2pConfig);
                channelClient.setListener(new TrackerSignalListener(this));
                // connectBlocking runs before the stats timer is created; if it throws, the method
                // returns and no reports start.
                channelClient.connectBlocking();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            statsTimer = new Timer();
            // Fixed-rate reports start one interval after setup. A report_interval of 30 gives the
            // first report at 30000 ms and then one every 30000 ms, until stopP2p cancels the
            // timer.
            statsTimer.scheduleAtFixedRate(new TimerTask() { //定时任务
                @Override
                public void run() {
                    Logger.d("-------stats report--------");
                    // Each run reports only while connected. Zero counters are left out, so a body
                    // may be just {}.
                    if (connected) {
                        int p2pDownload = getP2pDownloaded();
                        int p2pUpload = getP2pUploaded();
                        int httpDownload = getHttpDownloaded();
                        int failConnCount = failConns;
                        int connCount = conns;
                        JSONObject stats = new JSONObject();
                        if (p2pDownload != 0) {
                            stats.put("p2p", p2pDownload);
                        }
                        if (p2pUpload != 0) {
                            stats.put("share", p2pUpload);
                        }
                        if (httpDownload != 0) {
                            stats.put("http", httpDownload);
                        }
                        if (failConnCount != 0) {
                            stats.put("failConns", failConnCount);
                        }
                        if (connCount != 0) {
                            stats.put("conns", connCount);
                        }
                        String json = stats.toString();
                        Logger.d(json);
                        String requestURL = String.format(channelUrl + "/%s/node/%s/stats",
                                TrackerClient.this.channelId, TrackerClient.this.peerId);
                        RequestBody body =  RequestBody.create(JSON_TYPE, json);
                        Request request = new Request.Builder()
                                .url(requestURL)
                                .header("User-Agent", "android-native")
                                .post(body)
                                .build();

                        Call call = HttpHelper.getInstance().getOkHttpClient().newCall(request);
                        // The callback receives exactly the values sent in this report.
                        call.enqueue(new StatsReportCallback(TrackerClient.this, p2pDownload, p2pUpload, httpDownload, failConnCount, connCount));
                    }
                }
            }, reportInterval * 1000, reportInterval * 1000);
        } else {
            connected = false;
            String warning = data.getString("msg");
        }
    }

    final void handleSignal(JSONObject message) {
        String action = message.getString("action");
        // Only messages whose action is signal are handled; all others are ignored.
        if (action.equals("signal")) {

            String fromPeerId = message.getString("from_peer_id");
            if (fromPeerId == null) {
                return;
            }
            Logger.d("signal from peer id %s", fromPeerId);
            if (blockedPeers.contains(fromPeerId)) {
                return;
            }
            JSONObject data = message.getJSONObject("data");
            // A signal without data means the peer is gone. Its channel is disposed and removed,
            // the scheduler is told, and the peer is blocked so that later signals and peer lists
            // skip it.
            if (data == null) {
                Logger.i("peer %s not found", fromPeerId);
                DataChannel od = dataChannels.get(fromPeerId);
                if (od != null) {
                    od.dispose();
                    dataChannels.remove(fromPeerId);
                }
                if (scheduler != null) {
                    scheduler.notifyPeersChange(fromPeerId);
                }
                blockedPeers.add(fromPeerId);
                return;
            }

            DataChannel dc = dataChannels.get(fromPeerId);
            // Once a channel is connected, further signals for it are ignored.
            if (dc != null && dc.connected) {
                Logger.i("datachannel had connected, signal ignored");
                return;
            }
            if (dc == null) {
                if (blockedPeers.contains(fromPeerId)) {
                    return;
                }
                Logger.i("receive node %s connection request", fromPeerId);
                // An incoming connection is refused when the scheduler already holds the
                // configured maximum number of peers.
                if (scheduler != null && scheduler.getPeersNum() >= p2pConfig.getMaxPeerConns()) {
                    Logger.i("p2p connections reach MAX_CONNS " + p2pConfig.getMaxPeerConns());
                    return;
                }
                // Incoming channels are created with false, and those from connectPeers with true.
                dc = new DataChannel(peerId, fromPeerId, false, p2pConfig, this, live);
                dataChannels.put(fromPeerId, dc);
            }

            dc.receiveSignal(data);
        }
    }

    private void handlePeersResponse(JSONObject respMessage) {

        int ret = respMessage.getIntValue("ret");
        JSONObject data = respMessage.getJSONObject("data");
        if (ret == 0) {
            // Each successful peer list replaces the pending queue, which is then filled and
            // connected.
            pendingPeers.clear();
            JSONArray peersArray = data.getJSONArray("peers");
            if (peersArray.size() > 0) {
                List<Peer> peersList = JSONObject.parseArray(peersArray.toJSONString(), Peer.class);
                addPeers(peersList);
                connectPeers();
            }
        }
    }

    private void addPeers(List<Peer> peers) {

        for (Peer peer: peers) {
            pendingPeers.add(peer);
            // Stops once the queue reaches the maximum: with a maximum of 20, 15 already pending
            // and 10 offered, 5 are added.
            if (pendingPeers.size() >= p2pConfig.getMaxPeerConns()) {
                Logger.i("peers size exceed maxPeerConnections");
                break;
            }
        }
    }

    final void connectPeers() {
        if (pendingPeers.size() == 0) {
            return;
        }

        Logger.d("try connect to %d peers", pendingPeers.size());

        // Iterates over a copy and then clears the whole queue, so peers skipped because of the
        // connection limit are dropped rather than kept for later.
        LinkedList<Peer> workPeers = new LinkedList<>(pendingPeers);
        for (Peer peer: workPeers) {
            String remotePeerId = peer.getId();
            if (dataChannels.containsKey(remotePeerId) || blockedPeers.contains(remotePeerId)) {
                Logger.d("peer %s not valid", remotePeerId);
                continue;
            }
            // The limit counts peers known to the scheduler, not entries in dataChannels.
            if (scheduler != null && scheduler.getPeersNum() >= p2pConfig.getMaxPeerConns()) {
                Logger.i("p2p connections reach MAX_CONNS " + p2pConfig.getMaxPeerConns());
                break;
            }
            DataChannel dc = new DataChannel(peerId, remotePeerId, true, p2pConfig, this, live);
            dataChannels.put(remotePeerId, dc);
        }
        pendingPeers.clear();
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

    public void doChannelReq() {
        JSONObject message = new JSONObject();
        message.put("device", "android-native");
        message.put("tag", p2pConfig.getCustomTag());
        message.put("type", "hls");
        message.put("live", live);
        message.put("channel", channelId);
        message.put("version", VERSION);
        message.put("ts", timestamp);
        if (bundleId != null)
            message.put("bundle", bundleId);
        if (appName != null)
            message.put("app", appName);
        String json = message.toString();
        Logger.i("channel request body: " + json);

        RequestBody body =  RequestBody.create(JSON_TYPE, json);

        Request request = new Request.Builder()
                .url(channelUrl)
                .header("User-Agent", "android-native")
                .header("token", token)
                .post(body)
                .build();

        Call call = HttpHelper.getInstance().getOkHttpClient().newCall(request);
        try {
            // execute blocks the calling thread on the network, so this must run off the Android
            // main thread; resumeP2P calls it the same way.
            Response response = call.execute();
            // Only an IOException clears connected; an unsuccessful HTTP status leaves the state
            // unchanged.
            if (response.isSuccessful()) {
                JSONObject resJson = JSONObject.parseObject(response.body().string());
                Logger.i("channel response body: " + resJson);
                handleChannelResponse(resJson);
            }
        } catch (IOException e) {
            Logger.e("doChannelReq fail %s", e.getMessage());
            connected = false;
        }
    }

    public void stopP2p() {
        // Cleared first so that callbacks fired during teardown do not schedule new peer requests
        // or reports.
        connected = false;
        blockedPeers.clear();
        for (DataChannel dc : dataChannels.values()) {
            // Channels are closed before the map is cleared, and the blocked set is emptied, so
            // any peer may be contacted again after resumeP2P.
            dc.close();
        }
        dataChannels.clear();
        if (statsTimer != null) {
            statsTimer.cancel(); // 停止统计上报定时器
        }
        if (peersTimer != null) {
            peersTimer.cancel();
            peersTimer = null;
        }
        pendingPeers.clear();

        if (channelClient != null) {
            channelClient.close();
            channelClient = null;
        }

        if (scheduler != null) {
            scheduler.destroy();
            // Set to null so that resumeP2P knows to build a new scheduler.
            scheduler = null;
        }
        Logger.w("tracker stop p2p");
    }

    public void resumeP2P() {
        // stopP2p destroyed the scheduler
        if (scheduler == null) {
            scheduler = new Scheduler(p2pConfig, statisticsListener);
        }
        doChannelReq();
    }
}
