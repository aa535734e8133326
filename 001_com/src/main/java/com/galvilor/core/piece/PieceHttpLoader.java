/*
 * Fetches piece bytes over HTTP with the shared proxy OkHttp client, using a Range header built
 * from the piece's start and end byte offsets. Two async methods report through callbacks: one
 * fills the piece's buffer, the other hands back only the bytes after an offset within the piece.
 * The sync method blocks and returns the piece or null. Every request drops the default User-Agent
 * and adds caller headers before setting the range, so the range replaces any same-named caller
 * header.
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

public class PieceHttpLoader {

    /**
     * Shared by every request in flight; each load resets it to 0.
     */
    private static volatile int retryCount = 0;

    /**
     * Requests the whole piece. On success the body becomes the piece's buffer before
     * callback.onResponse. On failure the callback gets only the piece id, with the flag false.
     */
    public static void loadPieceAsync(final Piece piece, Map<String, String> headers, final PieceLoaderCallback callback) {
        OkHttpClient client = ProxyHttpHelper.getInstance().getOkHttpClient();
        // no-store keeps OkHttp's cache from storing or serving piece bodies.
        Request.Builder builder = new Request.Builder().url(piece.getStreamUrl())
                .removeHeader("User-Agent")
                .cacheControl(new CacheControl.Builder().noStore().build())
                .method("GET", null);
        builder = addHeaders(builder, headers);
        // HTTP ranges include both ends, so start 0 and end 1023 ask for 1024 bytes.
        Request request = builder.header("RANGE", "bytes=" + piece.getStartByte() + "-" + piece.getEndByte()).build();
        Call call = client.newCall(request);
        retryCount = 0;
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call establishedCall, IOException e) {
                e.printStackTrace();
                // A SocketException on a canceled call, as after the dispatcher's cancelAll, ends
                // without touching the callback; other failures go on to the retry-or-report
                // branch.
                if (!(e instanceof SocketException && establishedCall.isCanceled())) {
                    if (retryCount < 0) {
                        retryCount++;
                        client.newCall(establishedCall.request())
                                .enqueue(this);
                    } else {
                        callback.onFailure(piece.getPieceId(), false);
                    }
                }
            }

            @Override
            public void onResponse(Call establishedCall, Response response) {
                try {
                    // Non-2xx statuses become an IOException so they share the failure branch
                    // below; the response is closed first because its body is never read.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("HTTP " + response.code());
                    }
                    response.header("content-type");
                    byte[] bytes = response.body().bytes();
                    piece.setBuffer(bytes);
                    // The buffer is set even on a canceled call, but the callback is skipped.
                    if (!establishedCall.isCanceled()) {
                        callback.onResponse(piece);
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    if (retryCount < 0) {
                        retryCount++;
                        client.newCall(establishedCall.request())
                                .enqueue(this);
                    } else {
                        if (!establishedCall.isCanceled()) {
                            callback.onFailure(piece.getPieceId(), false);
                        }
                    }

                }
            }

        });
    }

    /**
     * Requests bytes from rangeStartPos within the piece to the piece's end and passes them raw to
     * the callback. For example, start 10000, end 19999 and rangeStartPos 4000 send
     * bytes=14000-19999, which is 6000 bytes.
     */
    public static void loadPieceRangeAsync(final Piece piece, Map<String, String> headers, final long rangeStartPos, final PieceRangeLoaderCallback callback) {
        OkHttpClient client = ProxyHttpHelper.getInstance().getOkHttpClient();
        final long startRange = piece.getStartByte() + rangeStartPos;
        final long endRange = piece.getEndByte();
        Logger.i("continue download from "+piece.getStreamUrl()+" range: "+ startRange + "-" + endRange);
        Request.Builder builder = new Request.Builder().url(piece.getStreamUrl())
                .removeHeader("User-Agent")
                .cacheControl(new CacheControl.Builder().noStore().build())
                .method("GET", null);
        builder = addHeaders(builder, headers);
        Request request = builder.header("RANGE", "bytes=" + startRange + "-" + endRange).build();
        final Call call = client.newCall(request);
        retryCount = 0;
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call establishedCall, IOException e) {
                e.printStackTrace();
                // Same rule as in loadPieceAsync: socket failures on canceled calls stay silent.
                if (!(e instanceof SocketException && establishedCall.isCanceled())) {
                    if (retryCount < 0) {
                        retryCount++;
                        client.newCall(establishedCall.request())
                                .enqueue(this);
                    } else {
                        callback.onFailure(piece.getPieceId(), false);
                    }
                }
            }

            @Override
            public void onResponse(Call establishedCall, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("HTTP " + response.code());
                    }
                    byte[] bytes = response.body().bytes();
                    // Unlike loadPieceAsync, the piece's buffer is left alone; the caller decides
                    // how to join these bytes to what it already has.
                    if (!establishedCall.isCanceled()) {
                        callback.onResponse(bytes);
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    if (retryCount < 0) {
                        retryCount++;
                        client.newCall(establishedCall.request())
                                .enqueue(this);
                    } else {
                        if (!establishedCall.isCanceled()) {
                            callback.onFailure(piece.getPieceId(), false);
                        }
                    }

                }
            }

        });
    }

    /**
     * Loads the piece from rangeStartPos to its end; the piece comes back holding those bytes.
     */
    public static void loadPartialPiece(final Piece piece, Map<String, String> headers, long rangeStartPos, final PieceLoaderCallback callback) {
        loadPieceRangeAsync(piece, headers, rangeStartPos, new PieceRangeLoaderCallback() {
            @Override
            public void onResponse(byte[] data) {
                piece.setBuffer(data);
                callback.onResponse(piece);
            }

            @Override
            public void onFailure(String pieceId, boolean isTimeout) {
                callback.onFailure(pieceId, isTimeout);
            }
        });
    }

    /**
     * Runs the call on the current thread. It returns the same piece with its buffer filled, or
     * null after any failure, including a non-2xx status.
     */
    public static Piece loadPieceSync(Piece piece, Map<String, String> headers) {
        OkHttpClient client = ProxyHttpHelper.getInstance().getOkHttpClient();
        Request.Builder builder = new Request.Builder().head().url(piece.getStreamUrl())
                .removeHeader("User-Agent")
                .method("GET", null);
        builder = addHeaders(builder, headers);
        retryCount = 0;
        Response response;
        if (retryCount < 1) {
            retryCount++;
            Request request = builder.header("RANGE", "bytes=" + piece.getStartByte() + "-" + piece.getEndByte()).build();
            Call call = client.newCall(request);
            try {
                response = call.execute();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("HTTP " + response.code());
                }
                response.header("content-type");
                piece.setBuffer(response.body().bytes());
            } catch (Exception e) {
                e.printStackTrace();
                Logger.w("HttpLoader loadSegment failed");
                // Null tells the caller no bytes arrived.
                piece = null;
            }
        }
        return piece;
    }

    /**
     * addHeader appends, so a map entry adds a value instead of replacing one; a null map adds
     * nothing.
     */
    private static Request.Builder addHeaders(Request.Builder builder, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder = builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        return builder;
    }
}
