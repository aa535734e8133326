package com.galvilor.core.download;

/**
 * A source of media bytes behind a URL, as the proxies read it.
 */
public interface UrlSource {

    String getUrl();

    /**
     * Asks the origin for the length, mime type and range support, which getSourceInfo gives
     * afterwards. Blocks on the network.
     */
    void fetchContentInfo();

    /**
     * Callers call fetchContentInfo first, then open, then read until it returns -1.
     */
    SourceInfo getSourceInfo();

    String getMime();

    /**
     * Prepares reading from offset.
     */
    void open(long offset);

    /**
     * Length in bytes; negative while unknown.
     */
    long length();

    /**
     * Reads the next bytes into buffer; returns their count, or -1 at the end.
     */
    int read(byte[] buffer);

    void close();
}
