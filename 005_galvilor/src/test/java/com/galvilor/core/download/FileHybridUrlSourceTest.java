/*
 * Checks a whole file split into 64 KB pieces. The first peer reads it over HTTP through a hybrid
 * URL source. The second peer waits until it sees the first holding every piece, then reads the
 * same bytes over P2P. Piece source info is static and is set from the first source before the
 * trackers are built. Each tracker gets its own temporary cache directory because that setting is
 * static and read at construction. The second read is paced by polling the P2P counter after each
 * piece. Origin hits are counted per byte range to prove each piece left the origin once.
 */
package com.galvilor.core.download;

import static com.galvilor.core.Poll.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvilor.core.TestOrigin;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.Scheduler;
import com.galvilor.core.piece.Mp4Scheduler;
import com.galvilor.core.piece.Piece;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.standin.TrackerServer;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileHybridUrlSourceTest {

    /**
     * This is the piece length for files and also the read buffer size, so each read returns at
     * most one piece.
     */
    private static final int PIECE = 64 * 1024;

    @Test
    public void aSecondPeerDownloadsTheFilesPiecesOverP2p() throws Exception {
        TestOrigin origin = new TestOrigin();
        // three whole pieces and a short one of 8 KB
        byte[] data = origin.mp4("/f.bin", 200 * 1024);
        String url = origin.url("/f.bin");
        TrackerServer server = new TrackerServer(0, 0);
        server.start();
        P2pConfig config = new P2pConfig.Builder()
                .announce("http://127.0.0.1:" + server.getHttpPort())
                .wsSignalerAddr("ws://127.0.0.1:" + server.getWsPort() + "/")
                .pieceLengthForFile(PIECE)
                .build();
        FileHybridUrlSource first = new FileHybridUrlSource(url, config);
        first.fetchContentInfo();
        // fetchContentInfo runs first, so the source info already holds the length of 204800
        // bytes.
        Piece.setSourceInfo(first.getSourceInfo());
        // each peer caches its pieces on its own disk
        TrackerClient.setCacheDir(Files.createTempDirectory("first").toFile());
        TrackerClient firstTracker = new TrackerClient("free", "filech", config, null, "Unknown", "file", false, false);
        TrackerClient.setCacheDir(Files.createTempDirectory("second").toFile());
        TrackerClient secondTracker = new TrackerClient("free", "filech", config, null, "Unknown", "file", false, false);
        try {
            assertTrue(firstTracker.getScheduler() instanceof Mp4Scheduler);
            firstTracker.doChannelReq();
            await("first joins", firstTracker::isConnected);
            first.setTracker(firstTracker);
            assertArrayEquals(data, readAll(first));
            // 204800 bytes, counted in KB, give 200.
            await("first counts the HTTP bytes", () -> firstTracker.getScheduler().getHttpDownloaded() == 200);

            secondTracker.doChannelReq();
            Mp4Scheduler secondScheduler = (Mp4Scheduler) secondTracker.getScheduler();
            await("second sees first with every piece", () -> secondTracker.isConnected() && secondScheduler.getPeersNum() == 1
                    && secondScheduler.refCounts.keySet().containsAll(Arrays.asList(0L, 1L, 2L, 3L)));
            FileHybridUrlSource second = new FileHybridUrlSource(url, config);
            second.fetchContentInfo();
            second.setTracker(secondTracker);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[PIECE];
            second.open(0);
            int read;
            while ((read = second.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // the next piece is asked for once this one is stored: the DataChannel drops
                // the callback of a request made while it still handles the last answer
                final long kb = out.size() / 1024;
                await("second stores the piece", () -> secondScheduler.getP2pDownloaded() == kb);
            }
            assertArrayEquals(data, out.toByteArray());
            // the origin served each piece once, to the first peer
            for (int from = 0; from < data.length; from += PIECE) {
                // For from = 196608 the end is min(262144, 204800) - 1 = 204799, the short last
                // piece.
                assertEquals(1, origin.hits("/f.bin bytes=" + from + "-" + (Math.min(from + PIECE, data.length) - 1)));
            }
            Scheduler firstScheduler = firstTracker.getScheduler();
            await("P2P counted", () -> secondScheduler.getP2pDownloaded() == 200 && firstScheduler.getP2pUploaded() == 200);
            // Zero HTTP bytes on the second peer shows that no piece fell back to the origin.
            assertEquals(0, secondScheduler.getHttpDownloaded());
        } finally {
            firstTracker.stopP2p();
            secondTracker.stopP2p();
            server.stop();
            origin.server.stop(0);
        }
    }

    /**
     * Reads from offset 0 until read returns -1; each chunk is at most PIECE bytes.
     */
    private static byte[] readAll(UrlSource source) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[PIECE];
        source.open(0);
        int read;
        while ((read = source.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
