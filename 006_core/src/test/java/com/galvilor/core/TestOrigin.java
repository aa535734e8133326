/*
 * Serves fixed media bytes over local HTTP for tests, on a port the system picks because the
 * address binds port 0. Each request is counted before its body is looked up, so a miss still
 * counts. An unknown path gets a 404 with no body. A Range header on a known path yields a 206
 * slice. media registers a body and returns it so a test can compare what a loader delivered, url
 * gives the address to fetch, and hits reads the counters.
 */
package com.galvilor.core;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An origin on 127.0.0.1 serving random media bytes by path, with byte ranges. It counts the
 * requests per path, and the ranged ones also under "path range".
 */
public class TestOrigin {

    public final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    public TestOrigin() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            count(path);
            byte[] body = bodies.getOrDefault(path, new byte[0]);
            int code = body.length > 0 ? 200 : 404;
            if (range != null && code == 200) {
                count(path + " " + range);
                // The -1 limit keeps an empty end, so "bytes=100-" on a 1000-byte body gives from
                // 100 and to 999, Content-Range "bytes 100-999/1000" and 900 bytes.
                String[] ends = range.substring("bytes=".length()).split("-", -1);
                int from = Integer.parseInt(ends[0]);
                int to = ends[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(ends[1]), body.length - 1);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                body = Arrays.copyOfRange(body, from, to + 1);
                code = 206;
            }
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            // A length of -1 tells HttpServer that no body follows, as for the 404.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Serves size random bytes at path and returns them. */
    public byte[] media(String path, int size) {
        byte[] data = new byte[size];
        // Seeding with the path's hash makes the bytes the same for the same path on every call.
        new Random(path.hashCode()).nextBytes(data);
        bodies.put(path, data);
        return data;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public int hits(String key) {
        AtomicInteger n = hits.get(key);
        return n == null ? 0 : n.get();
    }

    private void count(String key) {
        hits.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
    }
}
