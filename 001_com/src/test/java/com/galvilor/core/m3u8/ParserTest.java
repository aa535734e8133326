package com.galvilor.core.m3u8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvilor.core.TestOrigin;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.tracking.TrackerClient;
import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    private static final String TYPE = "application/vnd.apple.mpegurl";
    private TestOrigin origin;

    @Before
    public void setUp() throws Exception {
        origin = new TestOrigin();
    }

    @After
    public void tearDown() {
        origin.server.stop(0);
    }

    @Test
    public void followsMasterToMediaPlaylist() throws Exception {
        origin.text("/v/master.m3u8", TYPE, "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.4d401e,mp4a.40.2\"\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000\nhigh/index.m3u8\n");
        origin.text("/v/low/index.m3u8", TYPE, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:4.0,\nseg0.ts\n\n#EXTINF:4.0,\nseg1.ts\n#EXTINF:4.0,\nseg2.ts\n"
                + "#EXTINF:3.5,\nseg3.ts\n#EXTINF:2.5,\nseg4.ts\n#EXT-X-ENDLIST\n");
        Parser parser = new Parser(origin.url("/v/master.m3u8"));

        String text = parser.getMediaPlaylist(0);

        assertEquals(origin.url("/v/low/index.m3u8"), parser.getOriginalURL().toString());
        assertFalse(TrackerClient.isLive());
        // The first three segments are fetched directly, the rest through the segment map.
        assertTrue(text, text.startsWith("#EXTM3U\n"));
        assertTrue(text, text.contains("\n" + origin.url("/v/low/seg2.ts") + "\n#EXTINF:3.5,\nseg3.ts\n"));
        Segment seg4 = awaitSegment(parser, "seg4.ts");
        Segment seg3 = parser.getSegMap().get("seg3.ts");
        assertEquals(3, seg3.getSN());
        assertEquals(3.5f, seg3.getDuration(), 0);
        assertEquals(4, seg4.getSN());
        assertEquals(2.5f, seg4.getDuration(), 0);
        assertEquals(origin.url("/v/low/seg4.ts"), seg4.getUrlString());
    }

    @Test
    public void rewritesLiveSegmentsToProxyPaths() throws Exception {
        Parser.isFirstRequestOfSameM3u8 = false;
        String live = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:7\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\n"
                + "#EXTINF:4.0,\nhttp://cdn/a/s7.ts\n#EXTINF:4.0,\nhttp://cdn/a/s8.ts\n";

        String text = new PlaylistParser(live.getBytes(StandardCharsets.UTF_8), Format.EXT_M3U, Encoding.UTF_8,
                ParsingMode.DEFAULT, new URL("http://cdn/a/live.m3u8")).parse().content;

        assertTrue(text, text.endsWith("#EXTINF:4.0,\n0-7.ts?duration=4.0&url=http%3A%2F%2Fcdn%2Fa%2Fs7.ts\n"
                + "#EXTINF:4.0,\n0-8.ts?duration=4.0&url=http%3A%2F%2Fcdn%2Fa%2Fs8.ts\n"));
        assertEquals("k.key", Parser.keyUri);
        assertTrue(TrackerClient.isLive());
    }

    @Test
    public void rejectsMalformedPlaylist() throws Exception {
        // a segment URI before any tag that tells the playlist type
        try {
            new PlaylistParser("#EXTM3U\nseg0.ts\n".getBytes(StandardCharsets.UTF_8), Format.EXT_M3U, Encoding.UTF_8,
                    ParsingMode.DEFAULT, new URL("http://h/")).parse();
            fail();
        } catch (Exception e) {
            assertEquals(ParseExceptionType.UNKNOWN_PLAYLIST_TYPE, ((ParseException) e).type);
        }
        // every try fails on the bad EXTINF, then Parser gives up
        origin.text("/bad.m3u8", TYPE, "#EXTM3U\n#EXTINF:abc,\nseg0.ts\n");
        try {
            new Parser(origin.url("/bad.m3u8")).getMediaPlaylist(1);
            fail();
        } catch (Exception e) {
            assertEquals("No media list", e.getMessage());
        }
        assertEquals(2, origin.hits("/bad.m3u8"));
    }

    private static Segment awaitSegment(Parser parser, String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (parser.getSegMap().get(name) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return parser.getSegMap().get(name);
    }
}
