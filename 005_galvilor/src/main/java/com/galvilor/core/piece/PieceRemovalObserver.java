/*
 * When a piece leaves the disk cache, this drops the scheduler's records for an SN that was in its
 * blacklist and tells each connected peer that this SN is lost. SNs outside the blacklist are
 * ignored.
 */
package com.galvilor.core.piece;

import com.galvilor.core.p2p.DataChannel;

class PieceRemovalObserver implements PieceManager.Observer {

    final PieceScheduler scheduler;

    PieceRemovalObserver(PieceScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onDiskPieceRemoved(long sn, String pieceId) {
        if (scheduler.blacklist.contains(sn)) {
            scheduler.blacklist.remove(sn);
            scheduler.refCounts.remove(sn);
            scheduler.pieceIdBySN.remove(sn);
            for (DataChannel dc : scheduler.peers.getChannels()) {
                if (dc.connected)
                    dc.sendMsgLost(sn, pieceId);
            }
        }
    }
}
