package com.galvilor.core.mp4;

import android.content.Context;

import com.galvilor.core.download.headers.HeaderInjector;
import com.galvilor.core.p2p.P2pConfig;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The local HTTP server of the MP4 proxy (the server side of AndroidVideoCache). A player asks it
 * for {@code http://127.0.0.1:port/<encoded url>}; it answers each request from the source
 * registered under that URL, from the requested offset to the end.
 */
public class Mp4ProxyServer {

    /**
     * Bound to loopback only, so other devices cannot connect.
     */
    private static final String PROXY_HOST = "127.0.0.1";

    private final ServerSocket serverSocket;
    private final int port;
    private final int bufferSize;
    /**
     * Keyed by the plain URL; processSocket decodes the request path back to the same string that
     * getProxyUrl received.
     */
    private final Map<String, Mp4UrlSource> sources = new ConcurrentHashMap<>();
    private final Set<HttpSourceReader> readers = ConcurrentHashMap.newKeySet();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    /**
     * At most eight requests are answered at once; further sockets wait in the pool's queue.
     */
    private final ExecutorService socketProcessor = Executors.newFixedThreadPool(8, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // like the other proxies' servers, these threads do not keep the process alive
            Thread thread = new Thread(r, "Mp4ProxyServer-client");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Thread waitConnectionThread;

    private Mp4ProxyServer(int port, int bufferSize) throws IOException {
        this.bufferSize = bufferSize;
        // Backlog of 8. Port 0 lets the system choose, so the real port is read back from the
        // socket.
        serverSocket = new ServerSocket(port, 8, InetAddress.getByName(PROXY_HOST));
        this.port = serverSocket.getLocalPort();
        waitConnectionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                waitForRequest();
            }
        }, "Mp4ProxyServer-" + this.port);
        waitConnectionThread.setDaemon(true);
        waitConnectionThread.start();
        Logger.i("Mp4ProxyServer listening on " + this.port);
    }

    public int getPort() {
        return port;
    }

    /**
     * Registers source under url, replacing any earlier one, and returns the URL a player asks
     * the server for.
     */
    public String getProxyUrl(String url, Mp4UrlSource source) {
        sources.put(url, source);
        try {
            return String.format(Locale.US, "http://%s:%d/%s", PROXY_HOST, port, URLEncoder.encode(url, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not reached.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stops the requests being answered: each reader stops after its current read, and its socket
     * is closed. The server keeps listening.
     */
    public void shutdownClients() {
        // Readers are flagged first; closing their sockets afterwards unblocks any reader stuck in
        // a read or write.
        for (HttpSourceReader reader : readers) {
            reader.shutdown();
        }
        for (Socket socket : clients) {
            closeQuietly(socket);
        }
    }

    /**
     * Stops answering and listening; the port is released.
     */
    public void shutdown() {
        Logger.i("Mp4ProxyServer shutdown");
        shutdownClients();
        sources.clear();
        // An interrupt alone does not wake accept(). Closing the server socket below makes accept
        // throw, which ends the loop.
        waitConnectionThread.interrupt();
        try {
            serverSocket.close();
        } catch (IOException e) {
            Logger.w("close server socket failed: " + e.getMessage());
        }
        // Interrupts running tasks and drops queued ones; their sockets were already closed by
        // shutdownClients.
        socketProcessor.shutdownNow();
    }

    private void waitForRequest() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                final Socket socket = serverSocket.accept();
                // Tracked before the task runs, so shutdownClients can close a socket still
                // waiting in the queue.
                clients.add(socket);
                socketProcessor.submit(new Runnable() {
                    @Override
                    public void run() {
                        processSocket(socket);
                    }
                });
            }
        } catch (Exception e) {
            // the server socket is closed by shutdown
            Logger.i("Mp4ProxyServer stops accepting: " + e.getMessage());
        }
    }

    private void processSocket(Socket socket) {
        HttpSourceReader reader = null;
        try {
            GetRequest request = GetRequest.read(socket.getInputStream());
            String url = URLDecoder.decode(request.uri, "utf-8");
            Mp4UrlSource source = sources.get(url);
            if (source == null) {
                Logger.w("Mp4ProxyServer has no source for " + url);
                OutputStream out = socket.getOutputStream();
                // Content-Length 0 tells the player that no body follows.
                out.write("HTTP/1.1 404 Not Found\nContent-Length: 0\n\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                return;
            }
            reader = new HttpSourceReader(source, bufferSize);
            // Registered so that shutdownClients can stop it; removed again in finally.
            readers.add(reader);
            reader.processRequest(request, socket);
        } catch (Exception e) {
            // a player closing its connection early ends up here too
            Logger.w("Mp4ProxyServer request failed: " + e);
        } finally {
            if (reader != null) {
                readers.remove(reader);
            }
            // Every accepted socket is removed and closed here, on success, on a 404 and on an
            // error.
            clients.remove(socket);
            closeQuietly(socket);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static final class Builder {

        /**
         * Stays 0 unless localPort is called, which lets the system choose.
         */
        private int port;

        /**
         * The context is not needed: the server keeps no files.
         */
        public Builder(Context context) {
        }

        /**
         * Accepted and ignored: the server keeps no cache of its own (the
         * piece scheduler caches pieces).
         */
        public Builder maxCacheSize(long maxCacheSize) {
            return this;
        }

        /**
         * The port to listen on; 0 lets the system choose.
         */
        public Builder localPort(int port) {
            this.port = port;
            return this;
        }

        /**
         * Accepted and ignored: each source carries its own headers.
         */
        public Builder headerInjector(HeaderInjector headerInjector) {
            return this;
        }

        /**
         * Starts the server. Each answer is read from its source one piece at a time.
         *
         * @throws IOException when the port cannot be bound
         */
        public Mp4ProxyServer build(P2pConfig config) throws IOException {
            // The buffer size is the MP4 piece length.
            return new Mp4ProxyServer(port, config.getPieceLengthForMp4());
        }
    }
}
