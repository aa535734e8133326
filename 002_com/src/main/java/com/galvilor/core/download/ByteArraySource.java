/*
 * Serves a fixed byte array as a Source. open builds a fresh stream and skips to the offset, and
 * read pulls from that stream, so open must be called first.
 */
package com.galvilor.core.download;

import java.io.ByteArrayInputStream;

public class ByteArraySource implements Source {

    private final byte[] data;
    private ByteArrayInputStream stream;

    public ByteArraySource(byte[] data) {
        this.data = data;
    }

    @Override
    public int read(byte[] buffer) {
        return stream.read(buffer, 0, buffer.length);
    }

    @Override
    public long length() {
        return data.length;
    }

    @Override
    public void open(long offset) {
        stream = new ByteArrayInputStream(data);
        stream.skip(offset);
    }

    @Override
    public void close() {
        // do nothing
    }
}
