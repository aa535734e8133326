/*
 * Checks that a PieceScheduler tolerates LOST and PIECE_NOT_FOUND messages naming a peer id it has
 * never held; the test passes as long as neither handler nor the later destroy throws.
 */
package com.galvilor.core.piece;

import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.tracking.TrackerClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PieceSchedulerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void ignoresMessagesFromRemovedPeer() throws Exception {
        // Points TrackerClient's static cache directory at a fresh temporary folder before the
        // scheduler is built, so nothing is shared with other tests.
        TrackerClient.setCacheDir(tmp.newFolder());
        // The anonymous subclass turns notifyPeers and releaseResources into no-ops, so only the
        // message handlers and destroy run real code; no statistics listener is passed.
        PieceScheduler scheduler = new PieceScheduler(new P2pConfig.Builder().build(), null) {
            @Override
            protected void notifyPeers() {
            }

            @Override
            protected void releaseResources() {
            }
        };

        // a peer that has already left still has LOST and PIECE_NOT_FOUND messages on the way
        scheduler.onDataChannelLostSN("gone", 3);
        scheduler.onDataChannelPieceNotFound("gone", "piece-3", 3);
        // destroy must still complete after the two messages for the unknown peer.
        scheduler.destroy();
    }
}
