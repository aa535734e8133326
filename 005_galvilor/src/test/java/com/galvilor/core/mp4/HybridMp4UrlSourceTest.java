/*
 * Checks that a hybrid MP4 source holds back reading a piece while the player reports a large
 * buffer, and releases the read once the player seeks. The read runs on its own thread because it
 * blocks. Meanwhile the test thread drives the Robolectric main looper, which carries the buffer
 * query. The test also steps the buffered time held in an AtomicLong that the config reads through
 * the player interactor.
 */
package com.galvilor.core.mp4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvilor.core.TestOrigin;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.piece.Piece;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HybridMp4UrlSourceTest {

    @Test
    public void aPlayerBufferAboveFifteenSecondsHoldsBackTheNextPiece() throws Exception {
        TestOrigin origin = new TestOrigin();
        ExecutorService reader = Executors.newSingleThreadExecutor();
        try {
            byte[] data = origin.mp4("/t.mp4", 4096);
            // This is the buffered media the player reports, in milliseconds; 60000 is 60 s, above
            // the fifteen seconds the test name sets.
            AtomicLong buffered = new AtomicLong(60000);
            P2pConfig config = new P2pConfig.Builder()
                    .pieceLengthForMp4(1024)
                    .playerInteractor(buffered::get)
                    .build();
            HybridMp4UrlSource source = new HybridMp4UrlSource(origin.url("/t.mp4"), config);
            source.fetchContentInfo();
            // 4096 bytes with 1024-byte pieces make four pieces, 0-1023 through 3072-4095.
            assertEquals(4096, source.length());
            // Piece source info is static, so the value set here is the one the reads below use.
            Piece.setSourceInfo(source.getSourceInfo());
            byte[] buffer = new byte[1024];

            // 60 s buffered: the read waits and asks the origin for nothing
            Future<Integer> held = reader.submit(() -> source.readFromOffset(buffer, 0));
            runMainLooper(held, 1000);
            assertFalse(held.isDone());
            // Hits are keyed by path and range; zero hits for the first piece means the read
            // waited before asking for anything.
            assertEquals(0, origin.hits("/t.mp4 bytes=0-1023"));

            // the player seeks: open ends the wait
            buffered.set(10000);
            // The buffer drops to 10 s before open, so the released read does not wait again.
            source.open(0);
            runMainLooper(held, 1000);
            // A zero timeout makes get fail at once if the read is still blocked.
            assertEquals(1024, (int) held.get(0, TimeUnit.MILLISECONDS));
            assertArrayEquals(Arrays.copyOfRange(data, 0, 1024), buffer);

            // 10 s buffered: the next piece comes at once
            Future<Integer> next = reader.submit(() -> source.readFromOffset(buffer, 1024));
            runMainLooper(next, 1000);
            assertTrue(next.isDone());
            assertArrayEquals(Arrays.copyOfRange(data, 1024, 2048), buffer);
        } finally {
            reader.shutdownNow();
            origin.server.stop(0);
        }
    }

    /** Runs the main looper, where the player is asked for its buffer, until done or timeout. */
    private static void runMainLooper(Future<?> until, long timeoutMs) throws InterruptedException {
        // The loop has a wall-clock bound; idle() runs what is queued on the main looper, and the
        // 5 ms sleep lets the reader thread queue more.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!until.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
