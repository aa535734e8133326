package com.galvilor.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * A local origin serving a small sample HLS stream: /live/master.m3u8 over /live/index.m3u8,
 * whose segments /live/seg0.ts ... are fixed pseudo-random bytes.
 * Usage: Origin PORT
 */
public class Origin {

    static final int SEGMENTS = 10;
    static final int SEGMENT_SIZE = 64 * 1024;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", Origin::handle);
        server.start();
        System.out.println("origin serving http://127.0.0.1:" + server.getAddress().getPort() + "/live/master.m3u8");
    }

    static byte[] segment(int index) {
        byte[] data = new byte[SEGMENT_SIZE];
        new Random(index).nextBytes(data);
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
        } else if (path.matches("/live/seg\\d+\\.ts")) {
            type = "video/mp2t";
            body = segment(Integer.parseInt(path.replaceAll("\\D", "")));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
