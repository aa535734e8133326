/*
 * Serves a remote file by byte offset and loads it in fixed-length pieces, either through a
 * connected tracker's scheduler or directly over HTTP. fetchContentInfo must succeed before
 * reading, because it records the file length, sets the last piece index and stores the info for
 * reuse; until then length() throws. open sets the read offset. Each read loads the piece that
 * holds that offset, copies at most up to that piece's end into the buffer, and advances the
 * offset.
 */
package com.galvilor.core.download;

import app.net.http.util.HttpHelper;

import com.galvilor.core.download.headers.EmptyHeadersInjector;
import com.galvilor.core.download.headers.HeaderInjector;
import com.galvilor.core.download.sourcestorage.SourceInfoStorage;
import com.galvilor.core.download.sourcestorage.SourceInfoStorageFactory;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.piece.Piece;
import com.galvilor.core.piece.PieceHttpLoader;
import com.galvilor.core.tracking.TrackerClient;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.Map;

import okhttp3.Response;

public class FileHybridUrlSource implements UrlSource {

    private final SourceInfoStorage sourceInfoStorage;
    /**
     * The next byte to read; open sets it and read advances it.
     */
    private volatile long offset = 0;
    private volatile long pieceIndex = 0;
    private SourceInfo sourceInfo;
    private final Map<String, String> headers;
    private final P2pConfig config;
    /**
     * Set after construction through setTracker. While it is null or disconnected, every piece
     * comes over HTTP.
     */
    private volatile TrackerClient tracker;
    /**
     * Index of the last piece, derived from the content length in fetchContentInfo.
     */
    private long endPieceIndex;

    public FileHybridUrlSource(String url, P2pConfig config) {
        this(url, SourceInfoStorageFactory.newEmptySourceInfoStorage(), config);
    }

    public FileHybridUrlSource(String url, SourceInfoStorage sourceInfoStorage, P2pConfig config) {
        this(url, sourceInfoStorage, new EmptyHeadersInjector(), config);
    }

    /**
     * Reuses stored SourceInfo for the URL when present. Otherwise the length starts as
     * Integer.MIN_VALUE, which makes length() throw until fetchContentInfo stores a real length.
     */
    public FileHybridUrlSource(String url, SourceInfoStorage sourceInfoStorage, HeaderInjector headerInjector, P2pConfig config) {
        if (sourceInfoStorage == null) {
            throw new NullPointerException();
        }
        this.sourceInfoStorage = sourceInfoStorage;
        if (null == headerInjector) {
            throw new NullPointerException();
        }
        this.headers = headerInjector.addHeaders(url);
        SourceInfo sourceInfo = sourceInfoStorage.get(url);
        if (sourceInfo == null) {
            this.sourceInfo = new SourceInfo(url, Integer.MIN_VALUE, ProxyCacheUtils.getSupposablyMime(url));
        } else {
            this.sourceInfo = sourceInfo;
        }
        this.config = config;
        // Piece length is configured through a static call on Piece before any read computes piece
        // indices.
        Piece.setPieceLength(this.config.getPieceLengthForFile());
    }

    /**
     * Copies the URL info, storage and headers from another source; the offset, tracker and
     * endPieceIndex start fresh.
     */
    public FileHybridUrlSource(FileHybridUrlSource source, P2pConfig config) {
        this.sourceInfo = source.sourceInfo;
        this.sourceInfoStorage = source.sourceInfoStorage;
        this.headers = source.headers;
        this.config = config;
        Piece.setPieceLength(this.config.getPieceLengthForFile());
    }

    public void setTracker(TrackerClient tracker) {
        this.tracker = tracker;
    }

    @Override
    public String getUrl() {
        return sourceInfo.url;
    }

    /**
     * A failed response or a missing Content-Length raises ProxyCacheException. IOException is
     * only printed, which leaves sourceInfo unchanged.
     */
    @Override
    public void fetchContentInfo() {
        Response response = null;
        try {
            response = HttpHelper.request(sourceInfo.url, 5, 2000);
            if (response != null && response.isSuccessful()) {
                String lengthValue = response.header("Content-Length");
                if (lengthValue != null) {
                    long length = Long.parseLong(lengthValue);
                    String mime = response.header("Content-Type");
                    // Accept-Ranges falls back to "none" when the header is absent.
                    String accept = response.header("Accept-Ranges", "none");
                    sourceInfo = new SourceInfo(sourceInfo.url, length, mime, accept);
                    // Example: with length 1000 and a piece length of 256, (999)/256 gives 3, so
                    // pieces 0 to 3 cover the file.
                    endPieceIndex = (length - 1) / (config.getPieceLengthForFile());
                    Logger.i("setupPiece setEndSN " + endPieceIndex + " sourceInfo.length " + sourceInfo.length);
                    TrackerClient.setEndSN(endPieceIndex);
                    sourceInfoStorage.put(sourceInfo.url, sourceInfo);
                } else {
                    throw new ProxyCacheException("Fail to fetchContentInfo: contentLength");
                }
            } else {
                throw new ProxyCacheException("Fail to fetchContentInfo: " + sourceInfo.url);
            }
        } catch (IOException e) {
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
        this.offset = offset;
    }

    /**
     * Throws instead of returning a non-positive length, so it fails until fetchContentInfo has
     * succeeded.
     */
    @Override
    public long length() {
        long length = sourceInfo.length;
        if (length > 0) {
            return length;
        } else {
            throw new ProxyCacheException("source length <= 0");
        }
    }

    @Override
    public int read(byte[] buffer) {
        // Reading past the end returns -1; this calls length(), so reading without content info
        // throws.
        if (offset >= length()) {
            Logger.i("FileHybridUrlSource read end ");
            return -1;
        }
        Logger.i("FileHybridUrlSource read " + buffer.length);
        // The last byte the caller's buffer could take, counted inclusively from the current
        // offset.
        long endByte = offset + buffer.length - 1;

        pieceIndex = Piece.getPieceIndexByStartByte(offset);

        Piece piece = new Piece(pieceIndex);
        Piece pieceCache;

        try {
            // An interrupt while waiting for a piece ends the read with -1. A load failure becomes
            // a ProxyCacheException.
            pieceCache = loadPiece(piece, headers);
        } catch (InterruptedException e) {
            return -1;
        } catch (IOException e) {
            throw new ProxyCacheException("HybridUrlSource load piece failed");
        }
        // copy the requested range out of the loaded piece
        long readEndByte = Math.min(pieceCache.getEndByte(), endByte);
        // Example: if the loaded piece covers bytes 256 to 511, offset is 300 and endByte is 811,
        // then readEndByte is 511, bytes 44 to 255 of the piece are copied and readBytes is 212.
        pieceCache.readBuffer((int) (offset - pieceCache.getStartByte()), (int) (readEndByte - pieceCache.getStartByte()), buffer);

        int readBytes = (int) (readEndByte - offset + 1);

        // The offset advances by what was actually copied, which may be less than the buffer size
        // when the piece ends first.
        synchronized (this) {
            offset += readBytes;
        }
        return readBytes;
    }

    @Override
    public void close() {
        Logger.w("HybridUrlSource close currentOffset " + offset);
    }

    /**
     * Asks the tracker's scheduler first when a tracker is connected. A null result from it falls
     * back to a synchronous HTTP load, and a null from that becomes an IOException.
     */
    private Piece loadPiece(Piece piece, Map<String, String> headers) throws InterruptedException, IOException {
        if (null != tracker && tracker.isConnected()) {
            Piece scheduledPiece = tracker.getScheduler().loadPiece(piece, headers);
            if (null != scheduledPiece) {
                return scheduledPiece;
            } else {
                Logger.w("FileScheduler loadPiece null segId " + piece.getPieceId());
            }
        }
        Piece httpPiece = PieceHttpLoader.loadPieceSync(piece, headers);
        if (null != httpPiece) {
            return httpPiece;
        } else {
            throw new IOException("PieceHttpLoader loadPieceSync failed");
        }
    }

    @Override
    public String toString() {
        return "FileHybridUrlSource{" +
                "sourceInfo='" + sourceInfo + "}";
    }
}
