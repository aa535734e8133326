package com.galvilor.core.m3u8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvilor.core.m3u8.data.Playlist;
import com.galvilor.core.segment.Segment;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    /**
     * One audio rendition, two variants with the low one listed first, and one I-frame stream.
     */
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",DEFAULT=YES,AUTOSELECT=YES,URI=\"en.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,AVERAGE-BANDWIDTH=700000,AUDIO=\"aud\"\nlow/index.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2000000\nhigh/index.m3u8\n"
            + "#EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=90000,URI=\"low/iframe.m3u8\"\n";
    /**
     * Media sequence 10 gives seg10.ts and seg11.ts the SNs 10 and 11, and EXT-X-ENDLIST marks the
     * playlist as not live.
     */
    private static final String MEDIA = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:10\n"
            + "#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\n"
            + "#EXTINF:4.0,\nseg10.ts\n#EXTINF:3.5,\nseg11.ts\n#EXT-X-ENDLIST\n";

    private HttpServer server;
    /**
     * A plain HashMap is enough because each test fills it before any request reaches the server.
     */
    private final Map<String, String> bodies = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = bodies.get(exchange.getRequestURI().getPath());
            byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            // Unregistered paths get a 404 with an empty body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Playlist parse(String text) throws Exception {
        // The base URL is only used to resolve relative URIs; nothing is fetched from it.
        return new TextPlaylistParser(text.getBytes(StandardCharsets.UTF_8), Format.EXT_M3U, Encoding.UTF_8,
                new URL("http://cdn/v/index.m3u8")).parse();
    }

    @Test
    public void followsMasterToFirstVariant() throws Exception {
        bodies.put("/v/master.m3u8", MASTER);
        bodies.put("/v/low/index.m3u8", MEDIA);
        // Parser is given the master's URL, and the test expects getMediaPlaylist to fetch the
        // master and then its first variant.
        Parser parser = new Parser(url("/v/master.m3u8"));

        String text = parser.getMediaPlaylist();

        assertEquals(MEDIA, text);
        assertEquals(MEDIA, parser.getM3u8String());
        // The variant's relative URI low/index.m3u8 resolves against the master's URL under /v/.
        assertEquals(url("/v/low/index.m3u8"), parser.getOriginalURL().toString());
        assertFalse(parser.isLive());
        Segment seg = parser.getSegMap().get("seg11.ts");
        assertEquals(11, seg.getSN());
        assertEquals(3.5f, seg.getDuration(), 0);
        // seg11.ts resolves against the variant's URL, giving /v/low/seg11.ts.
        assertEquals(url("/v/low/seg11.ts"), seg.getUrlString());
        assertEquals(2, parser.getSegMap().size());
    }

    @Test
    public void liveWithoutEndList() throws Exception {
        // There is no EXT-X-ENDLIST, so the playlist is live; a/s3.ts is keyed as s3.ts with SN 3
        // from the media sequence.
        bodies.put("/live.m3u8", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:3\n#EXTINF:2.0,\na/s3.ts\n");
        Parser parser = new Parser(url("/live.m3u8"));

        parser.getMediaPlaylist();

        assertTrue(parser.isLive());
        assertEquals(3, parser.getSegMap().get("s3.ts").getSN());
    }

    @Test
    public void validPlaylistsPass() throws Exception {
        PlaylistValidation master = PlaylistValidation.validate(parse(MASTER));
        PlaylistValidation media = PlaylistValidation.validate(parse(MEDIA));

        assertTrue(master.toString(), master.isValid());
        assertTrue(media.toString(), media.isValid());
        // Two EXTINF and URI pairs give two tracks.
        assertEquals(2, parse(MEDIA).getMediaPlaylist().getTracks().size());
    }

    @Test
    public void reportsErrorsOfInvalidPlaylists() throws Exception {
        // Each line breaks rules on purpose: version 0 is too low, and the stream info has no
        // BANDWIDTH. The I-frame stream has no URI. The closed captions have a URI and no
        // INSTREAM-ID, and DEFAULT=YES comes without AUTOSELECT.
        String master = "#EXTM3U\n#EXT-X-VERSION:0\n"
                + "#EXT-X-MEDIA:TYPE=CLOSED-CAPTIONS,GROUP-ID=\"cc\",NAME=\"cc1\",URI=\"cc.m3u8\",DEFAULT=YES\n"
                + "#EXT-X-STREAM-INF:AVERAGE-BANDWIDTH=5\nlow.m3u8\n"
                + "#EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=90000\n";
        // EXT-X-START has no TIME-OFFSET, and the key has no METHOD. The duration is negative, the
        // byte range of 100 has no offset, and EXT-X-MAP has a BYTERANGE but no URI.
        String media = "#EXTM3U\n#EXT-X-START:PRECISE=YES\n#EXT-X-KEY:URI=\"k.key\"\n"
                + "#EXTINF:-1.0,\n#EXT-X-BYTERANGE:100\n#EXT-X-MAP:BYTERANGE=\"10@0\"\ns0.ts\n";

        assertEquals(EnumSet.of(PlaylistError.COMPATIBILITY_TOO_LOW, PlaylistError.STREAM_INFO_WITH_NO_BANDWIDTH,
                        PlaylistError.I_FRAME_STREAM_WITHOUT_URI, PlaylistError.CLOSE_CAPTIONS_WITH_URI,
                        PlaylistError.CLOSE_CAPTIONS_WITHOUT_IN_STREAM_ID, PlaylistError.DEFAULT_WITHOUT_AUTO_SELECT),
                PlaylistValidation.validate(parse(master)).getErrors());
        assertEquals(EnumSet.of(PlaylistError.START_DATA_WITHOUT_TIME_OFFSET, PlaylistError.ENCRYPTION_DATA_WITHOUT_METHOD,
                        PlaylistError.TRACK_INFO_WITH_NEGATIVE_DURATION, PlaylistError.BYTERANGE_WITH_UNDEFINED_OFFSET,
                        PlaylistError.MAP_INFO_WITHOUT_URI),
                PlaylistValidation.validate(parse(media)).getErrors());
        // A null playlist yields NO_PLAYLIST and no other error.
        assertEquals(EnumSet.of(PlaylistError.NO_PLAYLIST), PlaylistValidation.validate(null).getErrors());
    }

    @Test
    public void extendedSegmentNeedsTrackInfo() throws Exception {
        try {
            // The extended header makes EXTINF required; a URI with none must fail with
            // MISSING_TRACK_INFO.
            parse("#EXTM3U\n#EXT-X-TARGETDURATION:4\ns0.ts\n");
            // AssertionError is not a ParseException, so reaching this line fails the test.
            throw new AssertionError("parsed");
        } catch (ParseException e) {
            assertEquals(ParseExceptionType.MISSING_TRACK_INFO, e.type);
        }
        // a plain M3U list needs none
        assertEquals(Arrays.asList("s0.ts", "s1.ts"), Arrays.asList(
                parse("s0.ts\ns1.ts\n").getMediaPlaylist().getTracks().get(0).getUri(),
                parse("s0.ts\ns1.ts\n").getMediaPlaylist().getTracks().get(1).getUri()));
    }
}
