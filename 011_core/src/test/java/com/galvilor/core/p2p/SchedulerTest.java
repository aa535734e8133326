/*
 * Checks that a Scheduler ignores a request, a lost-sn notice and a not-found notice from a peer
 * it never added, and a response that arrives after destroy. Together these must leave haveSNs
 * empty.
 */
package com.galvilor.core.p2p;

import static org.junit.Assert.assertTrue;

import com.galvilor.core.tracking.TrackerClient;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

    @Test
    public void messagesFromARemovedPeerOrAfterDestroyAreIgnored() {
        TrackerClient.setIsLive(true);
        Scheduler scheduler = new Scheduler(new P2pConfig.Builder().build(), null);
        scheduler.onDataChannelRequest("gone", "0-1", 1, true);
        scheduler.onDataChannelLostSN("gone", 1);
        scheduler.onDataChannelPieceNotFound("gone", "0-1", 1);
        scheduler.destroy();
        // Arriving after destroy, this response must neither throw nor record its segment.
        scheduler.onDataChannelResponse("gone", "0-2", ByteBuffer.wrap(new byte[100]));
        assertTrue(scheduler.haveSNs.isEmpty());
    }
}
