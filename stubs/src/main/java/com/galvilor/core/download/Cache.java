// Stand-in for Cache of AndroidVideoCache (com.danikula.videocache), renamed; no registry serves it.
package com.galvilor.core.download;

/**
 * Bytes of a source kept for the proxy, appended while they arrive.
 */
public interface Cache {

    long available();

    /**
     * Reads up to length bytes from offset into buffer; returns their count, or -1 past the end.
     */
    int read(byte[] buffer, long offset, int length);

    void append(byte[] data, int length);

    void close();

    /**
     * Marks the cache as holding the whole source.
     */
    void complete();

    boolean isCompleted();
}
