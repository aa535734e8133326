/*
 * Receives the outcome of asking one peer for one piece. Success stores the bytes in the piece and
 * wakes whoever waits on its id. Failure falls back to HTTP, resuming from the peer's partial
 * bytes when it can.
 */
package com.galvilor.core.piece;

import com.galvilor.core.download.GuardedObject;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.LoaderCallback;
import com.orhanobut.logger.Logger;

import java.util.Map;

class P2pPieceCallback implements LoaderCallback {

    final PieceScheduler scheduler;
    final DataChannel channel;
    final Piece piece;
    final Map<String, String> headers;

    P2pPieceCallback(PieceScheduler scheduler, DataChannel channel, Piece piece, Map<String, String> headers) {
        this.scheduler = scheduler;
        this.channel = channel;
        this.piece = piece;
        this.headers = headers;
    }

    @Override
    public void onFailure(String pieceId, boolean isSwitch) {
        Logger.w("loadPieceByP2p onFailure " + pieceId);
        byte[] buffer = new byte[0];
        try {
            buffer = channel.getLoadedBuffer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Range resume needs three things: the channel's current buffer belongs to this piece, the
        // failure is flagged as a switch, and some bytes arrived. For example, 3000 received bytes
        // make HTTP fetch from offset 3000 to the piece end.
        if (channel.getCurrentBufSN() == this.piece.getSN()
                && isSwitch
                && buffer.length > 0) {
            scheduler.loadPieceFromHttpRange(buffer, this.piece, this.headers);
        } else {
            Logger.w("load piece " + pieceId + " FromPeerById failed, turn to http");
            scheduler.loadPieceFromHttp(this.piece, this.headers);
            channel.checkIfNeedClose();
        }
    }

    @Override
    public void onResponse(byte[] buffer, String contentType) {
        Logger.d("loadPieceByP2p GuardedObject fireEvent " + this.piece.getPieceId());
        this.piece.setBuffer(buffer);
        // Wakes the thread blocked in loadPiece on this piece id.
        GuardedObject.fireEvent(this.piece.getPieceId(), this.piece);
    }
}
