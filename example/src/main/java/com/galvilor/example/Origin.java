/*
 * Serves fixed sample media over HTTP on the loopback interface, with one handler choosing the
 * response by request path. Playlists and the MPD are built as text from SEGMENTS. Every segment,
 * the progressive video and the download are pseudo-random bytes from media, seeded so that one
 * URL always gives the same bytes. The video and the download answer a Range header with a 206
 * slice, and respond sends each body, or only its length for HEAD.
 */
package com.galvilor.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * A local origin serving a small sample stream as HLS (/live/master.m3u8 over /live/index.m3u8,
 * segments /live/seg0.ts ...) and as DASH (/dash/manifest.mpd, segments /dash/seg0.m4s ...), a
 * progressive /video.mp4 and a download /file.bin that honour byte ranges; all are fixed
 * pseudo-random bytes. The download's host answers a second late, as a distant one would.
 * Usage: Origin PORT
 */
public class Origin {

    static final int SEGMENTS = 10;
    static final int SEGMENT_SIZE = 64 * 1024;
    /**
     * 4 × 512 KiB = 2,097,152 bytes, the size of both /video.mp4 and /file.bin.
     */
    static final int VIDEO_SIZE = 4 * 512 * 1024;

    public static void main(String[] args) throws IOException {
        // Port 0 picks a free port, and the printed URL reads the bound port back from the server,
        // so it is right either way.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", Origin::handle);
        // A cached pool gives each exchange its own thread, so the one-second wait of /file.bin
        // does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("origin serving http://127.0.0.1:" + server.getAddress().getPort() + "/live/master.m3u8");
    }

    static byte[] media(int seed, int size) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type;
        if (path.equals("/live/master.m3u8")) {
            type = "application/vnd.apple.mpegurl";
            body = ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nindex.m3u8\n").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/live/index.m3u8")) {
            type = "application/vnd.apple.mpegurl";
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < SEGMENTS; i++) {
                playlist.append("#EXTINF:4.0,\nseg").append(i).append(".ts\n");
            }
            body = playlist.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/dash/manifest.mpd")) {
            type = "application/dash+xml";
            StringBuilder mpd = new StringBuilder("<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" ")
                    .append("mediaPresentationDuration=\"PT").append(SEGMENTS * 4).append("S\" minBufferTime=\"PT2S\">\n")
                    .append("<Period><AdaptationSet mimeType=\"video/mp4\"><Representation id=\"v\" bandwidth=\"800000\">\n")
                    .append("<SegmentList duration=\"4\">\n");
            for (int i = 0; i < SEGMENTS; i++) {
                mpd.append("<SegmentURL media=\"seg").append(i).append(".m4s\"/>\n");
            }
            body = mpd.append("</SegmentList></Representation></AdaptationSet></Period></MPD>\n").toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.matches("/dash/seg\\d+\\.m4s")) {
            type = "video/mp4";
            // The seed is 100 plus the segment number, so DASH segment n differs from HLS segment
            // n. The capture group is needed because stripping every non-digit would keep the 4 of
            // m4s, turning seg12.m4s into 124 instead of 12.
            body = media(100 + Integer.parseInt(path.replaceAll("\\D+(\\d+)\\.m4s", "$1")), SEGMENT_SIZE);
        } else if (path.equals("/video.mp4") || path.equals("/file.bin")) {
            type = path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
            if (path.equals("/file.bin")) {
                try {
                    // The wait comes before any header is sent, so the whole response is delayed,
                    // HEAD included.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Seeding by path length gives the two paths different bytes: 10 for /video.mp4, 9 for
            // /file.bin.
            body = media(path.length(), VIDEO_SIZE);
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                // The limit -1 keeps a trailing empty part, so bytes=100- splits into "100" and
                // "", which means an open end.
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                int start = Integer.parseInt(bounds[0]);
                // An open or too-large end is clamped to the last byte, so bytes=0-1023 replies
                // bytes 0-1023/2097152 with 1024 bytes, and bytes=2000000- runs to 2097151.
                int end = bounds[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1]), body.length - 1);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                exchange.getResponseHeaders().set("Content-Type", type);
                respond(exchange, 206, java.util.Arrays.copyOfRange(body, start, end + 1));
                return;
            }
        } else if (path.matches("/live/seg\\d+\\.ts")) {
            type = "video/mp2t";
            // Removing every non-digit leaves the segment number, because nothing else in
            // /live/segN.ts is a digit, so seg7.ts seeds 7.
            body = media(Integer.parseInt(path.replaceAll("\\D", "")), SEGMENT_SIZE);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        respond(exchange, 200, body);
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (exchange.getRequestMethod().equals("HEAD")) {
            // A HEAD reply has no body, so the length is set by hand and still reports what a GET
            // would send, including the slice size for a range.
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        // Passing the exact length sends a fixed Content-Length instead of chunked encoding, and
        // closing the stream ends the exchange.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
