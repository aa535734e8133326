package com.galvilor.core.piece;

/**
 * The outcome of loading a whole piece over HTTP.
 */
public interface PieceLoaderCallback {

    void onResponse(Piece piece);

    void onFailure(String pieceId, boolean isTimeout);
}
