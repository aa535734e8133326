/*
 * Answers one parsed GET request on a socket for a source. It first writes HTTP headers built from
 * the source's mime and length. It then opens the source at the requested offset and streams its
 * bytes in bufferSize chunks until the source returns -1 or shutdown sets stopped. Any error is
 * rethrown unchecked.
 */
package com.galvilor.core.mp4;

import android.text.TextUtils;

import com.orhanobut.logger.Logger;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Locale;

public class HttpSourceReader {

    private final Object lock = new Object();
    private final Mp4UrlSource source;
    private final int bufferSize;
    private volatile boolean stopped;

    public HttpSourceReader(Mp4UrlSource source, int bufferSize) {
        this.source = source;
        this.bufferSize = bufferSize;
    }

    public void processRequest(GetRequest request, Socket socket) {
        try {
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String mime = source.getMime();
            boolean mimeKnown = !TextUtils.isEmpty(mime);
            long length = source.length();
            boolean lengthKnown = length >= 0;
                // For a range request this is the bytes from rangeOffset to the end: length 1000
                // and rangeOffset 200 give Content-Length 800 and Content-Range bytes
                // 200-999/1000.
                long contentLength = request.partial ? length - request.rangeOffset : length;

            // With a negative length, both Content-Length and Content-Range are left out.
            boolean addRange = lengthKnown && request.partial;
            String headers = "" +
                    "HTTP/1.1 " + (request.partial ? "206 PARTIAL CONTENT" : "200 OK") + "\n" +
                    "Accept-Ranges: bytes\n" +
                    (lengthKnown ? format("Content-Length: %d\n", contentLength) : "") +
                    (addRange ? format("Content-Range: bytes %d-%d/%d\n", request.rangeOffset, length - 1, length) : "") +
                    (mimeKnown ? format("Content-Type: %s\n", mime) : "") +
                    "\n";
            out.write(headers.getBytes("UTF-8"));

            long offset = request.rangeOffset;
            byte[] buffer = new byte[bufferSize];
            // The source must be opened before reading; for the hybrid MP4 source this also wakes
            // a read that is waiting on its throttle.
            source.open(offset);
            int readBytes = 0;
            // stopped is checked only after a read returns, so a chunk read while shutdown happens
            // is dropped rather than written.
            while ((readBytes = source.readFromOffset(buffer, offset)) != -1 && !stopped) {
                out.write(buffer, 0, readBytes);
                offset += readBytes;
            }
            out.flush();
        } catch (Throwable e) {
            // sneakyThrow throws by itself; the throw keyword here only satisfies the compiler.
            throw sneakyThrow(e);
        }
    }

    public void shutdown() {
        synchronized (lock) {
            Logger.d("Shutdown proxy for " + source);
            // stopped is volatile, so the streaming thread sees the change at its next loop check.
            stopped = true;
        }
    }

    private String format(String pattern, Object... args) {
        // Locale.US keeps the numbers in the headers in ASCII digits whatever the device locale.
        return String.format(Locale.US, pattern, args);
    }

    // Rethrows any exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
