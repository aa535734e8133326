package com.galvilor.core.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvilor.core.TestOrigin;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.PeerLink;
import com.galvilor.core.piece.Piece;
import com.galvilor.core.tracking.TrackerClient;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileSchedulerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void assemblesFileFromPieces() throws Exception {
        TestOrigin origin = new TestOrigin();
        byte[] file = origin.mp4("/f/movie.bin", 3601);
        TrackerClient.setCacheDir(tmp.newFolder());
        P2pConfig config = new P2pConfig.Builder().pieceLengthForFile(1000).build();
        FileHybridUrlSource source = new FileHybridUrlSource(origin.url("/f/movie.bin"), config);
        source.fetchContentInfo();
        // as the SDK's FileProxy does once the length is known
        Piece.setSourceInfo(source.getSourceInfo());
        FileScheduler scheduler = new FileScheduler(config, null);
        // a peer holds piece 2, bytes 2000 to 2999
        PeerLink link = new PeerLink(config, scheduler, Collections.singletonMap(2L, Arrays.copyOfRange(file, 2000, 3000)));
        assertTrue(link.awaitConnected(10000));
        source.setTracker(new TrackerClient(scheduler));

        source.open(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[600];
        int n;
        while ((n = source.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }

        assertArrayEquals(file, out.toByteArray());
        // piece 2 came from the peer
        assertEquals(0, origin.hits("/f/movie.bin bytes=2000-2999"));
        link.close();
        scheduler.destroy();
        origin.server.stop(0);
    }
}
