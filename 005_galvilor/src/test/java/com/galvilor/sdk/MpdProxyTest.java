/*
 * Tests P2pEngine's local DASH proxy against a TestOrigin HTTP server. Each test registers an MPD
 * and its segment bytes, gets a proxy URL from parseStreamUrl, and fetches through it. The test
 * resolves segment URLs itself, relative to the proxy's manifest URL, in the order a player does.
 * Failure cases check that a manifest error sends the player back to the origin with 302 and that
 * segment statuses from the origin reach the player unchanged. setUp gives each test a fresh
 * origin and engine, and tearDown stops the server.
 */
package com.galvilor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galvilor.core.TestOrigin;
import com.galvilor.core.p2p.P2pConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MpdProxyTest {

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
    public void manifestAndEverySegmentComeThroughTheProxy() throws IOException {
        byte[] init = origin.media("/dash/video/init.mp4", 1000);
        byte[] seg1 = origin.media("/dash/video/seg1.m4s", 3000);
        byte[] seg2 = origin.media("/dash/video/seg2.m4s", 4000);
        byte[] seg3 = origin.media("/dash/audio/a1.m4s", 2000);
        // The SegmentList mixes names under the Representation's BaseURL video/ with
        // ../audio/a1.m4s, which leaves that directory for a sibling one.
        String mpd = "<?xml version=\"1.0\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT8S\">\n"
                + " <Period><AdaptationSet mimeType=\"video/mp4\"><Representation id=\"v\" bandwidth=\"800000\">\n"
                + "  <BaseURL>video/</BaseURL>\n"
                + "  <SegmentList duration=\"4\"><Initialization sourceURL=\"init.mp4\"/>\n"
                + "   <SegmentURL media=\"seg1.m4s\"/><SegmentURL media=\"seg2.m4s\"/><SegmentURL media=\"../audio/a1.m4s\"/>\n"
                + "  </SegmentList></Representation></AdaptationSet></Period>\n</MPD>\n";
        origin.text("/dash/stream.mpd", "application/dash+xml", mpd);

        URL manifest = new URL(engine.parseStreamUrl(origin.url("/dash/stream.mpd")));
        assertEquals("127.0.0.1", manifest.getHost());
        // The manifest must come back byte for byte, so the proxy does not rewrite it; relative
        // URLs work only because they are resolved against the proxy URL.
        assertEquals(mpd, new String(get(manifest), StandardCharsets.UTF_8));
        // Resolved as a player does: manifest URL, then the Representation's BaseURL.
        URL base = new URL(manifest, "video/");
        assertArrayEquals(init, get(new URL(base, "init.mp4")));
        assertArrayEquals(seg1, get(new URL(base, "seg1.m4s")));
        assertArrayEquals(seg2, get(new URL(base, "seg2.m4s")));
        // From /dash/video/, ../audio/a1.m4s resolves to /dash/audio/a1.m4s on the proxy, which
        // must still map to the origin's file.
        assertArrayEquals(seg3, get(new URL(base, "../audio/a1.m4s")));
    }

    @Test
    public void manifestFailureRedirectsThePlayerToTheOrigin() throws IOException {
        // The origin answers with an HTML error page, which is not an MPD.
        URL manifest = new URL(engine.parseStreamUrl(origin.url("/gone/stream.mpd")));
        HttpURLConnection conn = (HttpURLConnection) manifest.openConnection();
        // Redirects are turned off so the 302 itself is seen, instead of being followed.
        conn.setInstanceFollowRedirects(false);
        assertEquals(302, conn.getResponseCode());
        // The Location is the very URL the player asked the engine for, so the player can load the
        // manifest from the origin itself.
        assertEquals(origin.url("/gone/stream.mpd"), conn.getHeaderField("Location"));
    }

    @Test
    public void thePlayerGetsTheOriginsStatus() throws IOException {
        origin.media("/st/seg1.m4s", 3000);
        origin.text("/st/stream.mpd", "application/dash+xml", "<?xml version=\"1.0\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT4S\">\n"
                + " <Period><AdaptationSet mimeType=\"video/mp4\"><Representation id=\"v\" bandwidth=\"800000\">\n"
                + "  <SegmentList duration=\"4\"><SegmentURL media=\"seg1.m4s\"/></SegmentList>\n"
                + " </Representation></AdaptationSet></Period>\n</MPD>\n");

        // The manifest is read through the proxy before any segment, as a player would do.
        URL manifest = new URL(engine.parseStreamUrl(origin.url("/st/stream.mpd")));
        get(manifest);
        // this origin ignores a Range and sends the whole segment
        HttpURLConnection ranged = (HttpURLConnection) new URL(manifest, "seg1.m4s").openConnection();
        ranged.setRequestProperty("Range", "bytes=0-99");
        // A plain 200 rather than 206 shows that the proxy passes on the origin's status.
        assertEquals(200, ranged.getResponseCode());
        // seg2.m4s is not in the manifest and not on the origin, so the origin's 404 must reach
        // the player.
        assertEquals(404, ((HttpURLConnection) new URL(manifest, "seg2.m4s").openConnection()).getResponseCode());
    }

    /**
     * Reads the whole body; for a status of 400 or above, getInputStream throws, so the test
     * fails.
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
