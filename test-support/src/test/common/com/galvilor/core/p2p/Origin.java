/*
 * Runs a loopback HTTP server that answers registered paths with their bytes as video/mp2t and
 * every other path with a bodyless 404. It counts each request per path for tests to read through
 * hits.
 */
package com.galvilor.core.p2p;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** An origin on 127.0.0.1 serving random segment bytes by path, counting requests per path. */
public class Origin {

    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    public Origin() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = bodies.get(path);
            exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
            // A length of -1 sends no body, which is why the write below happens only when a body
            // exists; unknown paths still count as a hit.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /** Serves size random bytes at path and returns them. */
    public byte[] segment(String path, int size) {
        byte[] data = new byte[size];
        // Seeded by the path's hash, so the same path always yields the same bytes.
        new Random(path.hashCode()).nextBytes(data);
        bodies.put(path, data);
        return data;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    public void stop() {
        // A delay of 0 closes the server at once without waiting for exchanges in progress.
        server.stop(0);
    }
}
