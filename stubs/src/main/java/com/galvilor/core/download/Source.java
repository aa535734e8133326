// Stand-in for Source of AndroidVideoCache (com.danikula.videocache), renamed; no registry serves it.
package com.galvilor.core.download;

/**
 * Bytes read in order from an offset.
 */
public interface Source {

    /**
     * Prepares reading from offset.
     */
    void open(long offset);

    long length();

    /**
     * Reads the next bytes into buffer; returns their count, or -1 at the end.
     */
    int read(byte[] buffer);

    void close();
}
