package com.galvilor.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvilor.core.download.DownloadInfo;
import com.galvilor.core.download.FileDownloadListener;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.p2p.PlayerInteractor;
import com.galvilor.sdk.P2pEngine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host app under Robolectric: inits P2pEngine with the tracker and signaling
 * stand-in and a PlayerInteractor that tells the player's buffered duration, asks it for the
 * proxy URLs of the origin's HLS, DASH and MP4 streams and plays each through its proxy at a
 * player's pace, then downloads a file through it. The player reads on a thread of its own while
 * the main thread keeps the main looper going, as an app's does. For each segment, range and
 * file piece it prints whether it came over P2P and whether it equals the origin's bytes, and for
 * each stream the KB over HTTP and over P2P. It stays a while afterwards, so that a later peer
 * can get the file from it.
 * Usage: HostApp ORIGIN_URL TRACKER_URL SIGNALER_URL STAY_SECONDS
 */
@RunWith(RobolectricTestRunner.class)
public class HostApp {

    /** The player reads progressive video in ranges of this many bytes... */
    private static final int CHUNK = 512 * 1024;
    /** ...each of which plays this long; a segment plays as long as its playlist says. */
    private static final long CHUNK_MS = 10000;
    private static final long SEGMENT_MS = 4000;
    /** The player reads ahead until it has this much buffered. */
    private static final long BUFFER_TARGET_MS = 20000;

    /** KB over HTTP and over P2P, as the statistics listener reports them on the main thread. */
    private static final long[] kb = new long[2];

    public static void main(String[] args) {
        System.setProperty("origin", args[0]);
        System.setProperty("tracker", args[1]);
        System.setProperty("signaler", args[2]);
        System.setProperty("stay", args[3]);
        Result result = JUnitCore.runClasses(HostApp.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The player's buffer: the media it has read, less what has played since it started. */
    private static final class Player implements PlayerInteractor {
        private volatile long readMs;
        private volatile long startedAt;

        @Override
        public long onBufferedDuration() {
            return startedAt == 0 ? readMs : Math.max(0, readMs - (System.currentTimeMillis() - startedAt));
        }

        void open() {
            readMs = 0;
            startedAt = 0;
        }

        void buffered(long ms) {
            readMs += ms;
            if (startedAt == 0) {
                startedAt = System.currentTimeMillis();
            }
        }
    }

    private final Player player = new Player();

    @Test
    public void play() throws Exception {
        P2pConfig config = new P2pConfig.Builder()
                .announce(System.getProperty("tracker"))
                .wsSignalerAddr(System.getProperty("signaler"))
                .playerInteractor(player)
                .build();
        P2pEngine engine = P2pEngine.init(RuntimeEnvironment.getApplication(), "free", config);
        engine.addP2pStatisticsListener(new P2pStatisticsListener() {
            @Override
            public void onPeers(List<String> peers) {
                System.out.println("peers: " + peers);
            }

            @Override
            public void onServerConnected(boolean connected) {
                System.out.println("signaling connected: " + connected);
            }

            @Override
            public void onP2pDownloaded(long bytes) {
                kb[1] += bytes;
            }

            @Override
            public void onP2pUploaded(long bytes) {
                System.out.println("uploaded to a peer: " + bytes + " KB");
            }

            @Override
            public void onHttpDownloaded(long bytes) {
                kb[0] += bytes;
            }
        });
        String origin = System.getProperty("origin");

        long[] before = kb.clone();
        URL master = new URL(engine.parseStreamUrl(origin + "/live/master.m3u8"));
        System.out.println("player opens " + master);
        player.open();
        for (String variant : uris(master)) {
            URL media = new URL(master, variant);
            for (String segment : uris(media)) {
                play(new URL(media, segment), origin, SEGMENT_MS);
            }
        }
        playOut("HLS", before);

        before = kb.clone();
        URL manifest = new URL(engine.parseStreamUrl(origin + "/dash/manifest.mpd"));
        System.out.println("player opens " + manifest);
        player.open();
        String mpd = new String(onPlayerThread(() -> get(manifest)), StandardCharsets.UTF_8);
        Matcher segments = Pattern.compile("media=\"([^\"]+)\"").matcher(mpd);
        while (segments.find()) {
            play(new URL(manifest, segments.group(1)), origin, SEGMENT_MS);
        }
        playOut("DASH", before);

        before = kb.clone();
        URL video = new URL(engine.parseStreamUrl(origin + "/video.mp4"));
        System.out.println("player opens " + video);
        player.open();
        byte[] originVideo = get(new URL(origin + "/video.mp4"));
        for (int start = 0; start < originVideo.length; start += CHUNK) {
            final int from = start;
            waitForRoom();
            long p2p = kb[1];
            byte[] data = onPlayerThread(() -> {
                HttpURLConnection conn = (HttpURLConnection) video.openConnection();
                conn.setRequestProperty("Range", "bytes=" + from + "-");
                return read(conn, CHUNK);
            });
            player.buffered(CHUNK_MS);
            boolean equal = Arrays.equals(data, Arrays.copyOfRange(originVideo, from, Math.min(from + CHUNK, originVideo.length)));
            System.out.println("read video.mp4 from " + from + ": " + data.length + " bytes" + over(p2p) + (equal ? ", equal to the origin's" : ", NOT the origin's bytes"));
        }
        playOut("MP4", before);

        before = kb.clone();
        final AtomicLong progress = new AtomicLong();
        final CountDownLatch downloaded = new CountDownLatch(1);
        engine.registerDownloadListener(new FileDownloadListener() {
            @Override
            public void onProgress(long bytes, long total) {
                progress.set(bytes);
            }

            @Override
            public void onCompleted(File file) {
                downloaded.countDown();
            }

            @Override
            public void onError(Exception e) {
                System.out.println("download failed: " + e);
                downloaded.countDown();
            }
        });
        DownloadInfo info = engine.downloadFile(new URL(origin + "/file.bin"), "file.bin", "", true);
        System.out.println("downloading " + info.url);
        long shown = 0;
        long p2p = kb[1];
        long deadline = System.currentTimeMillis() + 60000;
        boolean done;
        do {
            done = downloaded.getCount() == 0 || System.currentTimeMillis() > deadline;
            long bytes = progress.get();
            idle(5);
            if (bytes != shown) {
                System.out.println("file.bin: " + (shown = bytes) + " bytes" + over(p2p));
                p2p = kb[1];
            }
        } while (!done);
        byte[] file = Files.readAllBytes(info.file.toPath());
        System.out.println("downloaded file.bin: " + file.length + " bytes, "
                + (Arrays.equals(file, get(new URL(origin + "/file.bin"))) ? "equal to the origin's" : "NOT the origin's bytes"));
        report("file", before);
        System.out.println("played: " + kb[0] + " KB over HTTP (after the tracker started), " + kb[1] + " KB over P2P, peer id " + engine.getPeerId());
        idle(Integer.parseInt(System.getProperty("stay")) * 1000L);
        engine.shutdown();
    }

    /** Reads a segment when the player has room for it, compares it to the origin's and tells whether it came over P2P. */
    private void play(URL segment, String origin, long durationMs) throws Exception {
        waitForRoom();
        long p2p = kb[1];
        byte[] data = onPlayerThread(() -> get(segment));
        player.buffered(durationMs);
        boolean equal = Arrays.equals(data, get(new URL(origin + segment.getPath())));
        System.out.println("read " + segment.getPath() + ": " + data.length + " bytes" + over(p2p) + (equal ? ", equal to the origin's" : ", NOT the origin's bytes"));
    }

    private static String over(long p2pBefore) {
        return kb[1] > p2pBefore ? " over P2P" : " not over P2P";
    }

    private void waitForRoom() throws InterruptedException {
        while (player.onBufferedDuration() >= BUFFER_TARGET_MS) {
            idle(100);
        }
    }

    /** The player stays on the stream until what it buffered has played. */
    private void playOut(String stream, long[] before) throws InterruptedException {
        while (player.onBufferedDuration() > 0) {
            idle(100);
        }
        report(stream, before);
    }

    private static void report(String stream, long[] before) {
        System.out.println(stream + ": " + (kb[0] - before[0]) + " KB over HTTP, " + (kb[1] - before[1]) + " KB over P2P");
    }

    /** Runs a read of the player on a thread of its own while the main looper goes on. */
    private static <T> T onPlayerThread(Callable<T> read) throws Exception {
        FutureTask<T> task = new FutureTask<>(read);
        new Thread(task, "player").start();
        while (!task.isDone()) {
            idle(5);
        }
        idle(0);
        return task.get();
    }

    /** Keeps the main looper going for ms, as the app's main thread does. */
    private static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    /** The URI lines of a playlist read through the proxy. */
    private static String[] uris(URL playlist) throws Exception {
        String text = new String(onPlayerThread(() -> get(playlist)), StandardCharsets.UTF_8);
        System.out.println("read " + playlist.getPath() + ":\n" + text.trim());
        return text.lines().filter(l -> !l.isEmpty() && !l.startsWith("#")).toArray(String[]::new);
    }

    private static byte[] get(URL url) throws IOException {
        return read((HttpURLConnection) url.openConnection(), Integer.MAX_VALUE);
    }

    /** Reads at most limit bytes of the response, as a player reading ahead does. */
    private static byte[] read(HttpURLConnection conn, int limit) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            return in.readNBytes(limit);
        } finally {
            conn.disconnect();
        }
    }
}
