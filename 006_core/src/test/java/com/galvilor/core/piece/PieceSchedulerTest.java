/*
 * Runs PieceScheduler, through Mp4Scheduler, against a local origin and a local tracker server. In
 * the first test a first peer fetches piece 1 over HTTP, a second peer fetches it from the first,
 * and the second then reads it from its own cache. In the second test, loadPiece must return null
 * at once when its cache reports a piece that get cannot return. Piece length and source info are
 * static settings on Piece, so they are set before either TrackerClient is built. waitFor polls
 * for states that the schedulers reach on their own threads.
 */
package com.galvilor.core.piece;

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
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * This part's PieceScheduler under the subclass its world names, Mp4Scheduler, which TrackerClient
 * gives a progressive MP4 stream; the two peers connect over the tracker and signaling stand-in
 * and the org.webrtc stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PieceSchedulerTest {

    @Test
    public void loadsAPieceOverHttpThenASecondPeerLoadsItFromTheFirst() throws Exception {
        TestOrigin origin = new TestOrigin();
        // 200 KiB of media cut into 64 KiB pieces gives pieces 0 to 3; piece 1 spans bytes 65536
        // to 131071, the range copied here.
        byte[] data = origin.media("/v.mp4", 200 * 1024);
        byte[] piece1 = Arrays.copyOfRange(data, 64 * 1024, 128 * 1024);
        TrackerServer server = new TrackerServer(0, 0);
        server.start();
        P2pConfig config = new P2pConfig.Builder()
                .announce("http://127.0.0.1:" + server.getHttpPort())
                .wsSignalerAddr("ws://127.0.0.1:" + server.getWsPort() + "/")
                .pieceLengthForMp4(64 * 1024)
                .build();
        // Static values used by both clients, so both peers cut and fetch the same byte ranges.
        Piece.setPieceLength(config.getPieceLengthForMp4());
        Piece.setSourceInfo(new SourceInfo(origin.url("/v.mp4"), data.length, "video/mp4", "bytes"));
        // each peer caches its pieces on its own disk
        TrackerClient.setCacheDir(Files.createTempDirectory("first").toFile());
        TrackerClient first = new TrackerClient("free", "piece1", config, null, "Unknown", "mp4", false, false);
        TrackerClient.setCacheDir(Files.createTempDirectory("second").toFile());
        TrackerClient second = new TrackerClient("free", "piece1", config, null, "Unknown", "mp4", false, false);
        PieceScheduler firstScheduler = (PieceScheduler) first.getScheduler();
        PieceScheduler secondScheduler = (PieceScheduler) second.getScheduler();
        try {
            first.doChannelReq();
            waitFor(first::isConnected);
            // The second peer is not yet connected, so piece 1 must come over HTTP as one range
            // request: bytes=65536-131071, which is 64 KiB.
            Piece fromHttp = firstScheduler.loadPiece(new Piece(1), new HashMap<>());
            assertArrayEquals(piece1, fromHttp.getBuffer());
            assertEquals(1, origin.hits("/v.mp4 bytes=65536-131071"));
            // The counters are in KiB, so 64 stands for the 65536-byte piece; localSns holding SN
            // 1 means the piece is recorded as held locally.
            waitFor(() -> firstScheduler.getHttpDownloaded() == 64 && firstScheduler.localSns.contains(1L));

            second.doChannelReq();
            // Waits until the second peer has the first as its one peer and its snPeerIndex knows
            // of SN 1, so the load that follows can find a peer holding piece 1.
            waitFor(() -> secondScheduler.getPeersNum() == 1 && secondScheduler.snPeerIndex.containsKey(1L));
            Piece fromPeer = secondScheduler.loadPiece(new Piece(1), new HashMap<>());
            assertArrayEquals(piece1, fromPeer.getBuffer());
            // The origin still counts a single request for /v.mp4, the first peer's range fetch,
            // so the second peer got the bytes only over P2P.
            assertEquals(1, origin.hits("/v.mp4"));
            // The same 64 KiB is counted as a download on the second peer and as an upload on the
            // first.
            waitFor(() -> secondScheduler.getP2pDownloaded() == 64 && firstScheduler.getP2pUploaded() == 64);
            assertEquals(0, secondScheduler.getHttpDownloaded());
            assertTrue(secondScheduler.localSns.contains(1L));

            // the second now holds the piece in its own cache
            Piece fromCache = secondScheduler.loadPiece(new Piece(1), new HashMap<>());
            assertArrayEquals(piece1, fromCache.getBuffer());
            assertEquals(1, origin.hits("/v.mp4"));
        } finally {
            first.stopP2p();
            second.stopP2p();
            server.stop();
            origin.server.stop(0);
        }
    }

    /** A piece that leaves the cache after loadPiece saw it there: null at once, not at the timeout. */
    @Test
    public void aPieceGoneFromTheCacheGivesNullAtOnce() {
        PieceScheduler scheduler = new Mp4Scheduler(new P2pConfig.Builder().downloadTimeout(5000).build(), null);
        // An anonymous PieceManager whose get returns null, so a piece put into it is recorded as
        // present but can never be read back.
        scheduler.pieceManager = new PieceManager(0, null) {
            @Override
            public Piece get(String pieceId) {
                return null;
            }
        };
        scheduler.pieceManager.put("piece-1", new Piece(1, new byte[10]));
        // With downloadTimeout at 5000 ms, finishing in under 2000 ms shows that loadPiece gave
        // null without waiting for the timeout.
        long start = System.currentTimeMillis();

        assertNull(scheduler.loadPiece(new Piece(1), new HashMap<>()));
        assertTrue(System.currentTimeMillis() - start < 2000);
        scheduler.destroy();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms up to 200 times, about 10 s, then asserts the condition once more, so
        // a condition still false fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
