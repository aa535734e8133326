/*
 * Handles the outcome of asking one peer data channel for a piece. On success the bytes go into
 * the piece, and the piece is fired through GuardedObject under its id to whoever is waiting. On
 * failure the scheduler falls back to HTTP, resuming from the peer's partial bytes when it can.
 */
package com.galvilor.core.piece;

import com.galvilor.core.download.GuardedObject;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.LoaderCallback;
import com.galvilor.core.utils.EngineException;
import com.galvilor.core.utils.EventDispatcher;
import com.orhanobut.logger.Logger;

import java.util.Map;

class P2pLoaderCallback implements LoaderCallback {

    final PieceScheduler scheduler;
    final DataChannel channel;
    final Piece piece;
    final Map headers;

    P2pLoaderCallback(PieceScheduler scheduler, DataChannel channel, Piece piece, Map headers) {
        this.scheduler = scheduler;
        this.channel = channel;
        this.piece = piece;
        this.headers = headers;
    }

    @Override
    public void onFailure(String segId, boolean trackerUnavailable) {
        Logger.w("loadPieceByP2p onFailure "+ segId);
        // The buffer starts empty so that a failing getLoadedBuffer leads to the full HTTP load
        // below.
        byte[] buffer = new byte[0];
        try {
            buffer = channel.getLoadedBuffer();
        } catch (Exception e) {
            e.printStackTrace();
            EventDispatcher.getInstance().dispatchException(new EngineException(e));
        }
        // Resumes only when all three hold: the channel's partial buffer belongs to this piece's
        // SN, trackerUnavailable is true, and some bytes have arrived. For example, 300 bytes
        // already in hand make the range request start 300 bytes into the piece.
        if (channel.getCurrentBufSN() == piece.getSN() && trackerUnavailable && buffer.length > 0) {
            scheduler.loadPieceRangeHttp(buffer, piece, headers);
        } else {
            Logger.w("load piece " + segId + " FromPeerById failed, turn to http");
            scheduler.loadPieceHttp(piece, headers);
            channel.checkIfNeedChoke();
        }
    }

    @Override
    public void onResponse(byte[] rawData, String url) {
        Logger.d("loadPieceByP2p GuardedObject fireEvent "+ piece.getPieceId());
        piece.setBuffer(rawData);
        GuardedObject.fireEvent(piece.getPieceId(), piece);
    }
}
