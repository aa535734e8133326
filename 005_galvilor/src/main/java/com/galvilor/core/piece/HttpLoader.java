/*
 * Fetches stream pieces over HTTP with byte-range GET requests on the shared OkHttp client from
 * ProxyHttpHelper. The two enqueue methods run asynchronously and report to a callback: the bytes
 * on success, or the piece id on failure. loadPieceSync blocks and returns the piece or null.
 * Every request drops User-Agent, adds the caller's headers through addHeaders and sets RANGE from
 * the piece's start and end bytes. A non-2xx status is thrown as an IOException so that it takes
 * the same path as a network error.
 */
package com.galvilor.core.piece;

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

public class HttpLoader {
    /**
     * Shared by every load in the process; each load method sets it back to zero before it sends
     * its request.
     */
    private static volatile int retryCount = 0;

    /**
     * Requests the piece's whole byte range. On success the body is stored in the piece with
     * setBuffer and that same piece object goes to callback.onResponse; otherwise
     * callback.onFailure receives the piece id with trackerUnavailable false.
     */
    public static void enqueueLoad(Piece piece, Map<String, String> customHeaders, final PieceLoaderCallback callback) {

        final OkHttpClient client = ProxyHttpHelper.getInstance().getOkHttpClient();

        // The no-store cache control asks that piece bytes not be kept in an HTTP cache.
        Request.Builder builder = new Request.Builder()
                .url(piece.getStreamUrl())
                .removeHeader("User-Agent")
                .cacheControl(new CacheControl.Builder()
                        .noStore()  // no cache
                        .build())
                .method("GET", null);
        builder = addHeaders(builder, customHeaders);
        // HTTP ranges include both ends, so a piece with start 0 and end 999 sends "bytes=0-999"
        // and expects 1000 bytes.
        Request req = builder.header("RANGE", "bytes=" + piece.getStartByte() + "-" + piece.getEndByte())
                .build();
        final Call call = client.newCall(req);
        retryCount = 0;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {//请求失败执行的方法
                e.printStackTrace();
                // A SocketException returns here without calling the callback at all; every other
                // failure reaches callback.onFailure in the else branch below.
                if (e instanceof SocketException) {
                    // Socket closed
                    return;
                }
                if (retryCount < 0) {
                    retryCount ++;
                    Call newCall = client.newCall(call.request());
                    newCall.enqueue(this);
                } else {
                    callback.onFailure(piece.getPieceId(), false);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {//请求成功执行的方法
                try {
                    // an error page is no piece
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("piece request answered " + response.code());
                    }
                    // bytes() reads the whole body into memory, so the piece buffer holds the
                    // complete range at once.
                    byte[] buffer = response.body().bytes();
                    piece.setBuffer(buffer);

                    // If the call was cancelled while the body was being read, the callback is not
                    // told of the result.
                    if (!call.isCanceled()) {
                        callback.onResponse(piece);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    if (retryCount < 0) {
                        retryCount ++;
                        Call newCall = client.newCall(call.request());
                        newCall.enqueue(this);
                    } else {
                        if (!call.isCanceled()) {
                            callback.onFailure(piece.getPieceId(), false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Works like enqueueLoad but resumes a partly loaded piece. The range starts startOffset bytes
     * after the piece's start, and the callback receives only the raw bytes of that tail; the
     * piece's buffer is left unchanged so the caller can join the two parts.
     */
    public static void enqueueRangeLoad(Piece piece, Map<String, String> customHeaders, long startOffset, final PieceRangeLoaderCallback callback) {

        final OkHttpClient client = ProxyHttpHelper.getInstance().getOkHttpClient();

        Request.Builder builder = new Request.Builder()
                .url(piece.getStreamUrl())
                .removeHeader("User-Agent")
                .cacheControl(new CacheControl.Builder()
                        .noStore()  // no cache
                        .build())
                .method("GET", null);
        builder = addHeaders(builder, customHeaders);
        // Example: a piece covering bytes 1000-1999 with 300 bytes already held gives startRange
        // 1300 and the header "bytes=1300-1999", which asks for the remaining 700 bytes.
        final long startRange = piece.getStartByte() + startOffset;
        final long endRange = piece.getEndByte();
        Logger.i("continue download from "+ piece.getStreamUrl() + " range: " + startRange + "-" + endRange);
        Request req = builder.header("RANGE", "bytes=" + startRange + "-" + endRange)
                .build();
        final Call call = client.newCall(req);
        retryCount = 0;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {//请求失败执行的方法
                e.printStackTrace();
                if (e instanceof SocketException) {
                    // Socket closed
                    return;
                }
                if (retryCount < 0) {
                    retryCount ++;
                    Call newCall = client.newCall(call.request());
                    newCall.enqueue(this);
                } else {
                    callback.onFailure(piece.getPieceId(), false);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {//请求成功执行的方法
                try {
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("piece request answered " + response.code());
                    }
                    byte[] buffer = response.body().bytes();

                    if (!call.isCanceled()) {
                        callback.onResponse(buffer);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    if (retryCount < 0) {
                        retryCount ++;
                        Call newCall = client.newCall(call.request());
                        newCall.enqueue(this);
                    } else {
                        if (!call.isCanceled()) {
                            callback.onFailure(piece.getPieceId(), false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Blocking form run on the calling thread. It returns the same piece with its buffer filled,
     * or null if any exception occurs, including the IOException raised for a non-2xx status.
     */
    public static Piece loadPieceSync(Piece piece, Map<String, String> customHeaders) {

        final OkHttpClient client = ProxyHttpHelper.getInstance().getOkHttpClient();
        Logger.d("httploader load piece url: " + piece.getStreamUrl());
        Request.Builder builder = new Request.Builder()
                .head()
                .url(piece.getStreamUrl())
                .removeHeader("User-Agent")
                .method("GET", null);
        builder = addHeaders(builder, customHeaders);
        retryCount = 0;
        // retryCount was set to zero on the line above, so this block runs exactly once per call.
        if (retryCount < 1) {
            retryCount ++;
            Request req = builder.header("RANGE", "bytes=" + piece.getStartByte() + "-" + piece.getEndByte())
                    .build();
            final Call call = client.newCall(req);

            try {
                Response res = call.execute();
                if (!res.isSuccessful()) {
                    res.close();
                    throw new IOException("piece request answered " + res.code());
                }
                byte[] buffer = res.body().bytes();
                piece.setBuffer(buffer);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.w("HttpLoader loadSegment failed");
                return null;
            }
        }
        return piece;
    }

    /**
     * addHeader appends a value rather than replacing one, so a key already on the builder ends up
     * with two values. A null map adds nothing.
     */
    private static Request.Builder addHeaders(Request.Builder builder, Map<String, String> customHeaders) {
        if (customHeaders != null) {
            for (Map.Entry<String, String> header : customHeaders.entrySet()) {
                builder = builder.addHeader(header.getKey(), header.getValue());
            }
        }
        return builder;
    }
}
