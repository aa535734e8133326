package com.galvilor.example;

import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.sdk.P2pEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host app under Robolectric: inits P2pEngine, asks it for the proxy URL of the
 * stream and reads the playlists and every segment through it as a player would.
 * Usage: HostApp STREAM_URL
 */
@RunWith(RobolectricTestRunner.class)
public class HostApp {

    public static void main(String[] args) {
        System.setProperty("stream", args[0]);
        Result result = JUnitCore.runClasses(HostApp.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws IOException {
        P2pConfig config = new P2pConfig.Builder().build();
        P2pEngine engine = P2pEngine.init(RuntimeEnvironment.getApplication(), "free", config);
        URL master = new URL(engine.parseStreamUrl(System.getProperty("stream")));
        System.out.println("player opens " + master);
        for (String variant : uris(master)) {
            URL media = new URL(master, variant);
            for (String segment : uris(media)) {
                byte[] data = get(new URL(media, segment));
                System.out.println("read " + segment + ": " + data.length + " bytes");
            }
        }
        engine.shutdown();
    }

    /** The URI lines of a playlist read through the proxy. */
    private static String[] uris(URL playlist) throws IOException {
        String text = new String(get(playlist), StandardCharsets.UTF_8);
        System.out.println("read " + playlist.getPath() + ":\n" + text.trim());
        return text.lines().filter(l -> !l.isEmpty() && !l.startsWith("#")).toArray(String[]::new);
    }

    private static byte[] get(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }
}
