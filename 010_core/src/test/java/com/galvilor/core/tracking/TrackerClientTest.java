/*
 * Checks that a channel request from a TrackerClient built with empty first and last arguments
 * still reaches the tracker. A local HttpServer records each request path and answers every
 * request with 404.
 */
package com.galvilor.core.tracking;

import static org.junit.Assert.assertEquals;

import com.galvilor.core.p2p.P2pConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerClientTest {

    @Test
    public void channelRequestWithoutBundleIdReachesTheTracker() throws Exception {
        List<String> paths = new CopyOnWriteArrayList<>();
        HttpServer tracker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tracker.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        tracker.start();
        TrackerClient.setIsLive(true);
        P2pConfig config = new P2pConfig.Builder().announce("http://127.0.0.1:" + tracker.getAddress().getPort()).build();
        TrackerClient client = new TrackerClient("", "channel-010", config, null, "");
        try {
            client.doChannelReq();
            // Joining all recorded paths shows that exactly one request, to /channel, had arrived
            // by the time doChannelReq returned.
            assertEquals("/channel", String.join(",", paths));
        } finally {
            // stopP2p and the server shutdown run even when the assertion fails.
            client.stopP2p();
            tracker.stop(0);
        }
    }
}
