/*
 * Checks that a 404 reply from the origin reaches the player's callback as a failure through both
 * HttpLoader.loadSegment and HttpLoader.loadSegmentSync. It also checks that the default content
 * type set beforehand is left as it was. A local HttpServer answers every path with an HTML 404
 * page, and a dynamic proxy stands in for the player's request. One CompletableFuture per call
 * records which callback method ran.
 */
package com.galvilor.core.segment;

import static org.junit.Assert.assertEquals;

import com.koushikdutta.async.http.Headers;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpLoaderTest {

    /**
     * Turns the callback into a string the test can compare: "response " plus the content type, or
     * "failure". A CompletableFuture completes only once, so any later call to the callback leaves
     * the first result in place.
     */
    private static SegmentLoaderCallback into(CompletableFuture<String> result) {
        return new SegmentLoaderCallback() {
            @Override
            public void onResponse(byte[] data, String contentType) {
                result.complete("response " + contentType);
            }

            @Override
            public void onFailure(String reason) {
                result.complete("failure");
            }
        };
    }

    @Test
    public void replyNotFoundIsAFailureForThePlayersRequest() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // segment URL is built.
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            byte[] body = "<html>not found</html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // The reply has both a 404 status and a non-video content type.
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        origin.start();
        // The proxy returns an empty Headers for getHeaders and null for every other method, so
        // the request carries no headers.
        AsyncHttpServerRequest request = (AsyncHttpServerRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AsyncHttpServerRequest.class},
                (proxy, method, args) -> method.getName().equals("getHeaders") ? new Headers() : null);
        Segment segment = new Segment("0-1", "http://127.0.0.1:" + origin.getAddress().getPort() + "/1.ts", 10);
        Segment.setDefaultContentType("video/mp2t");
        try {
            CompletableFuture<String> async = new CompletableFuture<>();
            HttpLoader.loadSegment(segment, request, into(async));
            // The timeout makes the test fail after ten seconds, rather than hang, if neither
            // callback method ever runs.
            assertEquals("failure", async.get(10, TimeUnit.SECONDS));
            CompletableFuture<String> sync = new CompletableFuture<>();
            HttpLoader.loadSegmentSync(segment, request, into(sync));
            assertEquals("failure", sync.get(10, TimeUnit.SECONDS));
            // The text/html of the 404 reply must not replace the default content type set above.
            assertEquals("video/mp2t", Segment.getDefaultContentType());
        } finally {
            // Runs in finally so the origin's port is released even when an assertion fails;
            // stop(0) does not wait for open exchanges.
            origin.stop(0);
        }
    }
}
