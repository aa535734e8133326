/*
 * Serves a master playlist and a media playlist from a local HTTP server and checks that Parser
 * follows the master's first variant and rewrites the media playlist, its segment names and its
 * segment map. Response bodies are looked up by request path in the bodies map, which the test
 * fills before calling startOrigin.
 */
package com.galvilor.core.m3u8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvilor.core.segment.Segment;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    private final Map<String, String> bodies = new HashMap<>();
    private HttpServer origin;

    @After
    public void tearDown() {
        origin.stop(0);
    }

    @Test
    public void followsMasterToMediaPlaylist() throws Exception {
        bodies.put("/live/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000\n"
                + "low/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1600000\n"
                + "high/index.m3u8\n");
        bodies.put("/live/low/index.m3u8", "#EXTM3U\n"
                + "#EXT-X-TARGETDURATION:10\n"
                + "#EXT-X-MEDIA-SEQUENCE:7\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n"
                + "#EXTINF:9.5,\n"
                + "seg7.ts\n"
                + "#EXTINF:10.0,\n"
                + "seg8.ts\n");
        startOrigin();
        // The base ends in a slash, so relative URIs resolve into /live/.
        String base = "http://127.0.0.1:" + origin.getAddress().getPort() + "/live/";

        Parser parser = new Parser(base + "master.m3u8", "test");
        String playlist = parser.getMediaPlaylist();

        // The first variant, low, is the one followed; its relative URI resolves against the
        // master's directory.
        assertEquals(base + "low/index.m3u8", parser.getOriginalURL().toString());
        // The key URI resolves against the media playlist's URL, giving .../live/low/key.bin, and
        // the segments take their names from MEDIA-SEQUENCE 7.
        assertEquals("#EXTM3U\n"
                + "#EXT-X-TARGETDURATION:10\n"
                + "#EXT-X-MEDIA-SEQUENCE:7\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"" + base + "low/key.bin\"\n"
                + "#EXTINF:9.5,\n"
                + "0-7.ts\n"
                + "#EXTINF:10.0,\n"
                + "0-8.ts\n", playlist);
        assertTrue(parser.isLive());
        // seg7.ts, the first segment URI, is relative.
        assertFalse(parser.isAbsolutePath());
        Segment segment = parser.getSegMap().get("0-8.ts");
        assertEquals(2, parser.getSegMap().size());
        // The second segment gets sn 7 + 1 = 8, and the duration from its own EXTINF, 10.0.
        assertEquals(8, segment.getSN());
        assertEquals(base + "low/seg8.ts", segment.getUrlString());
        assertEquals(10f, segment.getDuration(), 0f);
    }

    private void startOrigin() throws Exception {
        // Port 0 asks for any free port, which is read back through getAddress.
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            String body = bodies.get(exchange.getRequestURI().getPath());
            byte[] data = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            // An unknown path gets 404 with an empty body; a length of 0 makes the server send a
            // chunked body, which ends when the stream closes.
            exchange.sendResponseHeaders(body == null ? 404 : 200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        origin.start();
    }
}
