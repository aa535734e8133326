/*
 * Fetches a segment's bytes over HTTP with the shared OkHttp client. It works either
 * asynchronously, handing the result to a SegmentLoaderCallback, or synchronously, filling the
 * segment's own buffer. Both paths send a GET to the segment URL with the caller's headers, treat
 * any non-2xx status as a failure, and copy the response content type into Segment's static
 * default. retryCount is a single static field shared by every load and reset at the start of each
 * call.
 */
package com.galvilor.core.segment;

import com.galvilor.core.utils.ProxyHttpHelper;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.net.SocketException;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SegmentHttpLoader {

    // retry in HttpLoader
    private static volatile int retryCount = 0;

    /**
     * Returns at once; OkHttp runs the callback on one of its dispatcher threads. On success the
     * callback gets the body bytes and content type, and the segment object itself is not
     * modified. On failure it gets the segment id and false.
     */
    public static void loadSegment(final Segment segment, Map<String, String> headers, final SegmentLoaderCallback callback) {
        // 构建请求
        final OkHttpClient client = ProxyHttpHelper.getInstance().getOkHttpClient();
        Logger.d("httploader load segment url: " + segment.getUrlString());

        // 构造OkHttp请求实例
        final Request.Builder builder = new Request.Builder().url(segment.getUrlString())
                .removeHeader("User-Agent")
                .cacheControl(new CacheControl.Builder().noStore().build())
                .method("GET", null);
        final Request request = addHeaders(builder, headers).build();
        final Call call = client.newCall(request);

        // 异步请求,不阻塞主线程
        retryCount = 0;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call,IOException e) {
                e.printStackTrace();
                // A SocketException of a cancelled call ends the load without calling either
                // callback method.
                if (e instanceof SocketException && call.isCanceled()) {
                    return;
                }
                if (retryCount < 0) {
                    retryCount++;
                    Logger.w("HttpLoader loadSegment failed, retry " + retryCount);
                    client.newCall(call.request()).enqueue(this);
                } else {
                    callback.onFailure(segment.getSegId(), false);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // An error status such as 404 fails the load; its body is no segment.
                    if (!response.isSuccessful()) {
                        // The response is closed before throwing so its connection is released.
                        // The throw lands in the catch below, which handles a bad status the same
                        // way as a read error.
                        response.close();
                        throw new IOException("HTTP " + response.code());
                    }
                    // With no header the current default is kept, for example "video/mp2t". Either
                    // way the value becomes the default for segments constructed afterwards.
                    String contentType = response.header("content-type", Segment.getDefaultContentType());
                    Segment.setDefaultContentType(contentType);
                    // Reads the whole body into memory before the callback sees any of it.
                    byte[] bufferBytes = response.body().bytes();
                    Logger.d("ts request response " + bufferBytes.length + " segId " + segment.getSegId());
                    response.close();
                    // A call cancelled while its body was being read ends without any callback,
                    // and the bytes are dropped.
                    if (!call.isCanceled()) {
                        callback.onResponse(bufferBytes, contentType);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (retryCount < 0) {
                        retryCount++;
                        Logger.w("HttpLoader loadSegment failed, retry " + retryCount);
                        client.newCall(call.request()).enqueue(this);
                    } else {
                        // As in the success path, a cancelled call reports nothing.
                        if (!call.isCanceled()) {
                            callback.onFailure(segment.getSegId(), false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Blocks the calling thread and returns the same segment it was given. Only a successful load
     * sets the buffer; after a failure the buffer is unchanged, so callers check getBufLength.
     */
    public static Segment loadSegmentSync(Segment segment, Map<String, String> headers) {
        // 构建请求
        final OkHttpClient client = ProxyHttpHelper.getInstance().getOkHttpClient();
        Logger.d("httploader load segment url: " + segment.getUrlString());
        // 构造OkHttp请求实例
        final Request.Builder builder = new Request.Builder().url(segment.getUrlString())
                .removeHeader("User-Agent")
                .method("GET", null);
        final Request request = addHeaders(builder, headers).build();

        retryCount = 0;
        // With retryCount reset to 0 and a bound of 1, the loop makes one attempt.
        while (retryCount < 1) {
            retryCount++;
            final Call call = client.newCall(request);
            try {
                Response response = call.execute();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("HTTP " + response.code());
                }
                String contentType = response.header("content-type", Segment.getDefaultContentType());
                Segment.setDefaultContentType(contentType);
                byte[] bufferBytes = response.body().bytes();
                response.close();
                Logger.d("ts request response " + bufferBytes.length);
                segment.setBuffer(bufferBytes);
                break;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.w("HttpLoader loadSegment failed, retry " + retryCount);
            }
        }
        return segment;
    }

    /**
     * addHeader appends rather than replaces, so a key already on the builder gains a second
     * value. A null map adds nothing.
     */
    private static Request.Builder addHeaders(Request.Builder builder, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder = builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        return builder;
    }

    /**
     * Cancels every queued and running call of the shared client. The asynchronous loads above
     * then end silently, through their cancelled-call checks.
     */
    public static void cancelAllRequests() {
        Logger.w("cancelAllRequests");
        ProxyHttpHelper.getInstance().getOkHttpClient().dispatcher().cancelAll();
    }
}
