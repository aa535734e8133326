package com.galvilor.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvilor.core.download.DownloadInfo;
import com.galvilor.core.download.FileDownloadListener;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.sdk.P2pEngine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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
 * stand-in, asks it for the proxy URLs of the origin's HLS, DASH and MP4 streams and reads them
 * through the proxies at a player's pace, then downloads a file through it, printing what came
 * over HTTP and over P2P. It stays a while afterwards, so that a later peer can get the segments from it.
 * Usage: HostApp ORIGIN_URL TRACKER_URL SIGNALER_URL STAY_SECONDS
 */
@RunWith(RobolectricTestRunner.class)
public class HostApp {

    /** The player reads progressive video in ranges of this many bytes. */
    private static final int CHUNK = 512 * 1024;

    public static void main(String[] args) {
        System.setProperty("origin", args[0]);
        System.setProperty("tracker", args[1]);
        System.setProperty("signaler", args[2]);
        System.setProperty("stay", args[3]);
        Result result = JUnitCore.runClasses(HostApp.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        P2pConfig config = new P2pConfig.Builder()
                .announce(System.getProperty("tracker"))
                .wsSignalerAddr(System.getProperty("signaler"))
                .build();
        P2pEngine engine = P2pEngine.init(RuntimeEnvironment.getApplication(), "free", config);
        final long[] kb = new long[2]; // HTTP, P2P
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
        URL master = new URL(engine.parseStreamUrl(origin + "/live/master.m3u8"));
        System.out.println("player opens " + master);
        for (String variant : uris(master)) {
            URL media = new URL(master, variant);
            for (String segment : uris(media)) {
                play(new URL(media, segment), kb);
            }
        }
        URL manifest = new URL(engine.parseStreamUrl(origin + "/dash/manifest.mpd"));
        System.out.println("player opens " + manifest);
        Matcher segments = Pattern.compile("media=\"([^\"]+)\"").matcher(new String(get(manifest), StandardCharsets.UTF_8));
        while (segments.find()) {
            play(new URL(manifest, segments.group(1)), kb);
        }
        URL video = new URL(engine.parseStreamUrl(origin + "/video.mp4"));
        System.out.println("player opens " + video);
        // the player buffers a moment before it starts; meanwhile the SDK joins the video's channel
        Thread.sleep(3000);
        long length = Long.MAX_VALUE;
        for (long start = 0; start < length; start += CHUNK) {
            long p2p = kb[1];
            HttpURLConnection conn = (HttpURLConnection) video.openConnection();
            conn.setRequestProperty("Range", "bytes=" + start + "-");
            String contentRange = conn.getHeaderField("Content-Range"); // bytes START-END/LENGTH
            length = Long.parseLong(contentRange.substring(contentRange.indexOf('/') + 1));
            byte[] data = read(conn, CHUNK);
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("read video.mp4 from " + start + ": " + data.length + " bytes" + (kb[1] > p2p ? " (over P2P)" : ""));
        }
        final CountDownLatch downloaded = new CountDownLatch(1);
        engine.registerDownloadListener(new FileDownloadListener() {
            @Override
            public void onProgress(long bytes, long total) {
            }

            @Override
            public void onCompleted(File file) {
                System.out.println("downloaded " + file.getName() + ": " + file.length() + " bytes");
                downloaded.countDown();
            }

            @Override
            public void onError(Exception e) {
                System.out.println("download failed: " + e);
                downloaded.countDown();
            }
        });
        long p2pBefore = kb[1];
        DownloadInfo info = engine.downloadFile(new URL(origin + "/file.bin"), "file.bin", "", true);
        System.out.println("downloading " + info.url);
        downloaded.await(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("file.bin: " + (kb[1] - p2pBefore) + " KB of it over P2P");
        System.out.println("played: " + kb[0] + " KB over HTTP (after the tracker started), " + kb[1] + " KB over P2P, peer id " + engine.getPeerId());
        for (int i = 0; i < Integer.parseInt(System.getProperty("stay")); i++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        engine.shutdown();
    }

    /** Reads a segment at a player's pace and tells whether it came over P2P. */
    private static void play(URL segment, long[] kb) throws Exception {
        long p2p = kb[1];
        byte[] data = get(segment);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("read " + segment.getPath() + ": " + data.length + " bytes" + (kb[1] > p2p ? " (over P2P)" : ""));
    }

    /** The URI lines of a playlist read through the proxy. */
    private static String[] uris(URL playlist) throws IOException {
        String text = new String(get(playlist), StandardCharsets.UTF_8);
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
