// A plain stand-in for the SDK maker's tracker and signaling servers, used by the example and tests.
package com.galvilor.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tracker over HTTP and signaling over WebSocket, both on 127.0.0.1. It answers from the joins it
 * has seen: no tokens, no accounts, and no "v" signature value (clients that check it stay failing).
 * <ul>
 * <li>POST /channel {"channel":..}: a new peer id in that channel, with the other peers (newest first);
 * "v" is only the protocol "version" the join sent, for clients that read it as the tracker's version.</li>
 * <li>POST /channel/{channel}/node/{peer}/peers: the other peers of that channel.</li>
 * <li>POST /channel/{channel}/node/{peer}/stats: prints the posted body.</li>
 * <li>ws://host:port/?id={peer}: "signal"/"rejected" messages are relayed to "to_peer_id" with
 * "from_peer_id" set; an absent target answers {"action":"signal","from_peer_id":target}.
 * A peer leaves its channel when its socket closes.</li>
 * </ul>
 */
public class TrackerServer {

    private static final int MAX_PEERS = 20;
    private static final Pattern NODE_PATH = Pattern.compile("^/channel/([^/]+)/node/([^/]+)/(peers|stats)$");
    private static final Pattern ID_PARAM = Pattern.compile("[?&]id=([^&]+)");

    private final Object lock = new Object();
    private final Map<String, List<String>> members = new HashMap<>(); // channel -> peer ids, join order
    private final Map<String, String> channelOf = new HashMap<>();     // peer id -> channel
    private final Map<String, WebSocket> sockets = new HashMap<>();    // peer id -> signaling socket

    private final HttpServer http;
    private final Signaler signaler;

    public TrackerServer(int httpPort, int wsPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::handleHttp);
        signaler = new Signaler(new InetSocketAddress(loopback, wsPort));
        signaler.setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        TrackerServer server = new TrackerServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        server.start();
        System.out.println("tracker http://127.0.0.1:" + server.getHttpPort());
        System.out.println("signaler ws://127.0.0.1:" + server.getWsPort());
    }

    /** Starts both servers and returns once both are listening. */
    public void start() throws IOException {
        http.start();
        signaler.start();
        try {
            if (!signaler.started.await(10, TimeUnit.SECONDS) || signaler.failure != null) {
                http.stop(0);
                throw new IOException("signaler did not start", signaler.failure);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        try {
            signaler.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getWsPort() {
        return signaler.getPort();
    }

    private void handleHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher node = NODE_PATH.matcher(path);
        if (!path.equals("/channel") && !node.matches()) {
            reply(exchange, 404, null);
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, null);
            return;
        }
        JSONObject req = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject data = new JSONObject();
        int ret = 0;
        synchronized (lock) {
            String channel = req == null ? null : req.getString("channel");
            if (path.equals("/channel") && (channel == null || channel.isEmpty())) {
                ret = -1;
                data.put("msg", "channel is missing");
            } else if (path.equals("/channel")) {
                String peerId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                data.put("id", peerId);
                data.put("report_interval", 10);
                data.put("min_conns", 3);
                if (req.getString("version") != null) {
                    data.put("v", req.getString("version"));
                }
                data.put("peers", peersOf(channel, peerId));
                channelOf.put(peerId, channel);
                members.computeIfAbsent(channel, c -> new ArrayList<>()).add(peerId);
            } else if (node.group(3).equals("peers")) {
                data.put("peers", peersOf(node.group(1), node.group(2)));
            } else {
                System.out.println("stats from " + node.group(2) + ": " + req);
            }
        }
        reply(exchange, 200, new JSONObject().fluentPut("ret", ret).fluentPut("data", data));
    }

    /** The other peers of a channel, newest first, at most MAX_PEERS. Call holding lock. */
    private JSONArray peersOf(String channel, String exceptId) {
        JSONArray peers = new JSONArray();
        List<String> ids = members.getOrDefault(channel, new ArrayList<>());
        for (int i = ids.size() - 1; i >= 0 && peers.size() < MAX_PEERS; i--) {
            if (!ids.get(i).equals(exceptId)) {
                peers.add(new JSONObject().fluentPut("id", ids.get(i)).fluentPut("plat", "android"));
            }
        }
        return peers;
    }

    /** The JSON object in text, or null if it is empty or not one. */
    private static JSONObject parse(String text) {
        try {
            return JSONObject.parseObject(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void reply(HttpExchange exchange, int code, JSONObject json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Signaling: relays messages between the sockets connected by peer id. */
    private class Signaler extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Signaler(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            Matcher m = ID_PARAM.matcher(handshake.getResourceDescriptor());
            if (!m.find()) {
                conn.close(1008, "missing id");
                return;
            }
            String id = m.group(1);
            conn.setAttachment(id);
            WebSocket old;
            synchronized (lock) {
                old = sockets.put(id, conn);
                String channel = channelOf.get(id);
                List<String> ids = channel == null ? null : members.computeIfAbsent(channel, c -> new ArrayList<>());
                if (ids != null && !ids.contains(id)) ids.add(id); // back after a reconnect
            }
            if (old != null) old.close(1000, "replaced");
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            String id = conn.getAttachment();
            synchronized (lock) {
                if (id != null && sockets.remove(id, conn)) {
                    List<String> ids = members.get(channelOf.get(id));
                    if (ids != null) ids.remove(id);
                }
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            String from = conn.getAttachment();
            JSONObject msg = parse(message);
            String action = msg == null ? null : msg.getString("action");
            String to = msg == null ? null : msg.getString("to_peer_id");
            if (from == null || to == null || !("signal".equals(action) || "rejected".equals(action))) return;
            WebSocket target;
            synchronized (lock) {
                target = sockets.get(to);
            }
            JSONObject out = new JSONObject().fluentPut("action", action).fluentPut("from_peer_id", from);
            if (msg.get("data") != null) out.put("data", msg.get("data"));
            if (target != null && target.isOpen()) {
                target.send(out.toJSONString());
            } else {
                conn.send(new JSONObject().fluentPut("action", "signal").fluentPut("from_peer_id", to).toJSONString());
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                failure = ex; // the server itself failed, e.g. the port is taken
                started.countDown();
            }
        }
    }
}
