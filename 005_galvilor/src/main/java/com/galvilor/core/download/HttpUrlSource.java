/*
 * Fetches a remote resource through HttpURLConnection for the download code. fetchContentInfo
 * sends HEAD and saves length, type and Accept-Ranges in the shared SourceInfoStorage. open sends
 * a GET from an offset, read pulls bytes from the buffered stream, and close disconnects. open
 * must come before read. Every IOException is rethrown as ProxyCacheException.
 */
package com.galvilor.core.download;

import com.galvilor.core.download.headers.HeaderInjector;
import com.galvilor.core.download.sourcestorage.SourceInfoStorage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Reads a URL over plain HTTP, from an offset through a byte range request.
 */
public class HttpUrlSource implements UrlSource {

    /**
     * Milliseconds, applied separately as both the connect timeout and the read timeout of every
     * connection.
     */
    private static final int TIMEOUT = 10000;

    private final SourceInfoStorage sourceInfoStorage;
    private final HeaderInjector headerInjector;
    /**
     * Volatile so that a SourceInfo replaced by fetchContentInfo on one thread is seen by getters
     * on another.
     */
    private volatile SourceInfo sourceInfo;
    private HttpURLConnection connection;
    private InputStream inputStream;

    public HttpUrlSource(String url, SourceInfoStorage sourceInfoStorage, HeaderInjector headerInjector) {
        if (sourceInfoStorage == null || headerInjector == null) {
            throw new NullPointerException();
        }
        this.sourceInfoStorage = sourceInfoStorage;
        this.headerInjector = headerInjector;
        SourceInfo info = sourceInfoStorage.get(url);
        // A URL found in storage starts with its saved length and mime. Otherwise
        // Integer.MIN_VALUE marks the length as unknown until fetchContentInfo runs, and the mime
        // is guessed from the URL.
        this.sourceInfo = info != null ? info : new SourceInfo(url, Integer.MIN_VALUE, ProxyCacheUtils.getSupposablyMime(url));
    }

    @Override
    public String getUrl() {
        return sourceInfo.url;
    }

    /**
     * Asks with a HEAD request; throws ProxyCacheException when the origin does not answer 200.
     */
    @Override
    public void fetchContentInfo() {
        HttpURLConnection conn = null;
        try {
            conn = openConnection("HEAD", 0);
            // Any code but 200 throws, including 206.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new ProxyCacheException("Fail to fetchContentInfo: " + getUrl() + " answered " + conn.getResponseCode());
            }
            // getContentLengthLong gives -1 when the header is absent, so the length can stay
            // negative after a successful HEAD.
            sourceInfo = new SourceInfo(getUrl(), conn.getContentLengthLong(), conn.getContentType(),
                    conn.getHeaderField("Accept-Ranges"));
            // Saved under the URL so a later instance for the same URL starts with this info.
            sourceInfoStorage.put(getUrl(), sourceInfo);
        } catch (IOException e) {
            throw new ProxyCacheException("Error fetching info from " + getUrl() + ": " + e);
        } finally {
            if (conn != null) {
                // In finally so the HEAD connection is released on success, on a bad status and on
                // IOException.
                conn.disconnect();
            }
        }
    }

    @Override
    public SourceInfo getSourceInfo() {
        return sourceInfo;
    }

    @Override
    public String getMime() {
        return sourceInfo.mime;
    }

    @Override
    public void open(long offset) {
        try {
            connection = openConnection("GET", offset);
            int code = connection.getResponseCode();
            // From offset 0 only 200 is accepted; from offset 1000 only 206. A server that ignores
            // Range answers 200 with the whole body from byte 0, and that body is rejected here
            // rather than read as if it began at the offset.
            if (code != (offset > 0 ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK)) {
                throw new ProxyCacheException("Error opening " + getUrl() + " at " + offset + ": answered " + code);
            }
            inputStream = new BufferedInputStream(connection.getInputStream());
        } catch (IOException e) {
            throw new ProxyCacheException("Error opening connection for " + getUrl() + " with offset " + offset + ": " + e);
        }
    }

    /**
     * Length in bytes; negative while unknown.
     */
    @Override
    public long length() {
        return sourceInfo.length;
    }

    @Override
    public int read(byte[] buffer) {
        if (inputStream == null) {
            throw new ProxyCacheException("Error reading data from " + getUrl() + ": connection is absent!");
        }
        try {
            // Returns -1 at the end of the body, which ends the caller's read loop. A read may
            // return fewer bytes than the buffer holds.
            return inputStream.read(buffer, 0, buffer.length);
        } catch (IOException e) {
            throw new ProxyCacheException("Error reading data from " + getUrl() + ": " + e);
        }
    }

    @Override
    public void close() {
        if (connection != null) {
            // Clearing both fields makes a second close do nothing and makes read throw until open
            // is called again.
            connection.disconnect();
            connection = null;
            inputStream = null;
        }
    }

    private HttpURLConnection openConnection(String method, long offset) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(getUrl()).openConnection();
        // Headers are chosen per URL; a null map means no extra headers.
        Map<String, String> headers = headerInjector.addHeaders(getUrl());
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (offset > 0) {
            // An open-ended range such as bytes=1000- asks for everything from the offset onward.
            // At offset 0 no Range header is sent, so the full body comes back with 200.
            conn.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        conn.setRequestMethod(method);
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    @Override
    public String toString() {
        return "HttpUrlSource{sourceInfo=" + sourceInfo + "}";
    }
}
