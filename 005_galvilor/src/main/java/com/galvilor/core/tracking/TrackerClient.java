package com.galvilor.core.tracking;

import com.alibaba.fastjson.JSONObject;
import com.galvilor.core.hls.HlsScheduler;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.p2p.Scheduler;
import com.galvilor.core.utils.ProxyHttpHelper;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One P2P session of a stream: joins the tracker's channel and owns the scheduler that the proxy
 * loads through.
 */
public class TrackerClient {

    private static File cacheDir;
    private static long endSN = -1;    // 点播流最后一个分片的SN号
    private static boolean httpRangeSupported;    // 是否支持 http range

    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    private final String token;
    private final String channelId;
    private final P2pConfig config;
    private final String natType;
    private final String mediaType;
    private final boolean isLive;
    private final long startTime;
    private volatile Scheduler scheduler;
    private P2pStatisticsListener p2pListener;
    private volatile boolean connected;
    private String peerId;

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
        if ("hls".equals(mediaType) && !scheduledBySegId) {
            scheduler = new HlsScheduler(config, p2pListener, isLive);
        }
    }

    /**
     * Joins the channel at the tracker. Blocks, so it must not run on the main thread.
     */
    public void doChannelReq() {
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
        try (Response response = ProxyHttpHelper.getInstance().getOkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return;
            }
            JSONObject resJson = JSONObject.parseObject(response.body().string());
            Logger.i("channel response body: " + resJson);
            JSONObject data = resJson.getJSONObject("data");
            if (resJson.getIntValue("ret") == 0 && data != null) {
                peerId = data.getString("id");
            }
        } catch (Exception e) {
            Logger.e("doChannelReq fail %s", e.getMessage());
            connected = false;
        }
    }

    public void stopP2p() {
        connected = false;
        if (scheduler != null) {
            scheduler.destroy();
            scheduler = null;
        }
    }

    public void setP2pListener(P2pStatisticsListener p2pListener) {
        this.p2pListener = p2pListener;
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
