package com.galvilor.core.piece;

/**
 * Result of an HTTP load of a whole piece.
 */
public interface PieceLoaderCallback {

    /**
     * Failure counterpart of onResponse; pieceId names the piece that was asked for.
     */
    void onFailure(String pieceId, boolean trackerUnavailable);

    /**
     * @param piece the loaded piece, its buffer set
     */
    void onResponse(Piece piece);
}
