/*
 * When the piece cache removes a piece from disk and its sequence number is marked complete,
 * clears that number from the scheduler's completed set, ref counts and id map, then sends a lost
 * message to each connected peer.
 */
package com.galvilor.core.piece;

import com.galvilor.core.p2p.DataChannel;

class DiskPieceObserver implements PieceManager.Observer {

    final PieceScheduler scheduler;

    DiskPieceObserver(PieceScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onDiskPieceRemoved(final long sn) {
        if (scheduler.completedSNs.contains(sn)) {
            scheduler.completedSNs.remove(sn);
            scheduler.snRefCounts.remove(sn);
            scheduler.snToPieceId.remove(sn);
            for (DataChannel peer : scheduler.peers.getChannels()) {
                if (peer.connected) {
                    peer.sendMsgLost(sn);
                }
            }

        }
    }
}
