/*
 * Exercises FileScheduler in four ways. A 3601-byte file is read back whole through
 * FileHybridUrlSource while one 1000-byte piece comes from a peer over PeerLink. Messages naming
 * an unknown peer are ignored. A partial peer buffer whose remainder the origin refuses yields no
 * piece. handshakePeer runs repeatedly while another thread marks pieces downloaded.
 */
package com.galvilor.core.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvilor.core.TestOrigin;
import com.galvilor.core.p2p.DataChannel;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.PeerLink;
import com.galvilor.core.piece.Piece;
import com.galvilor.core.tracking.TrackerClient;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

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
        // 3601 bytes in 1000-byte pieces gives pieces 0 to 3, the last one 601 bytes long.
        byte[] file = origin.mp4("/f/movie.bin", 3601);
        TrackerClient.setCacheDir(tmp.newFolder());
        P2pConfig config = new P2pConfig.Builder().pieceLengthForFile(1000).build();
        FileHybridUrlSource source = new FileHybridUrlSource(origin.url("/f/movie.bin"), config);
        // Blocks on the network for length and mime type, which must be known before Piece gets
        // the source info below.
        source.fetchContentInfo();
        // as the SDK's FileProxy does once the length is known
        Piece.setSourceInfo(source.getSourceInfo());
        FileScheduler scheduler = new FileScheduler(config, null);
        // a peer holds piece 2, bytes 2000 to 2999
        PeerLink link = new PeerLink(config, scheduler, Collections.singletonMap(2L, Arrays.copyOfRange(file, 2000, 3000)));
        // The peer link must be connected before reading starts, so that piece 2 can be asked of
        // the peer.
        assertTrue(link.awaitConnected(10000));
        source.setTracker(new TrackerClient(scheduler));

        source.open(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads of up to 600 bytes do not line up with the 1000-byte pieces, so some reads span
        // two pieces.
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

    @Test
    public void ignoresMessagesFromRemovedPeer() throws Exception {
        TrackerClient.setCacheDir(tmp.newFolder());
        // No temporary origin is needed here, only the message handlers and destroy.
        FileScheduler scheduler = new FileScheduler(new P2pConfig.Builder().build(), null);

        // a peer that has already left still has LOST and PIECE_NOT_FOUND messages on the way
        scheduler.onDataChannelLostSN("gone", 3);
        scheduler.onDataChannelPieceNotFound("gone", "piece-3", 3);
        scheduler.destroy();
    }

    @Test
    public void failedResumeGivesNoPiece() throws Exception {
        TestOrigin origin = new TestOrigin();
        TrackerClient.setCacheDir(tmp.newFolder());
        P2pConfig config = new P2pConfig.Builder().pieceLengthForFile(1000).build();
        // The piece length is set on Piece directly as well as in the config, because Piece is
        // built by hand here.
        Piece.setPieceLength(1000);
        // The source info claims 3000 bytes at a path the origin does not serve.
        Piece.setSourceInfo(new SourceInfo(origin.url("/f/missing.bin"), 3000, "video/mp4"));
        FileScheduler scheduler = new FileScheduler(config, null);
        Piece piece = new Piece(1);
        // The guarded result is registered under the piece id before loading starts, so a
        // completion cannot be missed.
        GuardedObject<Piece> result = GuardedObject.create(piece.getPieceId());

        // a peer gave the first 100 bytes; the origin answers the rest with 404
        scheduler.loadPartialBuffer(new byte[100], piece, new HashMap<String, String>());

        // Null after the wait means the failed completion delivered no piece.
        assertNull(result.get(5000));
        scheduler.destroy();
        origin.server.stop(0);
    }

    @Test
    public void handshakeCopiesWhilePiecesArrive() throws Exception {
        TrackerClient.setCacheDir(tmp.newFolder());
        P2pConfig config = new P2pConfig.Builder().build();
        FileScheduler scheduler = new FileScheduler(config, null);
        // A local DataChannel with no remote side, used only as the target of the handshake.
        DataChannel dc = new DataChannel("local", "remote", false, config, null, false, "ch");
        // One thread marks 100000 pieces downloaded while this one handshakes again and again; the
        // test fails if a handshake throws while the downloaded set is changing under it.
        Thread loader = new Thread(() -> {
            for (long sn = 1; sn <= 100000; sn++) {
                scheduler.markDownloaded(sn);
            }
        });
        loader.start();

        while (loader.isAlive()) {
            scheduler.handshakePeer(dc);
        }
        dc.close();
        scheduler.destroy();
    }
}
