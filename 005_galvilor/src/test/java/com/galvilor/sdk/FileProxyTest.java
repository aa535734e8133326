package com.galvilor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galvilor.core.TestOrigin;
import com.galvilor.core.download.DownloadInfo;
import com.galvilor.core.download.FileDownloadListener;
import com.galvilor.core.download.ProxyCacheException;
import com.galvilor.core.p2p.P2pConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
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
            byte[] data = origin.mp4("/files/a.bin", 1200000);
            URL url = new URL(origin.url("/files/a.bin"));
            DownloadInfo info = engine.downloadFile(url, "a.bin", "", false);
            assertEquals(data.length, info.length);
            assertEquals("a.bin", info.file.getName());
            assertTrue(info.downloading);

            assertTrue(recorder.completed.await(10, TimeUnit.SECONDS));
            assertEquals(data.length, recorder.lastDownloaded);
            assertEquals(data.length, recorder.lastTotal);
            assertArrayEquals(data, Files.readAllBytes(info.file.toPath()));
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
            Thread.sleep(300);
            assertTrue(engine.isPaused());
            assertTrue(engine.isDownloadingUrl(url.toString()));
            assertEquals(PIECE, new File(info.file.getParentFile(), "b.bin.download").length());
            assertFalse(info.file.exists());

            // registered while the paused download exists
            engine.registerDownloadListener(recorder);
            DownloadInfo resumed = engine.downloadFile(url, "b.bin", "", true);
            assertTrue(resumed.downloading);
            assertFalse(engine.isPaused());
            assertTrue(recorder.completed.await(10, TimeUnit.SECONDS));
            Thread.sleep(200);
            assertEquals(1, recorder.completedCalls.get());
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
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(2L * 1024 * 1024 * 1024));
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        origin.start();
        try {
            URL url = new URL("http://127.0.0.1:" + origin.getAddress().getPort() + "/files/big.bin");
            ProxyCacheException e = assertThrows(ProxyCacheException.class,
                    () -> engine.downloadFile(url, "big.bin", "", false));
            assertTrue(e.getMessage(), e.getMessage().contains("disk cache limit"));
            assertFalse(engine.isDownloadingUrl(url.toString()));
        } finally {
            origin.stop(0);
        }
    }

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
            e.printStackTrace();
        }
    }
}
