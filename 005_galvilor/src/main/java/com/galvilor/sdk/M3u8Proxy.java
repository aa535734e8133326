/*
 * Runs a local HTTP server that sits between an HLS player and the stream's origin, and only
 * requests for the origin's host are served. Playlist requests are fetched from the origin and
 * parsed to record variant URLs, live or VOD mode, target duration and a map from segment URI to
 * segment data; the playlist is then rewritten and returned. Media requests look up that map by
 * URI without its query. Once the tracker reports a connection, segments come from its scheduler;
 * before that they come straight from the network, and after enough such direct loads the tracker
 * is created. Each segment served feeds its duration to the HLS predictor, and most fetch failures
 * answer with a 302 to the real URL.
 */
package com.galvilor.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.LruCache;

import com.galvilor.core.abs.m3u8.HlsPlaylist;
import com.galvilor.core.abs.m3u8.HlsPlaylistParser;
import com.galvilor.core.abs.m3u8.MasterPlaylist;
import com.galvilor.core.abs.m3u8.MediaPlaylist;
import com.galvilor.core.abs.m3u8.PlaylistRewriter;
import com.galvilor.core.hls.HlsPredictor;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.segment.HlsSegment;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.ProxyHttpHelper;
import com.galvilor.core.utils.UrlRedirectResolver;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response.IStatus;
import fi.iki.elonen.NanoHTTPD.Response.Status;

/**
 * Process-wide singleton; the per-stream fields below are filled in as playlists are parsed and
 * are all cleared together in restartP2p.
 */
public class M3u8Proxy extends AbsProxy {

    private static M3u8Proxy singleton;
    /**
     * Handed to the tracker when it is created. initTrackerClient sets it from config, and each
     * master playlist overwrites it with whether it lists more than one variant.
     */
    private boolean scheduledBySegId = false;
    /**
     * Target duration of the last media playlist, in milliseconds; fed to the predictor for
     * segments missing from the segment maps.
     */
    private long targetDurationMs = 0;
    /**
     * True when the last media playlist had no end tag; chooses which segment map handleMediaFile
     * reads.
     */
    private boolean isLive = false;
    /**
     * Set once a playlist fetch ends on a different URL. From then on, playlist requests go to
     * originalLocation and rewriting uses redirectedRewrite.
     */
    private boolean m3u8Redirected = false;
    /**
     * Absolute variant playlist URLs from master playlists, so that requests for them are handled
     * as playlists even without an .m3u8 suffix.
     */
    private Set<String> mediaListUrls = new HashSet<>();
    /**
     * VOD segment lookup keyed by segment URI; it only grows until restartP2p.
     */
    private Map<String, MediaPlaylist.Segment> segmentMapVod = new HashMap<>();
    /**
     * Live segment lookup capped at 60 entries, so entries of a sliding live window are evicted
     * least recently used first; the entryRemoved override does nothing.
     */
    private LruCache<String, MediaPlaylist.Segment> segmentMapLive = new LruCache<String, MediaPlaylist.Segment>(60) {
        @Override
        protected void entryRemoved(boolean evicted, String key, MediaPlaylist.Segment oldValue, MediaPlaylist.Segment newValue) {
        }
    };
    /**
     * A single parser instance is reused for every playlist.
     */
    private HlsPlaylistParser playlistParser = new HlsPlaylistParser();

    /**
     * Returns singleton class instance
     */
    public static M3u8Proxy getInstance() {
        // When init has not run, this logs at assert level and returns null.
        if (singleton == null) {
            Logger.wtf("M3u8Proxy is not initialized!");
        }
        return singleton;
    }

    /**
     * Only the first call builds the instance; later calls return it unchanged and ignore their
     * token and config.
     */
    public static M3u8Proxy init(String token, P2pConfig config) {
        if (singleton != null) {
            return singleton;
        }
        singleton = new M3u8Proxy(token, config);

        return singleton;
    }

    private M3u8Proxy(String token, P2pConfig config) {
        // The HLS local port from config is the port the base class is given to serve on.
        super(token, config, config.getLocalPortHls());
    }

    private void initTrackerClient(String src) {
        // The tracker is built once per session. It stays null if channel id creation fails, so
        // the next eligible segment request tries again.
        if (tracker != null) {
            return;
        }
        Logger.i("Init tracker");
        String channelId;
        try {
            // The channel id comes from the original stream URL, the signaler address, a protocol
            // tag, the video id and the config prefix; any exception here ends setup without a
            // tracker.
            channelId = UtilFunc.getChannelIdHls(originalURL.toString(), config.getWsSignalerAddr(), "v4", videoId, config.getChannelIdPrefix());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (channelId == null) {
            return;
        }
        // This only switches the flag on, so a true value set earlier by a master playlist stays
        // true.
        if (config.isScheduledBySegId()) {
            scheduledBySegId = true;
        }
        // isLive and scheduledBySegId are read at this moment, so the tracker gets the values from
        // the playlists parsed so far.
        tracker = new TrackerClient(token, channelId, config, listener, P2pEngine.natType, getMediaType(), scheduledBySegId, isLive);
        tracker.doChannelReq();

        // Asynchronously probes once whether the source honours byte ranges, using a request for
        // the first 11 bytes (0 to 10 inclusive) with the configured HLS headers.
        if (config.isUseHttpRange()) {
            OkHttpClient okHttpClient = ProxyHttpHelper.getInstance().getOkHttpClient();
            Request.Builder builder = new Request.Builder()
                    .url(src)
                    .method("GET", null)
                    .header("RANGE", "bytes=0-10");
            if (config.getHttpHeadersForHls() != null) {
                for (Map.Entry<String, String> entry : config.getHttpHeadersForHls().entrySet()) {
                    builder = builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
            okHttpClient.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    TrackerClient.setHttpRangeSupported(false);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Only a 206 counts as support; a 200 with the full body, or any failure,
                    // marks ranges as unsupported in the shared TrackerClient flag.
                    if (response.code() == 206) {
                        TrackerClient.setHttpRangeSupported(true);
                        Logger.i("http range request is supported");
                    } else {
                        TrackerClient.setHttpRangeSupported(false);
                        Logger.i("http range request is not supported");
                    }
                }
            });
        }
    }

    @Override
    public int startLocalServer(Context context) {
        // Stops any server already running before a new one is made.
        shutdown();
        // With a negative port no server is made, and that negative value is returned.
        if (currentPort < 0) {
            isServerRunning = false;
        } else {
            // The HttpServer constructor starts listening itself, so by the next line the socket
            // is either bound or start has failed.
            localServer = new HttpServer(currentPort);
            // Reads back the bound port, which can differ from the requested one, for example when
            // 0 was requested and the system picked a free port.
            currentPort = localServer.getListeningPort();
            if (localServer.wasStarted())
                isServerRunning = true;
        }

        return currentPort;
    }

    @Override
    public boolean restartP2p(Context context, URL originalURL) {
        Logger.w("M3u8Proxy restartP2p");

        // Drops everything learned from the previous stream's playlists before the base class
        // restarts, so old segment URIs and the old live or VOD mode cannot match requests of the
        // new stream.
        segmentMapLive.evictAll();
        segmentMapVod.clear();
        mediaListUrls.clear();
        m3u8Redirected = false;
        scheduledBySegId = false;
        isLive = false;
        targetDurationMs = 0;
        return super.restartP2p(context, originalURL);
    }

    @Override
    public void stopP2p() {
        Logger.i("M3u8Proxy stop p2p");
        super.stopP2p();
    }

    @Override
    public String getMediaType() {
        return "hls";
    }

    /**
     * serve routes each player request either to the playlist branch or to handleMediaFile or
     * handleOtherFile.
     */
    class HttpServer extends NanoHTTPD {

        public HttpServer(int port) {
            super(null, port);
            try {
                // PROXY_READ_TIMEOUT is the socket read timeout. A start failure is only logged,
                // which leaves wasStarted false.
                start(PROXY_READ_TIMEOUT);
            } catch (IOException e) {
                Logger.e("local server start failed: " + e.getMessage());
            }
        }

        /**
         * Result of one fetch: the status and content type to send back, the whole body in memory,
         * and the final URL after any redirects the HTTP client followed, or an empty string for
         * scheduler data.
         */
        private class ResponseData {
            public final IStatus status;
            public final String contentType;
            public final byte[] data;
            public final String responseUrl;

            public ResponseData(String responseUrl, IStatus status, String contentType, byte[] data) {
                this.status = status;
                this.contentType = contentType;
                this.data = data;
                this.responseUrl = responseUrl;
            }
        }

        private NanoHTTPD.Response handleMediaFile(String url, String rangeValue, Map<String, String> headers) {
            try {
                // Segment maps are keyed without the query string, so "a/seg5.ts?t=1" is looked up
                // as "a/seg5.ts".
                String segKey = url.split("\\?")[0];
                Logger.i("segmentKey " + segKey);
                MediaPlaylist.Segment playlistSeg;
                // Which map is read follows the mode of the last media playlist parsed.
                if (isLive) {
                    playlistSeg = segmentMapLive.get(segKey);
                } else {
                    playlistSeg = segmentMapVod.get(segKey);
                }
                if (playlistSeg != null) {
                    long segmentSn = playlistSeg.segmentMediaSequence;
                    String baseUri = playlistSeg.baseUri;
                    // Microseconds to milliseconds; for example, 4,000,000 µs gives 4000 ms for
                    // the predictor.
                    long durationMs = playlistSeg.durationUs / 1000;
                    SegmentBase segment = new HlsSegment(baseUri, segmentSn, url, rangeValue);

                    ResponseData responseData;
                    // Once connected, each known segment goes through the tracker's scheduler,
                    // which is given the request headers including any Range.
                    if (isConnected()) {
                        Status status = Status.OK;
                        if (rangeValue != null) {
                            status = Status.PARTIAL_CONTENT;
                        }
                        Logger.i("scheduler load segment " + segment.getSegId() + " range " + segment.getRange());

                        segment = tracker.getScheduler().loadSegment(segment, headers);
                        // A null segment or buffer means the scheduler could not load the segment,
                        // so the player gets a 302 to the real URL instead.
                        if (segment != null && segment.getBuffer() != null) {
                            responseData = new ResponseData("", status, segment.getHlsContentType(), segment.getBuffer());
                        }  else {
                            Logger.w("request ts failed, redirect to " + url);
                            NanoHTTPD.Response r = newFixedLengthResponse(Status.FOUND, "", "");
                            r.addHeader("Location", url);
                            return r;
                        }
                    } else {
                        // Counts direct loads made while not connected; the counter lives in the
                        // base class and persists across requests.
                        prefetchSegs++;
                        // The lock serialises concurrent callers, and the tracker check at the
                        // start of initTrackerClient makes any later caller return at once.
                        if (tracker == null && config.isP2pEnabled() && prefetchSegs >= PREFETCH_SEGMENTS) {
                            // 预取两次后才初始化tracker
                            synchronized (this) {
                                try {
                                    initTrackerClient(url);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        Logger.i("engine load segment " + segment.getSegId() + " range " + segment.getRange() + " SN " + segmentSn);

                        long t1 = System.currentTimeMillis();
                        // This segment is always fetched directly, even when the tracker was
                        // created just above.
                        responseData = requestFromNetwork(url, rangeValue);
                        long t2 = System.currentTimeMillis();
                        Logger.d("request ts take " + (t2 - t1) + " ms");
                    }

                    // The predictor is reset whenever the counter stands at exactly 1, which is
                    // right after the first direct load was counted.
                    if (prefetchSegs == 1) {
                        Logger.i("engine reset HlsPredictor");
                        HlsPredictor.getInstance().reset();
                    }
                    Logger.i("HlsPredictor addDurationMs " + durationMs);
                    // The content type of each served segment becomes the default HLS segment
                    // content type.
                    SegmentBase.setDefaultHlsContentType(responseData.contentType);
                    HlsPredictor.getInstance().addDurationMs(durationMs);
                    // A body whose content type and length do not look like video, such as a text
                    // error page, is not passed on; the player gets a 302 to the real URL.
                    if (UtilFunc.isVideoContentType(responseData.contentType, responseData.data.length)) {
                        return newFixedLengthResponse(responseData.status, responseData.contentType, new ByteArrayInputStream(responseData.data), responseData.data.length);

                    } else {
                        Logger.e("ts content type wrong text " + new String(responseData.data));
                        NanoHTTPD.Response r = newFixedLengthResponse(Status.FOUND, "", "");
                        r.addHeader("Location", url);
                        return r;
                    }
                } else {
                    // A URI missing from the maps, such as a segment not in any playlist parsed so
                    // far, is fetched as a plain file and counted with the playlist's target
                    // duration.
                    Logger.e("playlistSeg null fallback to handleOtherFile");
                    HlsPredictor.getInstance().addDurationMs(targetDurationMs);
                    return handleOtherFile(url, rangeValue, headers);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("request media file failed");
                // Any other exception, including a network failure on the direct fetch, answers
                // 400.
                return newFixedLengthResponse(Status.BAD_REQUEST, "", "");
            }
        }

        private NanoHTTPD.Response handleOtherFile(String url, String rangeValue, Map<String, String> headers) {
            try {
                // The origin's status, content type and body are relayed unchanged.
                ResponseData responseData = requestFromNetwork(url, rangeValue);
                return newFixedLengthResponse(responseData.status, responseData.contentType, new ByteArrayInputStream(responseData.data), responseData.data.length);
            } catch (IOException e) {
                // On a network failure the player is redirected to fetch the URL itself.
                NanoHTTPD.Response r = newFixedLengthResponse(Status.FOUND, "", "");
                r.addHeader("Location", url);
                return r;
            }
        }

        private ResponseData requestFromNetwork(String url, String rangeValue) throws IOException {
            Logger.d("originalLocation " + originalLocation + " request url: " + url + " range " + rangeValue);
            Request req;
            String contentType;
            // The expected status is 200, or 206 when a Range is forwarded.
            Status status = Status.OK;
            OkHttpClient okHttpClient = ProxyHttpHelper.getInstance().getOkHttpClient();
            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .method("GET", null);
            if (config.getHttpHeadersForHls() != null) {
                for (Map.Entry<String, String> entry : config.getHttpHeadersForHls().entrySet()) {
                    builder = builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
            // The player's Range value is forwarded verbatim.
            if (rangeValue != null) {
                builder = builder.addHeader("Range", rangeValue);
                status = Status.PARTIAL_CONTENT;
            }
            req = builder.build();
            // A blocking call on the serving thread. The client follows redirects, which is why
            // the final request URL is returned below.
            okhttp3.Response res = okHttpClient.newCall(req).execute();
            // The origin's own status when it is not the one expected: an error page stays an
            // error, and a whole body sent for an ignored Range is a 200.
            if (res.code() != status.getRequestStatus()) {
                Status upstream = Status.lookup(res.code());
                // A code NanoHTTPD does not know becomes OK if it is 2xx, and INTERNAL_ERROR
                // otherwise.
                status = upstream != null ? upstream : res.isSuccessful() ? Status.OK : Status.INTERNAL_ERROR;
            }
            // A missing content-type header gives an empty string.
            contentType = res.header("content-type", "");
            byte[] data = res.body().bytes();
            Logger.d("engine response url " + url + " length " + data.length + " contentType " + contentType + " range " + rangeValue);
            return new ResponseData(res.request().url().toString(), status, contentType, data);
        }

        @Override
        public NanoHTTPD.Response serve(IHTTPSession session) {
            // Spaces in the decoded path become '+', so "a b.ts" is treated as "a+b.ts".
            String path = session.getUri().replaceAll(" ", "+");
            // NanoHTTPD keeps the last query string on a kept-alive connection; no parameters means none
            String query = session.getParameters().isEmpty() ? null : session.getQueryParameterString();
            // A fresh map, so adding Range below never modifies the config's header map.
            Map<String, String> headers = new HashMap<>();
            if (config.getHttpHeadersForHls() != null) {
                headers.putAll(config.getHttpHeadersForHls());    // do not change reference
            }
            // A Range header is added only when the player sent one.
            String rangeValue = UrlRedirectResolver.getRangeHeader(session.getHeaders());
            if (rangeValue != null) {
                headers.put("Range", rangeValue);
            }
            String pathWithQuery = query != null ? path + "?" + query : path;
            Logger.d("session path " + path + " query " + session.getParameters() + " headers " + session.getHeaders());

            URL url;
            try {
                // Resolved against originalLocation, so a path like "/v/seg1.ts" takes
                // originalLocation's scheme and host, and a relative path is joined to its
                // directory.
                url = new URL(originalLocation, pathWithQuery);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return newFixedLengthResponse(Status.BAD_REQUEST, "", "");
            }
            Logger.i("absolute url " + url);
            // Only the origin's host is proxied, whatever host the request path names.
            if (!originalLocation.getAuthority().equals(url.getAuthority())) {
                return newFixedLengthResponse(Status.FORBIDDEN, "", "");
            }
            // A request counts as a playlist when its path ends in .m3u8 or its absolute URL was
            // listed by a master playlist.
            if (path.endsWith(".m3u8") || mediaListUrls.contains(url.toString())) {
                Logger.i("handle m3u8 file");
                // After a redirect, the request goes to originalLocation whatever path was asked
                // for.
                if (m3u8Redirected) {
                    url = originalLocation;
                }
                String originalUrl = url.toString();
                try {
                    long t1 = System.currentTimeMillis();
                    ResponseData responseData = requestFromNetwork(originalUrl, rangeValue);
                    long t2 = System.currentTimeMillis();
                    Logger.d("request m3u8 take " + (t2 - t1) + " ms");
                    // check redirected
                    if (!originalUrl.equals(responseData.responseUrl)) {
                        Logger.i("m3u8 request redirected to " + responseData.responseUrl);
                        // The redirect target becomes originalLocation, so later requests are
                        // resolved against it and checked against its host.
                        originalLocation = new URL(responseData.responseUrl);
                        url = originalLocation;
                        originalUrl = url.toString();
                        m3u8Redirected = true;
                    }

                    byte[] m3u8Data = responseData.data;

                    // Parsed with the final URL, so relative segment URIs resolve against where
                    // the playlist actually came from.
                    HlsPlaylist playlist = playlistParser.parse(originalUrl, m3u8Data);
                    if (playlist instanceof MasterPlaylist) {
                        MasterPlaylist masterPlaylist = (MasterPlaylist) playlist;
                        for (Uri uri : masterPlaylist.mediaPlaylistUrls) {
                            Logger.d("mediaListUrls add " + uri);
                            mediaListUrls.add(uri.toString());
                        }
                        // Overwritten by each master playlist: true only when it has two or more
                        // variants.
                        scheduledBySegId = masterPlaylist.mediaPlaylistUrls.size() > 1;
                    } else if (playlist instanceof MediaPlaylist) {
                        MediaPlaylist mediaPlaylist = (MediaPlaylist) playlist;

                        isLive = !mediaPlaylist.hasEndTag;
                        // For example, a target duration of 6,000,000 µs gives 6000 ms.
                        targetDurationMs = mediaPlaylist.targetDurationUs / 1000;

                        if (isLive) {
                            for (Map.Entry<String, MediaPlaylist.Segment> entry : mediaPlaylist.uriToSegmentMap.entrySet()) {
                                // Existing entries are kept, so a segment seen on an earlier
                                // refresh keeps its first record; the get also marks that segment
                                // recently used.
                                if (segmentMapLive.get(entry.getKey()) == null) {
                                    segmentMapLive.put(entry.getKey(), entry.getValue());
                                }
                            }
                            // Only live playlists get the time offset tag, inserted before the
                            // rewrite below.
                            m3u8Data = PlaylistRewriter.insertTimeOffsetTag(m3u8Data);
                        } else {
                            // For VOD, the last sequence number goes to the tracker and all
                            // segments are merged into the map.
                            TrackerClient.setEndSN(mediaPlaylist.endSN);
                            Logger.i("endSN " + mediaPlaylist.endSN);
                            segmentMapVod.putAll(mediaPlaylist.uriToSegmentMap);
                        }
                    }
                    long t3 = System.currentTimeMillis();
                    Logger.d("parse m3u8 take " + (t3 - t2) + " ms");

                    // After a redirect the body is rewritten relative to originalLocation;
                    // otherwise checkAndRewrite decides on any changes.
                    if (m3u8Redirected) {
                        m3u8Data = PlaylistRewriter.redirectedRewrite(m3u8Data, originalLocation);
                    } else {
                        m3u8Data = PlaylistRewriter.checkAndRewrite(m3u8Data);
                    }
                    long t4 = System.currentTimeMillis();
                    Logger.d("rewrite m3u8 take " + (t4 - t3) + " ms");
                    Logger.i("response m3u8 status " + responseData.status + " contentType " + responseData.contentType + " length " + m3u8Data.length);
                    // The origin's status and content type are relayed with the rewritten body.
                    return newFixedLengthResponse(responseData.status, responseData.contentType, new ByteArrayInputStream(m3u8Data), m3u8Data.length);
                } catch (IOException e) {
                    // A failed fetch sends the player to the playlist URL directly.
                    NanoHTTPD.Response r = newFixedLengthResponse(Status.FOUND, "", "");
                    r.addHeader("Location", originalUrl);
                    return r;
                }

            } else {
                // Takes the text after the last dot, so "seg1.ts" gives "ts"; with no dot the
                // whole path is used. Extensions not in the configured media list skip segment
                // handling entirely.
                String extension = path.substring(path.lastIndexOf('.') + 1);
                if (!config.getHlsMediaFiles().contains(extension)) {
                    Logger.i("handle other file");
                    return handleOtherFile(url.toString(), rangeValue, headers);
                }
                Logger.i("handle media file");
                String mediaUrl = url.toString();
                Map<String, List<String>> map = session.getParameters();
                // A _ProxyOrigin_ parameter names the origin. Its value plus the path and query
                // form the URL, and the query is rebuilt without that parameter; for example,
                // value O with "/s/1.ts?a=1&_ProxyOrigin_=O" gives "O/s/1.ts?a=1".
                if (map.get("_ProxyOrigin_") != null && map.get("_ProxyOrigin_").get(0) != null) {
                    Uri uri = Uri.parse(map.get("_ProxyOrigin_").get(0) + pathWithQuery);
                    String paramKey = "_ProxyOrigin_";
                    Uri.Builder builder = uri.buildUpon();
                    builder.clearQuery();
                    // copy every query parameter except the proxy origin marker
                    for (String key : uri.getQueryParameterNames()) {
                        if (!key.equals(paramKey)) {
                            List<String> paramList = uri.getQueryParameters(key);
                            for (String value : paramList) {
                                builder.appendQueryParameter(key, value);
                            }
                        }
                    }
                    mediaUrl = builder.build().toString();
                    Logger.i("reset uri " + mediaUrl);
                } else if (m3u8Redirected) {
                    // Without that marker, and only after a redirect, a _ProxyTarget_ parameter,
                    // when present, is taken as the full segment URL as it stands.
                    if (map.get("_ProxyTarget_") != null && map.get("_ProxyTarget_").get(0) != null) {
                        mediaUrl = map.get("_ProxyTarget_").get(0);
                        Logger.i("reset uri " + mediaUrl);
                    }
                }
                return handleMediaFile(mediaUrl, rangeValue, headers);
            }
        }
    }
}
