/*
 * Tests P2pEngine's local HLS proxy end to end against a TestOrigin HTTP server. Each test
 * registers playlists and segment bytes on the origin and turns the origin URL into a proxy URL
 * with parseStreamUrl. It then reads the playlist through the proxy and resolves its URI lines the
 * way a player does. Comparing whole bodies byte for byte shows that segments pass through
 * unchanged. Every test gets a fresh origin and engine from setUp, and tearDown stops the origin's
 * server.
 */
package com.galvilor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvilor.core.TestOrigin;
import com.galvilor.core.p2p.P2pConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class M3u8ProxyTest {

    private TestOrigin origin;
    private P2pEngine engine;

    @Before
    public void setUp() throws IOException {
        origin = new TestOrigin();
        engine = P2pEngine.init(RuntimeEnvironment.getApplication(), "free", new P2pConfig.Builder().build());
    }

    @After
    public void tearDown() {
        origin.server.stop(0);
    }

    @Test
    public void vodPlaylistIsRewrittenAndEverySegmentComesThroughTheProxy() throws IOException {
        byte[] seg0 = origin.media("/vod/seg0.ts", 3000);
        byte[] seg1 = origin.media("/vod/seg1.ts", 4000);
        byte[] seg2 = origin.media("/cdn/seg2.ts", 5000);
        // The playlist uses three URI forms: a relative name, an absolute origin URL, and a
        // root-relative path in another directory; all three must come back pointing at the proxy.
        origin.text("/vod/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\n" + origin.url("/vod/seg1.ts") + "\n#EXTINF:4.0,\n/cdn/seg2.ts\n#EXT-X-ENDLIST\n");

        URL playlist = new URL(engine.parseStreamUrl(origin.url("/vod/index.m3u8")));
        assertEquals("127.0.0.1", playlist.getHost());
        List<URL> segments = uris(playlist);
        assertEquals(3, segments.size());
        for (URL segment : segments) {
            // A segment URL on the playlist's port means the player's segment request goes to the
            // local proxy, not straight to the origin.
            assertEquals(playlist.getPort(), segment.getPort());
        }
        assertArrayEquals(seg0, get(segments.get(0)));
        assertArrayEquals(seg1, get(segments.get(1)));
        assertArrayEquals(seg2, get(segments.get(2)));
    }

    @Test
    public void masterPlaylistLeadsToItsMediaPlaylists() throws IOException {
        byte[] seg = origin.media("/hd/a.ts", 2000);
        // The master playlist names its variant by a relative path, so the proxy has to resolve it
        // against /master.m3u8 to reach /hd/index.m3u8.
        origin.text("/master.m3u8", "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nhd/index.m3u8\n");
        origin.text("/hd/index.m3u8", "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\na.ts\n#EXT-X-ENDLIST\n");

        URL master = new URL(engine.parseStreamUrl(origin.url("/master.m3u8")));
        List<URL> variants = uris(master);
        assertEquals(1, variants.size());
        // The variant is itself read through the proxy, and its segment URIs are resolved against
        // the variant's proxy URL, as a player would do in two steps.
        List<URL> segments = uris(variants.get(0));
        assertArrayEquals(seg, get(segments.get(0)));
    }

    @Test
    public void livePlaylistGetsAStartOffset() throws IOException {
        origin.media("/live/5.ts", 1000);
        // Without #EXT-X-ENDLIST the playlist is live, and the proxy is expected to add a start
        // offset so playback does not begin at the oldest segment.
        origin.text("/live/index.m3u8", "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:5\n#EXTINF:4.0,\n5.ts\n");

        URL playlist = new URL(engine.parseStreamUrl(origin.url("/live/index.m3u8")));
        String text = new String(get(playlist), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("#EXT-X-START:TIME-OFFSET="));
    }

    @Test
    public void originFailureRedirectsThePlayerToTheOrigin() throws IOException {
        // missing.ts is never registered on the origin, so the proxy cannot fetch it.
        origin.text("/bad/index.m3u8", "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nmissing.ts\n#EXT-X-ENDLIST\n");

        URL playlist = new URL(engine.parseStreamUrl(origin.url("/bad/index.m3u8")));
        HttpURLConnection conn = (HttpURLConnection) uris(playlist).get(0).openConnection();
        // Redirects are turned off so the 302 itself is seen, instead of HttpURLConnection
        // following it to the origin.
        conn.setInstanceFollowRedirects(false);
        assertEquals(302, conn.getResponseCode());
        // The Location is the origin URL of the segment, resolved against the playlist's directory
        // /bad/.
        assertEquals(origin.url("/bad/missing.ts"), conn.getHeaderField("Location"));
    }

    @Test
    public void thePlayerGetsTheOriginsStatus() throws IOException {
        origin.media("/st/0.ts", 3000);
        origin.text("/st/index.m3u8", "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\n0.ts\n#EXT-X-ENDLIST\n");

        URL playlist = new URL(engine.parseStreamUrl(origin.url("/st/index.m3u8")));
        // this origin ignores a Range and sends the whole segment
        HttpURLConnection ranged = (HttpURLConnection) uris(playlist).get(0).openConnection();
        ranged.setRequestProperty("Range", "bytes=0-99");
        // A plain 200 rather than 206 shows that the proxy passes on the origin's status.
        assertEquals(200, ranged.getResponseCode());
        // missing.vtt resolves next to the playlist on the proxy; the origin has nothing there,
        // and the player must see the origin's 404.
        assertEquals(404, ((HttpURLConnection) new URL(playlist, "missing.vtt").openConnection()).getResponseCode());
    }

    /** The URI lines of a playlist read through the proxy, resolved as a player does. */
    private static List<URL> uris(URL playlist) throws IOException {
        List<URL> result = new ArrayList<>();
        // Tag lines and blank lines are skipped; trim drops surrounding whitespace such as a
        // trailing carriage return before the line is resolved.
        for (String line : new String(get(playlist), StandardCharsets.UTF_8).split("\n")) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                result.add(new URL(playlist, line.trim()));
            }
        }
        return result;
    }

    /**
     * Reads the whole body; for a status of 400 or above, getInputStream throws, so a failed fetch
     * fails the calling test.
     */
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
