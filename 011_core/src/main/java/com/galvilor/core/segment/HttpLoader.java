/*
 * Fetches a segment's bytes with an HTTP GET on the shared OkHttp client and reports the result
 * through SegmentLoaderCallback. Only the player's Range header is forwarded. Both loadSegment
 * variants enqueue the call and run the callback on OkHttp's callback thread, while
 * loadSegmentSync makes the calling thread wait for the whole download. Before onResponse, each
 * successful reply updates Segment's static default content type and adds to CBTimer's available
 * span, so every Segment constructed afterwards starts with the last type seen.
 */
package com.galvilor.core.segment;

import com.galvilor.core.utils.CBTimer;
import com.galvilor.core.utils.HttpHelper;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpLoader {

    /**
     * Returns at once. Later the callback gets either onFailure with the segment id or onResponse
     * with the whole body and its content type.
     */
    public static void loadSegment(final Segment segment, final AsyncHttpServerRequest request, final SegmentLoaderCallback callback) {
        OkHttpClient client = HttpHelper.getInstance().getOkHttpClient();
        Logger.d("httploader load segment url: " + segment.getUrlString());
        Request.Builder builder = new Request.Builder()
                .url(segment.getUrlString())
                .method("GET", null);
        // Only Range is copied, so a partial request from the player gets the matching partial
        // body. HTTP header names are case-insensitive, so the upper-case name sent here means the
        // same thing.
        if (request.getHeaders().get("Range") != null) {
            builder = builder.header("RANGE", request.getHeaders().get("Range"));
        }
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(segment.getSegId());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // isSuccessful covers 200 to 299, so a 206 reply to a Range request counts as
                    // success. Other replies are closed without reading, which frees the
                    // connection, and are reported as a failure.
                    if (!response.isSuccessful()) {
                        response.close();
                        callback.onFailure(segment.getSegId());
                        return;
                    }
                    // A missing content-type falls back to the current default. The value then
                    // becomes the default for every Segment built afterwards, because the
                    // constructors copy it.
                    String contentType = response.header("content-type", Segment.getDefaultContentType());
                    Segment.setDefaultContentType(contentType);
                    // bytes() reads the whole body into memory. A read error goes to the catch
                    // below and becomes onFailure.
                    byte[] arrayBuf = response.body().bytes();
                    Logger.d("ts request response " + arrayBuf.length + " segId " + segment.getSegId());
                    // The segment's duration is added to CBTimer before the data is handed on, and
                    // only after a successful read.
                    CBTimer.getInstance().updateAvailableSpanWithSegmentDuration(segment.getDuration());
                    callback.onResponse(arrayBuf, contentType);
                } catch (IOException e) {
                    callback.onFailure(segment.getSegId());
                }
            }
        });
    }

    /**
     * As loadSegment with a player request, for callers that hold the player's request headers
     * as a map: only its Range is forwarded. A reply that is not 2xx is a failure.
     */
    public static void loadSegment(final Segment segment, final Map<String, String> headers, final SegmentLoaderCallback callback) {
        OkHttpClient client = HttpHelper.getInstance().getOkHttpClient();
        Logger.d("httploader load segment url: " + segment.getUrlString());
        Request.Builder builder = new Request.Builder()
                .url(segment.getUrlString())
                .method("GET", null);
        // A null header map is treated the same as a request without Range.
        String range = headers == null ? null : headers.get("Range");
        if (range != null) {
            builder = builder.header("Range", range);
        }
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(segment.getSegId());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        response.close();
                        callback.onFailure(segment.getSegId());
                        return;
                    }
                    String contentType = response.header("content-type", Segment.getDefaultContentType());
                    Segment.setDefaultContentType(contentType);
                    byte[] arrayBuf = response.body().bytes();
                    CBTimer.getInstance().updateAvailableSpanWithSegmentDuration(segment.getDuration());
                    callback.onResponse(arrayBuf, contentType);
                } catch (IOException e) {
                    callback.onFailure(segment.getSegId());
                }
            }
        });
    }

    /**
     * Blocking variant: execute() runs on the caller's thread, so the callback has already fired
     * by the time this method returns.
     */
    public static void loadSegmentSync(final Segment segment, final AsyncHttpServerRequest request, final SegmentLoaderCallback callback) {
        OkHttpClient client = HttpHelper.getInstance().getOkHttpClient();
        Logger.d("httploader load segment url: " + segment.getUrlString());
        Request.Builder builder = new Request.Builder()
                .url(segment.getUrlString())
                .method("GET", null);
        if (request.getHeaders().get("Range") != null) {
            builder = builder.header("RANGE", request.getHeaders().get("Range"));
        }
        Call call = client.newCall(builder.build());
        try {
            Response response = call.execute();
            if (!response.isSuccessful()) {
                response.close();
                callback.onFailure(segment.getSegId());
                return;
            }
            String contentType = response.header("content-type", Segment.getDefaultContentType());
            Segment.setDefaultContentType(contentType);
            byte[] arrayBuf = response.body().bytes();
            Logger.d("ts request response " + arrayBuf.length);
            CBTimer.getInstance().updateAvailableSpanWithSegmentDuration(segment.getDuration());
            callback.onResponse(arrayBuf, contentType);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(segment.getSegId());
        }
    }

}
