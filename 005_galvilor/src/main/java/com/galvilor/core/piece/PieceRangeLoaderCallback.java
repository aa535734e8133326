package com.galvilor.core.piece;

/**
 * Result of an HTTP load of the rest of a piece that a peer delivered in part.
 */
public interface PieceRangeLoaderCallback {

    /**
     * Failure counterpart of onResponse; pieceId names the piece that was asked for.
     */
    void onFailure(String pieceId, boolean trackerUnavailable);

    /**
     * @param data the bytes after the part already held
     */
    void onResponse(byte[] data);
}
