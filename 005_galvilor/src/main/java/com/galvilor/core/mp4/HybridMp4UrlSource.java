/*
 * Serves an MP4 by URL as fixed-length pieces. Each piece comes from the tracker's scheduler when
 * a tracker is connected, with a direct HTTP piece load as the fallback. fetchContentInfo must run
 * first: it takes length, mime and Accept-Ranges from a response's headers and stores them. Until
 * then, length() is Integer.MIN_VALUE unless storage already held the URL. readFromOffset slows
 * down while the player reports more than 15 s buffered, waiting on waitLock until the excess has
 * passed or open() wakes it.
 */
package com.galvilor.core.mp4;

import shared.util.common.helper.HttpHeadHelper;

import android.os.Handler;
import android.os.Looper;

import com.galvilor.core.download.ProxyCacheException;
import com.galvilor.core.download.ProxyCacheUtils;
import com.galvilor.core.download.SourceInfo;
import com.galvilor.core.download.headers.EmptyHeadersInjector;
import com.galvilor.core.download.headers.HeaderInjector;
import com.galvilor.core.download.sourcestorage.SourceInfoStorage;
import com.galvilor.core.download.sourcestorage.SourceInfoStorageFactory;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.piece.HttpLoader;
import com.galvilor.core.piece.Piece;
import com.galvilor.core.tracking.TrackerClient;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Response;

public class HybridMp4UrlSource implements Mp4UrlSource {
    private SourceInfo sourceInfo;
    private final SourceInfoStorage storage;
    private Map<String, String> headers;
    private final Object waitLock = new Object();
    /**
     * Set through setTracker and read in loadPiece on the reading thread, so it is volatile.
     */
    private volatile TrackerClient tracker;
    private long endSN;
    private final P2pConfig config;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public HybridMp4UrlSource(String url, P2pConfig p2pConfig) {
        this(url, SourceInfoStorageFactory.newEmptySourceInfoStorage(), p2pConfig);
    }

    public HybridMp4UrlSource(String url, SourceInfoStorage sourceInfoStorage, P2pConfig p2pConfig) {
        this(url, sourceInfoStorage, new EmptyHeadersInjector(), p2pConfig);
    }

    public HybridMp4UrlSource(String url, SourceInfoStorage sourceInfoStorage, HeaderInjector headerInjector, P2pConfig p2pConfig) {
        if (sourceInfoStorage == null) {
            throw new NullPointerException();
        }
        this.storage = sourceInfoStorage;
        if (headerInjector == null) {
            throw new NullPointerException();
        }
        headers = headerInjector.addHeaders(url);
        SourceInfo sourceInfo = storage.get(url);
        // With length Integer.MIN_VALUE, every offset is at or past the end, so readFromOffset
        // returns -1 until fetchContentInfo succeeds.
        this.sourceInfo = sourceInfo != null ? sourceInfo :
                new SourceInfo(url, Integer.MIN_VALUE, ProxyCacheUtils.getSupposablyMime(url));
        this.config = p2pConfig;
        // The piece length is set before any piece index is computed in readFromOffset.
        Piece.setPieceLength(this.config.getPieceLengthForMp4());
    }

    /**
     * A null result from the scheduler falls through to HttpLoader. A null from HttpLoader becomes
     * an IOException, which readFromOffset turns into an unchecked ProxyCacheException.
     */
    private Piece loadPiece(Piece piece, Map<String, String> headers) throws InterruptedException, IOException {
        if (tracker != null && tracker.isConnected()) {
            Logger.i("scheduler loadPiece " + piece.getPieceId() + " range " + piece.getStartByte() + "-" + piece.getEndByte());
            Piece r = tracker.getScheduler().loadPiece(piece, headers);
            if (r != null) {
                return r;
            } else {
                Logger.w("Mp4Scheduler loadPiece null segId " + piece.getPieceId());
            }
        }

        Logger.i("HybridMp4UrlSource loadPiece " + piece.getPieceId() + " range " + piece.getStartByte() + "-" + piece.getEndByte());
        Piece r = HttpLoader.loadPieceSync(piece, headers);
        if (r != null) {
            return r;
        }
        throw new IOException("PieceHttpLoader loadPieceSync failed");
    }

    public void setTracker(TrackerClient tracker) {
        this.tracker = tracker;
    }

    @Override
    public int readFromOffset(byte[] buffer, long offset) {
        Logger.i("HybridMp4UrlSource read from " + offset);
        if (offset >= length()) {
            Logger.i("HybridUrlSource read end ");
            return -1;
        }
        long bufferDuration = 0;
        if (config.getPlayerInteractor() != null) {
            // 获取当前缓冲时长
            FutureTask<Long> futureTask = new FutureTask<>(new Callable<Long>() {
                @Override
                public Long call() {
                    return config.getPlayerInteractor().onBufferedDuration();
                }
            });
            // The buffered duration is read on the main looper and awaited for at most 70 ms. On
            // timeout, interruption or error it stays 0, so no throttling happens.
            mainHandler.post(futureTask);
            try {
                bufferDuration = futureTask.get(70, TimeUnit.MILLISECONDS);
                Logger.i("onBufferedDuration: " + bufferDuration);
            } catch (ExecutionException | TimeoutException | InterruptedException e) {
                e.printStackTrace();
            }
        }
        // For example, 18000 ms buffered gives a wait of 3000 ms, which open() can end early.
        if (bufferDuration > 15000) {
            long delay = bufferDuration - 15000;
            Logger.i("load piece wait timeout " + delay);
            try {
                synchronized (waitLock) {
                    waitLock.wait(delay);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // This is the last byte the buffer could hold: offset 0 with an 8192-byte buffer gives
        // 8191.
        long endOffset = offset + buffer.length - 1;
        long pieceIndex = Piece.getPieceIndexByStartByte(offset);
        Piece piece = new Piece(pieceIndex);
        // The config headers replace the injector's headers field and stay in place for later
        // reads.
        if (config.getHttpHeadersForMp4() != null) {
            headers = config.getHttpHeadersForMp4();
        }
        Piece targetPiece;
        try {
            targetPiece = loadPiece(piece, headers);
        } catch (InterruptedException e) {
            // The caller's read loop treats -1 as end of stream.
            return -1;
        } catch (IOException e) {
            throw sneakyThrow(new ProxyCacheException("HybridUrlSource load piece failed"));
        }

        // The copy is clipped to the piece's end. With pieces of 1000 bytes, offset 900 and a
        // 256-byte buffer, endOffset is 1155 and endInBuffer is 999, so 100 is returned. One call
        // never spans two pieces, and the caller's loop moves on to the next one.
        long endInBuffer = Math.min(targetPiece.getEndByte(), endOffset);
        targetPiece.readBuffer((int)(offset - targetPiece.getStartByte()), (int)(endInBuffer - targetPiece.getStartByte()), buffer);
        return (int)(endInBuffer - offset + 1);
    }

    @Override
    public String getUrl() {
        return sourceInfo.url;
    }

    @Override
    public void fetchContentInfo() {
        long length = -1;
        String mime = null;
        Response response = null;
        try {
            response = HttpHeadHelper.fetchResponse(sourceInfo.url, 5, 3000);
            if (response != null && response.isSuccessful()) {
                String contentLength = response.header("Content-Length");
                if (contentLength != null) {
                    length = Long.parseLong(contentLength);
                } else {
                    // This unchecked exception is not caught by the IOException handler below, so
                    // it reaches the caller.
                    throw sneakyThrow(new ProxyCacheException("Fail to fetchContentInfo: contentLength"));
                }
            } else {
                throw sneakyThrow(new ProxyCacheException("Fail to fetchContentInfo: " + sourceInfo.url));
            }

            mime = response.header("Content-Type");
            // A missing Accept-Ranges header is recorded as "none".
            String acceptRangeStr = response.header("Accept-Ranges", "none");

            sourceInfo = new SourceInfo(sourceInfo.url, length, mime, acceptRangeStr);
            // This is the index of the last piece: length 2500 with pieces of 1000 bytes gives
            // 2499 / 1000 = 2, so pieces run from 0 to 2.
            endSN = (length - 1) / config.getPieceLengthForMp4();
            TrackerClient.setEndSN(endSN);
            storage.put(sourceInfo.url, sourceInfo);
        } catch (IOException e) {
            // An IOException is only printed, and sourceInfo keeps its earlier length and mime.
            e.printStackTrace();
        }
    }

    @Override
    public SourceInfo getSourceInfo() {
        return sourceInfo;
    }

    @Override
    public String getMime() {
        return sourceInfo.mime;
    }

    @Override
    public void open(long offset) {
        Logger.i("HybridMp4UrlSource open " + offset);
        // This wakes a readFromOffset that is waiting on its throttle, so a request at a new
        // offset does not wait out the delay.
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

    @Override
    public long length() {
        return sourceInfo.length;
    }

    @Override
    public int read(byte[] buffer) {
        Logger.e("Not implemented");
        return 0;
    }

    @Override
    public void close() {
        Logger.w("HybridMp4UrlSource close");
    }

    @Override
    public String toString() {
        return "HybridMp4UrlSource{" +
                "sourceInfo='" + sourceInfo + "}";
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
