package com.galvilor.core.piece;

/**
 * The outcome of loading the rest of a piece over HTTP.
 */
public interface PieceRangeLoaderCallback {

    /**
     * @param data the bytes from the range start to the end of the piece
     */
    void onResponse(byte[] data);

    void onFailure(String pieceId, boolean isTimeout);
}
