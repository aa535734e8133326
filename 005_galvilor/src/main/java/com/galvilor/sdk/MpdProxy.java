/*
 * MpdProxy is a process-wide DASH proxy. A NanoHTTPD server on the configured DASH port takes the
 * player's requests and forwards them to the origin. A path ending in .mpd always fetches
 * originalURL, follows any redirect into originalLocation, and records the manifest's dynamic flag
 * and base URL. Paths with a configured media extension go through the tracker's scheduler once
 * the tracker is connected. Before that they are fetched directly, and after PREFETCH_SEGMENTS
 * such requests the tracker is created and an HTTP range probe starts. Every other path is
 * resolved against originalLocation and refused unless it keeps the same host and port.
 */
package com.galvilor.sdk;

import android.content.Context;

import com.galvilor.core.abs.mpd.DashManifest;
import com.galvilor.core.abs.mpd.DashManifestParser;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.segment.DashSegment;
import com.galvilor.core.segment.SegmentBase;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.ProxyHttpHelper;
import com.galvilor.core.utils.UrlRedirectResolver;
import com.galvilor.core.utils.UtilFunc;
import com.orhanobut.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response.IStatus;
import fi.iki.elonen.NanoHTTPD.Response.Status;

/**
 * MPD for Dash
 */
public class MpdProxy extends AbsProxy {

    private static MpdProxy singleton;
    private DashManifestParser manifestParser = new DashManifestParser();
    /**
     * Taken from each parsed manifest and passed to the TrackerClient when it is created;
     * restartP2p resets it to false.
     */
    private boolean dynamic = false; // 是否是直播
    /**
     * The base URL of the last parsed manifest; each DashSegment is built with it.
     */
    private String baseUrl;
    /**
     * Set when the manifest request ended at a different URL; restartP2p clears it.
     */
    private boolean mpdRedirected = false;

    public static MpdProxy getInstance() {
        if (singleton == null) {
            Logger.wtf("MpdProxy is not initialized!");
        }
        return singleton;
    }

    /**
     * The first call wins, and later tokens and configs are ignored.
     */
    public static MpdProxy init(String token, P2pConfig config) {
        if (singleton != null) {
            return singleton;
        }
        singleton = new MpdProxy(token, config);
        return singleton;
    }

    private MpdProxy(String token, P2pConfig config) {
        // The DASH port from the config becomes the inherited currentPort that startLocalServer
        // uses.
        super(token, config, config.getLocalPortDash());
    }

    /**
     * Does nothing if a tracker exists. Failures return silently and leave tracker null, so the
     * next qualifying media request tries again. The channel id is derived from originalURL; the
     * url argument, a segment URL, is used only for the range probe.
     */
    private void initTrackerClient(String url) {
        if (tracker != null) {
            return;
        }
        Logger.i( "Init tracker");
        String channelId = null;
        try {
            channelId = UtilFunc.getChannelIdDash(originalURL.toString(),
                    config.getWsSignalerAddr(), "v4", videoId, config.getChannelIdPrefix());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (channelId == null) {
            return;
        }
        tracker = new TrackerClient(token, channelId, config, listener, P2pEngine.natType, getMediaType(), true, dynamic);
        tracker.doChannelReq();

        // The range probe runs only when the config asks for HTTP range use. The tracker has
        // already been created by then.
        if (!config.isUseHttpRange()) {
            return;
        }
        // check http range support
        OkHttpClient httpClient = ProxyHttpHelper.getInstance().getOkHttpClient();
        // Asking for bytes 0-10 (11 bytes) is enough to see whether the origin honours ranges: 206
        // means it does.
        Request.Builder requestBuilder = new Request.Builder().url(url)
                .method("GET", null).header("RANGE", "bytes=0-10");
        if (config.getHttpHeadersForDash() != null) {
            for (Map.Entry<String, String> entry : config.getHttpHeadersForDash().entrySet()) {
                requestBuilder = requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        Request request = requestBuilder.build();
        // Asynchronous: the result sets a static flag on TrackerClient some time after the tracker
        // was created. A failed call counts as no range support.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                TrackerClient.setHttpRangeSupported(false);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                if (response.code() == 206) {
                    TrackerClient.setHttpRangeSupported(true);
                    Logger.i( "http range request is supported");
                } else {
                    TrackerClient.setHttpRangeSupported(false);
                    Logger.i( "http range request is not supported");
                }
            }
        });
    }

    @Override
    public int startLocalServer(Context context) {
        // Any earlier server and P2P state are stopped before a new server is started.
        shutdown();
        // A negative port starts no server, and that negative value is returned as it is.
        if (currentPort >= 0) {
            localServer = new HttpServer(currentPort);
            // Replaced by the port actually bound, so a configured 0 turns into the port the
            // system picked.
            currentPort = localServer.getListeningPort();
            // isServerRunning becomes true only when start succeeded.
            if (localServer.wasStarted()) {
                isServerRunning = true;
            }
        } else {
            isServerRunning = false;
        }
        return currentPort;
    }


    class HttpServer extends NanoHTTPD {

        public HttpServer(int port) {
            super(null, port);
            try {
                // A failed start is only logged; wasStarted then reports it to startLocalServer.
                start(PROXY_READ_TIMEOUT);
            } catch (IOException e) {
                Logger.e("local server start failed: " + e.getMessage());
            }
        }

        private Response handleMediaFile(String url, String range, Map<String, String> headers) {
            try {
                // url is the request path plus query. It is resolved against originalLocation,
                // which after a manifest redirect is the redirected location.
                URL target = new URL(originalLocation, url);
                // Only the origin's host is proxied, whatever host the request path names.
                if (!originalLocation.getAuthority().equals(target.getAuthority())) {
                    return newFixedLengthResponse(Status.FORBIDDEN, "", "");
                }
                SegmentBase segment = new DashSegment(baseUrl, target.toString(), range);

                // Until the tracker is connected, each media request goes to the network instead.
                if (isConnected()) {
                    Status status = Status.OK;
                    // The status follows the player's Range header, not the origin's reply.
                    if (range != null) {
                        status = Status.PARTIAL_CONTENT;
                    }
                    Logger.i( "scheduler load segment " + segment.getSegId() + " range " + segment.getRange());
                    segment = tracker.getScheduler().loadSegment(segment, headers);
                    // If the scheduler returns nothing, the player is sent a 302 to the origin URL
                    // so it can fetch the segment itself.
                    if (segment == null || segment.getBuffer() == null) {
                        Logger.w( "request ts failed, redirect to " + target);
                        Response resp = newFixedLengthResponse(Status.FOUND, "", "");
                        resp.addHeader("Location", target.toString());
                        return resp;
                    }
                    return newFixedLengthResponse(status, segment.getDashContentType(),
                            new ByteArrayInputStream(segment.getBuffer()), segment.getBufLength());
                } else {
                    // Counts media requests served from the network while no tracker is connected.
                    prefetchSegs++;

                    // 确保play一段时间后p2p存活的前提下再init tracker client
                    if (tracker == null && config.isP2pEnabled() && prefetchSegs >= PREFETCH_SEGMENTS) {
                        // NanoHTTPD serves connections on separate threads. Together with the
                        // tracker null check inside initTrackerClient, this lock lets only one
                        // request create the tracker.
                        synchronized (this) {
                            try {
                                initTrackerClient(target.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Logger.i( "engine load segment " + segment.getSegId() + " range " + segment.getRange());
                    ResponseData responseData = requestFromNetwork(target.toString(), range);
                    // The network response's content type becomes the default used for DASH
                    // segments.
                    SegmentBase.setDefaultDashContentType(responseData.contentType);
                    return newFixedLengthResponse(responseData.status, responseData.contentType,
                            new ByteArrayInputStream(responseData.data), responseData.data.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e( "request media file failed");
                return newFixedLengthResponse(Status.BAD_REQUEST, "", "");
            }
        }

        /**
         * A network IOException sends the player a 302 to the origin URL, while a bad URL or other
         * failure gives 400.
         */
        private Response handleOtherFile(String url, String range, Map<String, String> headers) {
            try {
                URL target = new URL(originalLocation, url);
                if (!originalLocation.getAuthority().equals(target.getAuthority())) {
                    return newFixedLengthResponse(Status.FORBIDDEN, "", "");
                }
                try {
                    ResponseData responseData = requestFromNetwork(target.toString(), range);
                    return newFixedLengthResponse(responseData.status, responseData.contentType,
                            new ByteArrayInputStream(responseData.data), responseData.data.length);
                } catch (IOException e) {
                    Response resp = newFixedLengthResponse(Status.FOUND, "", "");
                    resp.addHeader("Location", target.toString());
                    return resp;
                }
            } catch (Exception e) {
                return newFixedLengthResponse(Status.BAD_REQUEST, "", "");
            }
        }

        private class ResponseData {
            public final IStatus status;
            public final String contentType;
            public final byte[] data;
            /**
             * The final URL after any redirects the HTTP client followed; the manifest path
             * compares it with the requested URL.
             */
            public final String responseUrl;

            public ResponseData(String url, IStatus status, String contentType, byte[] data) {
                this.status = status;
                this.contentType = contentType;
                this.data = data;
                responseUrl = url;
            }
        }

        /**
         * Status is 206 when a Range was sent and the origin answered 206, else the origin's
         * status. The whole body is buffered in memory, and non-2xx bodies are passed on as is.
         */
        private ResponseData requestFromNetwork(String url, final String range) throws IOException {
            Logger.d( "originalLocation " + originalLocation + " request url: " + url + " range " + range);
            Status status = Status.OK;
            OkHttpClient httpClient = ProxyHttpHelper.getInstance().getOkHttpClient();

            Request.Builder requestBuilder = new Request.Builder().url(url)
                    .method("GET", null);
            if (config.getHttpHeadersForDash() != null) {
                for (Map.Entry<String, String> entry : config.getHttpHeadersForDash().entrySet()) {
                    requestBuilder = requestBuilder.addHeader(entry.getKey(), entry.getValue());
                }
            }
            // The player's Range value is forwarded verbatim.
            if (range != null) {
                requestBuilder = requestBuilder.addHeader("Range", range);
                status = Status.PARTIAL_CONTENT;
            }
            Request request = requestBuilder.build();
            okhttp3.Response response;

            // Runs synchronously on the serving thread, so the player's request waits for the
            // whole origin response.
            response = httpClient.newCall(request).execute();
            // The origin's own status when it is not the one expected: an error page stays an
            // error, and a whole body sent for an ignored Range is a 200.
            if (response.code() != status.getRequestStatus()) {
                // Worked cases: a Range was sent and the origin answered 200, so the status
                // becomes OK; an origin 404 becomes NOT_FOUND; an unknown successful code such as
                // 299 becomes OK, and an unknown failing one becomes INTERNAL_ERROR.
                Status upstream = Status.lookup(response.code());
                status = upstream != null ? upstream : response.isSuccessful() ? Status.OK : Status.INTERNAL_ERROR;
            }
            String contentType = response.header("content-type", "");
            byte[] data = response.body().bytes();
            Logger.d( "engine response url " + url + " length " + data.length + " contentType " + contentType + " range " + range);
            // response.request() is the last request made, so its URL shows where any redirects
            // ended.
            return new ResponseData(response.request().url().toString(), status, contentType, data);
        }

        @Override
        public Response serve(IHTTPSession session) {
            // Turns spaces back into '+', because the decoded path turns a literal '+' into a
            // space.
            String originPath = session.getUri().replaceAll(" ", "+");
            // NanoHTTPD keeps the last query string on a kept-alive connection; no parameters means none
            String query = session.getParameters().isEmpty() ? null : session.getQueryParameterString();
            // The config's DASH headers plus the player's Range; only the scheduler path uses this
            // map.
            Map<String, String> headers = new HashMap<>();
            if (config.getHttpHeadersForDash() != null) {
                headers.putAll(config.getHttpHeadersForDash());
            }
            String range = UrlRedirectResolver.getRangeHeader(session.getHeaders());
            if (range != null) headers.put("Range", range);
            // The query is reattached so the origin receives the same parameters the player sent.
            String pathWithQuery = query != null ? originPath + "?" + query : originPath;

            Logger.d( "session path " + originPath + " query " + session.getParameters() + " headers " + session.getHeaders());

            // Whatever the .mpd path says, the manifest is fetched from originalURL, with the
            // player's Range forwarded.
            if (originPath.endsWith(".mpd")) {
                Logger.i("handle mpd file");
                ResponseData responseData;
                long ts0 = System.currentTimeMillis();
                String url = originalURL.toString();
                try {
                    responseData = requestFromNetwork(url, range);
                    long ts = System.currentTimeMillis();
                    Logger.d( "request mpd take " + (ts - ts0) + " ms");

                    try {
                        // After a redirect, later relative paths resolve against the redirected
                        // location, and the host check compares against that location's host and
                        // port.
                        if (!url.equals(responseData.responseUrl)) {
                            Logger.i("mpd request redirected to " + responseData.responseUrl);
                            originalLocation = new URL(responseData.responseUrl);
                            url = originalLocation.toString();
                            mpdRedirected = true;
                        }

                        // The manifest is parsed against the final URL, and the bytes go back to
                        // the player unmodified.
                        DashManifest dashManifest = manifestParser.parse(url, responseData.data);
                        ts0 = System.currentTimeMillis();
                        Logger.d( "parse mpd take " + (ts0 - ts) + " ms");
                        dynamic = dashManifest.dynamic;
                        baseUrl = dashManifest.baseUrl;
                        return newFixedLengthResponse(responseData.status, responseData.contentType,
                                new ByteArrayInputStream(responseData.data), responseData.data.length);
                    } catch (IOException e) {
                        // A parse IOException sends the player a 302 to the manifest URL, the
                        // redirected one if the request was redirected.
                        Response resp = newFixedLengthResponse(Status.FOUND, "", "");
                        resp.addHeader("Location", url);
                        return resp;
                    }
                } catch (IOException e) {
                    // If the network request fails, the player is sent a 302 to originalURL.
                    Response resp = newFixedLengthResponse(Status.FOUND, "", "");
                    resp.addHeader("Location", url);
                    return resp;
                }
            } else {
                // Text after the last '.', for example "m4s" from "/v/seg-12.m4s"; a path with no
                // '.' yields the whole path. The query is not part of originPath.
                String extension = originPath.substring(originPath.lastIndexOf('.') + 1);
                if (config.getDashMediaFiles().contains(extension)) {
                    Logger.i("handle media file");
                    return handleMediaFile(pathWithQuery, range, headers);
                } else {
                    Logger.i("handle other file");
                    return handleOtherFile(pathWithQuery, range, headers);
                }
            }
        }
    }

    @Override
    public void stopP2p() {
        Logger.i("MpdProxy stop p2p");
        super.stopP2p();
    }

    @Override
    public String getMediaType() {
        return "dash";
    }

    @Override
    public boolean restartP2p(Context context, URL url) {
        Logger.w("MpdProxy restartP2p");
        mpdRedirected = false;
        dynamic = false;
        return super.restartP2p(context, url);
    }

}
