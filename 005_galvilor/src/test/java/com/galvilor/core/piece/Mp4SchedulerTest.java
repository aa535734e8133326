/*
 * Tests the MP4 piece scheduler. In the first test, two tracker clients in one channel share a 64
 * KB piece: the first gets it over HTTP and the second over P2P. In the second test, a piece the
 * origin cannot serve yields null, both through the scheduler and through the HTTP loader called
 * directly. Piece length and source info are static on Piece and are set before any piece is
 * loaded. Each test sets both itself, so values left by another test do not carry over.
 */
package com.galvilor.core.piece;

import static com.galvilor.core.Poll.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvilor.core.TestOrigin;
import com.galvilor.core.download.SourceInfo;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.standin.TrackerServer;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Mp4SchedulerTest {

    @Test
    public void aSecondPeerGetsAPieceOverP2p() throws Exception {
        TestOrigin origin = new TestOrigin();
        byte[] data = origin.mp4("/v.mp4", 200 * 1024);
        // With 64 KB pieces, piece 1 covers bytes 65536 to 131071, the range checked at the origin
        // below.
        byte[] piece1 = Arrays.copyOfRange(data, 64 * 1024, 128 * 1024);
        TrackerServer server = new TrackerServer(0, 0);
        server.start();
        P2pConfig config = new P2pConfig.Builder()
                .announce("http://127.0.0.1:" + server.getHttpPort())
                .wsSignalerAddr("ws://127.0.0.1:" + server.getWsPort() + "/")
                .pieceLengthForMp4(64 * 1024)
                .build();
        Piece.setPieceLength(config.getPieceLengthForMp4());
        // The source info is built directly from the known length, type and range support.
        Piece.setSourceInfo(new SourceInfo(origin.url("/v.mp4"), data.length, "video/mp4", "bytes"));
        // each peer caches its pieces on its own disk
        TrackerClient.setCacheDir(Files.createTempDirectory("first").toFile());
        // Each client is built right after its own setCacheDir, since the directory is static and
        // read when the client is made.
        TrackerClient first = new TrackerClient("free", "mp4ch", config, null, "Unknown", "mp4", false, false);
        TrackerClient.setCacheDir(Files.createTempDirectory("second").toFile());
        TrackerClient second = new TrackerClient("free", "mp4ch", config, null, "Unknown", "mp4", false, false);
        try {
            assertTrue(first.getScheduler() instanceof Mp4Scheduler);
            first.doChannelReq();
            await("first joins", first::isConnected);
            // The first peer is alone, so piece 1 comes from the origin.
            Piece fromHttp = first.getScheduler().loadPiece(new Piece(1), new HashMap<>());
            assertArrayEquals(piece1, fromHttp.getBuffer());
            await("first counts the HTTP piece", () -> first.getScheduler().getHttpDownloaded() == 64);

            second.doChannelReq();
            Mp4Scheduler secondScheduler = (Mp4Scheduler) second.getScheduler();
            // refCounts is keyed by piece index; key 1 appears once the first peer's holding of
            // piece 1 has reached the second peer.
            await("second sees first with piece 1", () -> secondScheduler.getPeersNum() == 1 && secondScheduler.refCounts.containsKey(1L));
            Piece fromPeer = secondScheduler.loadPiece(new Piece(1), new HashMap<>());
            assertArrayEquals(piece1, fromPeer.getBuffer());
            assertEquals(1, origin.hits("/v.mp4 bytes=65536-131071"));
            await("P2P counted", () -> secondScheduler.getP2pDownloaded() == 64 && first.getScheduler().getP2pUploaded() == 64);
            assertEquals(0, secondScheduler.getHttpDownloaded());
        } finally {
            first.stopP2p();
            second.stopP2p();
            server.stop();
            origin.server.stop(0);
        }
    }

    @Test
    public void anErrorAnswerIsNoPiece() throws Exception {
        TestOrigin origin = new TestOrigin();
        P2pConfig config = new P2pConfig.Builder().pieceLengthForMp4(1024).build();
        Piece.setPieceLength(config.getPieceLengthForMp4());
        // the origin answers 404 with a page
        Piece.setSourceInfo(new SourceInfo(origin.url("/gone.mp4"), 4096, "video/mp4", "bytes"));
        TrackerClient.setCacheDir(Files.createTempDirectory("gone").toFile());
        // There is no tracker client, so the scheduler has only HTTP to use.
        Mp4Scheduler scheduler = new Mp4Scheduler(config, null);
        try {
            assertNull(scheduler.loadPiece(new Piece(0), new HashMap<>()));
            // The loader called directly gives the same result, so the error answer is turned into
            // null below the scheduler.
            assertNull(HttpLoader.loadPieceSync(new Piece(1), new HashMap<>()));
        } finally {
            scheduler.destroy();
            origin.server.stop(0);
        }
    }
}
