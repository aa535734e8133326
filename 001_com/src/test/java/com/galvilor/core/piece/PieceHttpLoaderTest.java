package com.galvilor.core.piece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvilor.core.TestOrigin;
import com.galvilor.core.download.SourceInfo;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PieceHttpLoaderTest {

    @Test
    public void errorStatusFailsTheLoad() throws Exception {
        TestOrigin origin = new TestOrigin();
        useSource(origin.url("/f/missing.bin"));

        assertEquals("failure", loadAsync());
        assertEquals("failure", loadRangeAsync());
        assertNull(PieceHttpLoader.loadPieceSync(new Piece(1), null));
        origin.server.stop(0);
    }

    @Test
    public void refusedConnectionFailsTheLoad() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        useSource("http://127.0.0.1:" + port + "/f/movie.bin");

        assertEquals("failure", loadAsync());
        assertEquals("failure", loadRangeAsync());
    }

    private static void useSource(String url) {
        Piece.setPieceLength(1000);
        Piece.setSourceInfo(new SourceInfo(url, 3000, "video/mp4"));
    }

    private static String loadAsync() throws InterruptedException {
        final BlockingQueue<String> outcome = new LinkedBlockingQueue<>();
        PieceHttpLoader.loadPieceAsync(new Piece(1), null, new PieceLoaderCallback() {
            @Override
            public void onResponse(Piece piece) {
                outcome.add("response");
            }

            @Override
            public void onFailure(String pieceId, boolean isTimeout) {
                outcome.add("failure");
            }
        });
        return outcome.poll(10, TimeUnit.SECONDS);
    }

    private static String loadRangeAsync() throws InterruptedException {
        final BlockingQueue<String> outcome = new LinkedBlockingQueue<>();
        PieceHttpLoader.loadPieceRangeAsync(new Piece(1), null, 100, new PieceRangeLoaderCallback() {
            @Override
            public void onResponse(byte[] data) {
                outcome.add("response");
            }

            @Override
            public void onFailure(String pieceId, boolean isTimeout) {
                outcome.add("failure");
            }
        });
        return outcome.poll(10, TimeUnit.SECONDS);
    }
}
