package com.galvilor.core.segment;

import com.galvilor.core.utils.CBTimer;
import com.galvilor.core.utils.HttpHelper;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads segments from the origin over HTTP.
 */
public class HttpLoader {

    /**
     * Set by a scheduler's destroy, cleared by its constructor; callbacks drop their results
     * while it is set.
     */
    public static volatile boolean cancelled;

    /**
     * Asynchronous GET of the segment's URL with the given request headers (e.g. a Range). A
     * successful reply goes to onResponse with its content type, and its duration adds to the
     * player's buffer estimate; a timeout fails with "timeout", anything else with a message.
     */
    public static void loadSegment(final Segment segment, Map<String, String> headers, final SegmentLoaderCallback callback) {
        Request.Builder builder = new Request.Builder().url(segment.getUrlString());
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        Logger.d("http load %s", segment.getUrlString());
        HttpHelper.getInstance().getOkHttpClient().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // SocketTimeoutException is an InterruptedIOException, so timeouts report
                // "timeout". String.valueOf turns a null message into "null".
                callback.onFailure(e instanceof InterruptedIOException ? "timeout" : String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx reply fails with its code and segId. It leaves the default content
                    // type and the buffer estimate as they were.
                    if (!response.isSuccessful()) {
                        callback.onFailure("http " + response.code() + " " + segment.getSegId());
                        return;
                    }
                    byte[] data = response.body().bytes();
                    // A reply without Content-Type falls back to the last one seen, and the one
                    // used becomes the default for later replies.
                    String contentType = response.header("Content-Type", Segment.getDefaultContentType());
                    Segment.setDefaultContentType(contentType);
                    // The estimate grows only once the whole body has been read, so a body that
                    // fails midway adds nothing.
                    CBTimer.getInstance().updateAvailableSpanWithSegmentDuration(segment.getDuration());
                    callback.onResponse(data, contentType);
                } catch (IOException e) {
                    callback.onFailure(e instanceof InterruptedIOException ? "timeout" : String.valueOf(e.getMessage()));
                } finally {
                    // This runs on every path, the failing ones too, so the connection is always
                    // released.
                    response.close();
                }
            }
        });
    }
}
