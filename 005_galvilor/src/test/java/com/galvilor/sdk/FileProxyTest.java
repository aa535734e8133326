/*
 * Tests file downloads through the engine's file proxy against local HTTP origins. The cases are:
 * a whole download with its listener calls and deletion; a pause after the first 512 KB piece and
 * a resume that fetches no range twice; refusal of a file longer than the configured limit; a
 * second download stopping the first; and a tracker answer that arrives after shutdown. Listeners
 * are Recorder objects whose latches and counters the test thread reads while callbacks run on
 * download threads. The engine is set up before each test with the default config; only the last
 * test's own proxy has a tracker.
 */
package com.galvilor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galvilor.core.TestOrigin;
import com.galvilor.core.download.DownloadInfo;
import com.galvilor.core.download.FileDownloadListener;
import com.galvilor.core.download.ProxyCacheException;
import com.galvilor.core.p2p.P2pConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileProxyTest {

    // the default config: pieces of 512 KB, files up to 1 GB, no tracker
    private static final int PIECE = 512 * 1024;
    /**
     * Set anew before each test by setUp.
     */
    private P2pEngine engine;

    @Before
    public void setUp() {
        engine = P2pEngine.init(RuntimeEnvironment.getApplication(), "free", new P2pConfig.Builder().build());
    }

    @Test
    public void aFileIsDownloadedWholeTheListenerHearsItAndDeleteFileRemovesIt() throws Exception {
        TestOrigin origin = new TestOrigin();
        Recorder recorder = new Recorder();
        engine.registerDownloadListener(recorder);
        try {
            // 1200000 bytes, more than one 512 KB piece.
            byte[] data = origin.mp4("/files/a.bin", 1200000);
            URL url = new URL(origin.url("/files/a.bin"));
            // downloadFile returns at once with the length known and the download still running;
            // the last flag is false here, unlike the piece-wise path taken with true in the next
            // test.
            DownloadInfo info = engine.downloadFile(url, "a.bin", "", false);
            assertEquals(data.length, info.length);
            assertEquals("a.bin", info.file.getName());
            assertTrue(info.downloading);

            assertTrue(recorder.completed.await(10, TimeUnit.SECONDS));
            // The last progress call reports downloaded equal to total.
            assertEquals(data.length, recorder.lastDownloaded);
            assertEquals(data.length, recorder.lastTotal);
            assertArrayEquals(data, Files.readAllBytes(info.file.toPath()));
            // Once the download completes, the URL is no longer listed as downloading.
            assertFalse(engine.isDownloadingUrl(url.toString()));
            // asked again, it is there already
            assertTrue(engine.downloadFile(url, "a.bin", "", false).completed);

            assertTrue(engine.deleteFile(info.file));
            assertFalse(info.file.exists());
        } finally {
            engine.unregisterDownloadListener(recorder);
            origin.server.stop(0);
        }
    }

    @Test
    public void aPausedDownloadResumesWhereItStoppedAndTellsEachListenerOnce() throws Exception {
        TestOrigin origin = new TestOrigin();
        // pauses on the first piece saved
        Recorder pauser = new Recorder() {
            @Override
            public void onProgress(long downloaded, long total) {
                // getAndIncrement returns 0 only once, so only the first progress call pauses the
                // engine.
                if (progressCalls.getAndIncrement() == 0) {
                    engine.pause();
                    paused.countDown();
                }
            }
        };
        Recorder recorder = new Recorder();
        engine.registerDownloadListener(pauser);
        try {
            byte[] data = origin.mp4("/files/b.bin", 1200000);
            URL url = new URL(origin.url("/files/b.bin"));
            // through the piece-wise source, over HTTP as there is no tracker
            DownloadInfo info = engine.downloadFile(url, "b.bin", "", true);
            assertTrue(pauser.paused.await(10, TimeUnit.SECONDS));
            // Gives the pause time to take effect before the state is read.
            Thread.sleep(300);
            assertTrue(engine.isPaused());
            assertTrue(engine.isDownloadingUrl(url.toString()));
            // The partial file, named with a .download suffix next to the target, holds exactly
            // one piece of 524288 bytes.
            assertEquals(PIECE, new File(info.file.getParentFile(), "b.bin.download").length());
            assertFalse(info.file.exists());

            // registered while the paused download exists
            engine.registerDownloadListener(recorder);
            // The same call resumes the paused download.
            DownloadInfo resumed = engine.downloadFile(url, "b.bin", "", true);
            assertTrue(resumed.downloading);
            assertFalse(engine.isPaused());
            assertTrue(recorder.completed.await(10, TimeUnit.SECONDS));
            Thread.sleep(200);
            assertEquals(1, recorder.completedCalls.get());
            // Two progress calls, for the second and third pieces only, show the saved first piece
            // was not reported again.
            assertEquals(2, recorder.progressCalls.get());
            assertArrayEquals(data, Files.readAllBytes(info.file.toPath()));
            // each piece came from the origin once
            assertEquals(1, origin.hits("/files/b.bin bytes=0-524287"));
            assertEquals(1, origin.hits("/files/b.bin bytes=524288-1048575"));
            assertEquals(1, origin.hits("/files/b.bin bytes=1048576-1199999"));
            assertTrue(engine.deleteFile(info.file));
        } finally {
            engine.unregisterDownloadListener(pauser);
            engine.unregisterDownloadListener(recorder);
            origin.server.stop(0);
        }
    }

    @Test
    public void aFileLargerThanTheConfiguredLimitIsRefused() throws Exception {
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            // 2 * 1024 * 1024 * 1024 = 2147483648 bytes, twice the 1 GB limit; the 2L keeps the
            // product from overflowing int.
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(2L * 1024 * 1024 * 1024));
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            // A length of -1 sends no body; only the headers matter here.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        origin.start();
        try {
            URL url = new URL("http://127.0.0.1:" + origin.getAddress().getPort() + "/files/big.bin");
            ProxyCacheException e = assertThrows(ProxyCacheException.class,
                    () -> engine.downloadFile(url, "big.bin", "", false));
            // The message is also passed as the assertion text, so a mismatch shows it.
            assertTrue(e.getMessage(), e.getMessage().contains("disk cache limit"));
            // A refused file leaves no download registered for its URL.
            assertFalse(engine.isDownloadingUrl(url.toString()));
        } finally {
            origin.stop(0);
        }
    }

    @Test
    public void aDownloadOfAnotherFileStopsTheOneBefore() throws Exception {
        TestOrigin origin = new TestOrigin();
        CountDownLatch release = new CountDownLatch(1);
        // holds the first download at its first bytes
        Recorder recorder = new Recorder() {
            @Override
            public void onProgress(long downloaded, long total) {
                // Blocks the thread that reports c.bin's first progress until release, so c.bin
                // cannot complete meanwhile.
                if (progressCalls.getAndIncrement() == 0) {
                    paused.countDown();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        };
        engine.registerDownloadListener(recorder);
        try {
            origin.mp4("/files/c.bin", 1200000);
            origin.mp4("/files/d.bin", 1000);
            DownloadInfo first = engine.downloadFile(new URL(origin.url("/files/c.bin")), "c.bin", "", false);
            assertTrue(recorder.paused.await(10, TimeUnit.SECONDS));
            DownloadInfo second = engine.downloadFile(new URL(origin.url("/files/d.bin")), "d.bin", "", false);
            // Only d.bin can complete here, since c.bin's thread is still held.
            assertTrue(recorder.completed.await(10, TimeUnit.SECONDS));
            release.countDown();
            // After the release, the first download's thread can run on before its file is
            // checked.
            Thread.sleep(500);
            // The stopped download left no finished file.
            assertFalse(first.file.exists());
            engine.deleteFile(first.file);
            engine.deleteFile(second.file);
        } finally {
            release.countDown();
            engine.unregisterDownloadListener(recorder);
            origin.server.stop(0);
        }
    }

    @Test
    public void aTrackerThatJoinsAfterShutdownIsStoppedNotKept() throws Exception {
        TestOrigin origin = new TestOrigin();
        SlowTracker tracker = new SlowTracker();
        try {
            origin.mp4("/files/late.bin", 1000);
            // a proxy of its own, with a tracker that answers when the test lets it
            Constructor<FileProxy> constructor = FileProxy.class.getDeclaredConstructor(Context.class, String.class, P2pConfig.class);
            constructor.setAccessible(true);
            FileProxy proxy = constructor.newInstance(RuntimeEnvironment.getApplication(), "free", tracker.config());
            DownloadInfo info = proxy.downloadFile(new URL(origin.url("/files/late.bin")), "late.bin", "", true);
            // The join request is now held in the tracker's handler.
            assertTrue(tracker.asked.await(5, TimeUnit.SECONDS));
            // Shutdown happens while the join is still unanswered.
            proxy.shutdown();
            tracker.answer.countDown();
            Thread.sleep(500);
            // The answer names the peer "late", yet the id stays empty, so a join answered after
            // shutdown is not kept.
            assertEquals("", proxy.getPeerId());
            proxy.deleteFile(info.file);
        } finally {
            tracker.stop();
            origin.server.stop(0);
        }
    }

    /** A tracker that holds a channel join until answer, then lets the peer in as "late". */
    static class SlowTracker {
        /**
         * Counted down when a channel request arrives.
         */
        final CountDownLatch asked = new CountDownLatch(1);
        /**
         * Released by the test, or by stop.
         */
        final CountDownLatch answer = new CountDownLatch(1);
        private final HttpServer server;

        SlowTracker() throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/channel", exchange -> {
                asked.countDown();
                try {
                    // Waits at most 10 s, so the handler ends even if the test never answers.
                    answer.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, then answers anyway.
                    Thread.currentThread().interrupt();
                }
                byte[] body = "{\"ret\":0,\"data\":{\"id\":\"late\",\"rejected\":true}}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }

        P2pConfig config() {
            return new P2pConfig.Builder().announce("http://127.0.0.1:" + server.getAddress().getPort()).build();
        }

        void stop() {
            // Releases a handler that is still waiting, so it does not stay blocked while the
            // server stops.
            answer.countDown();
            server.stop(0);
        }
    }

    /**
     * Counts and records callbacks; the fields are atomic or volatile because callbacks run on
     * download threads while the test thread reads them.
     */
    private static class Recorder implements FileDownloadListener {
        final CountDownLatch completed = new CountDownLatch(1);
        final CountDownLatch paused = new CountDownLatch(1);
        final AtomicInteger completedCalls = new AtomicInteger();
        final AtomicInteger progressCalls = new AtomicInteger();
        volatile long lastDownloaded;
        volatile long lastTotal;

        @Override
        public void onProgress(long downloaded, long total) {
            progressCalls.incrementAndGet();
            lastDownloaded = downloaded;
            lastTotal = total;
        }

        @Override
        public void onCompleted(File file) {
            completedCalls.incrementAndGet();
            completed.countDown();
        }

        @Override
        public void onError(Exception e) {
            // Errors are only printed, so a failed download shows up as a latch timeout.
            e.printStackTrace();
        }
    }
}
