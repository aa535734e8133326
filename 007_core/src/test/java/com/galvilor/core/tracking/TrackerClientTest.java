package com.galvilor.core.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.standin.TrackerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerClientTest {

    /**
     * 007's client checks the answer's "v" as an HMAC signature. The stand-in sends no
     * signature, so the client joins but stops at that check: no signaling, no peers.
     */
    @Test
    public void joinStopsAtTheSignatureCheck() throws Exception {
        TrackerServer server = new TrackerServer(0, 0);
        server.start();
        try {
            P2pConfig config = new P2pConfig.Builder()
                    .announce("http://127.0.0.1:" + server.getHttpPort())
                    .wsSignalerAddr("ws://127.0.0.1:" + server.getWsPort())
                    .build();
            // setIsLive is called on the class, not on a client, so it applies before this client
            // is built.
            TrackerClient.setIsLive(true);
            TrackerClient client = new TrackerClient("", "channel-007", config, null);

            client.doChannelReq();
            // The join completes off this thread. The one-second sleep gives it time to get the
            // answer and reach the signature check before the assertions run.
            Thread.sleep(1000);

            assertNotNull(client.getPeerId());
            // A peer id was assigned, yet the client is not connected. The join was answered but
            // stopped before any signaling.
            assertFalse(client.isConnected());
            client.stopP2p();

            // resuming joins again with a new scheduler, whose counts the stats report reads
            client.resumeP2P();
            assertEquals(0, client.getP2pDownloaded());
            client.stopP2p();
        } finally {
            server.stop();
        }
    }
}
