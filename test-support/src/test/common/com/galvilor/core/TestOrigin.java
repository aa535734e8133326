/*
 * Runs a loopback HTTP server for tests that answers each registered path with a fixed body and
 * Content-Type, a 404 HTML page for anything else, and byte ranges plus HEAD for paths registered
 * through mp4. The registration methods fill concurrent maps that the request handler reads on the
 * server's threads. Every request bumps a per-path counter that tests read back through hits.
 */
package com.galvilor.core;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** An origin on 127.0.0.1 serving fixed bodies by path, counting requests per path. */
public class TestOrigin {

    public final HttpServer server;
    public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Set<String> ranged = ConcurrentHashMap.newKeySet();

    public TestOrigin() throws IOException {
        // Port 0 takes a free ephemeral port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the lookup, so requests for unregistered paths show up in hits too.
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = bodies.get(path);
            if (body == null) {
                body = "<html>not found</html>".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(404, body.length);
            } else if (ranged.contains(path)) {
                body = sendRange(exchange, path, body);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                exchange.sendResponseHeaders(200, body.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void text(String path, String type, String body) {
        // The type is stored before the body, so a request that finds the body also finds its
        // type.
        types.put(path, type);
        bodies.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves random bytes at path and returns them. */
    public byte[] media(String path, int size) {
        byte[] data = new byte[size];
        // Seeding with the path's hash gives the same bytes each time a path is registered, so a
        // test can regenerate or compare them.
        new Random(path.hashCode()).nextBytes(data);
        types.put(path, "video/mp2t");
        bodies.put(path, data);
        return data;
    }

    /**
     * Serves random bytes at path as video/mp4 with byte ranges ("bytes=a-" or "bytes=a-b") and
     * HEAD, and returns them. Ranged requests are also counted under "path range".
     */
    public byte[] mp4(String path, int size) {
        byte[] data = media(path, size);
        types.put(path, "video/mp4");
        ranged.add(path);
        return data;
    }

    private byte[] sendRange(HttpExchange exchange, String path, byte[] body) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("Content-Type", types.get(path));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int code = 200;
        if (range != null) {
            hits.computeIfAbsent(path + " " + range, p -> new AtomicInteger()).incrementAndGet();
            // The -1 limit keeps the trailing empty string, so "bytes=100-" splits into "100" and
            // "" instead of one element. With a 1000-byte body, "bytes=900-2000" gives from 900
            // and to clamped to 999, which makes a 100-byte 206 reply with Content-Range "bytes
            // 900-999/1000".
            String[] ends = range.substring("bytes=".length()).split("-", -1);
            int from = Integer.parseInt(ends[0]);
            int to = ends[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(ends[1]), body.length - 1);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            body = Arrays.copyOfRange(body, from, to + 1);
            code = 206;
        }
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            // A length of -1 tells HttpServer to send no body, so Content-Length is set by hand,
            // and the empty array returned keeps the handler from writing any bytes.
            exchange.sendResponseHeaders(code, -1);
            return new byte[0];
        }
        exchange.sendResponseHeaders(code, body.length);
        return body;
    }

    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }
}
