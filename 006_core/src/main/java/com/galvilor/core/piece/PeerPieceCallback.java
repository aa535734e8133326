package com.galvilor.core.piece;

import com.galvilor.core.download.GuardedObject;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.LoaderCallback;

import java.util.Map;

/**
 * Result of a piece requested from a peer: the piece goes to the waiting loader; on failure the
 * scheduler goes on over HTTP, from the part the peer delivered where it can.
 */
class PeerPieceCallback implements LoaderCallback {

    private final PieceScheduler scheduler;
    private final DataChannel<Long> channel;
    private final Piece piece;
    private final Map<String, String> headers;

    PeerPieceCallback(PieceScheduler scheduler, DataChannel<Long> channel, Piece piece, Map<String, String> headers) {
        this.scheduler = scheduler;
        this.channel = channel;
        this.piece = piece;
        this.headers = headers;
    }

    @Override
    public void onFailure(String segId, boolean hasData) {
        // hasData tells the scheduler whether the peer delivered part of the piece, so the HTTP
        // fetch can start from that part.
        scheduler.loadFromPeerChannel(channel, piece, headers, hasData);
    }

    @Override
    public void onResponse(byte[] data, String contentType) {
        // The buffer is set before the event fires, so the loader woken by it finds the data.
        piece.setBuffer(data);
        GuardedObject.fireEvent(piece.getPieceId(), piece);
    }
}
