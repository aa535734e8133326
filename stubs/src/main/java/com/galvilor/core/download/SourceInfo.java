// Stand-in for SourceInfo of AndroidVideoCache (com.danikula.videocache), renamed and extended; no registry serves it.
package com.galvilor.core.download;

/**
 * What is known of a source: its URL, length in bytes and mime type, and whether its server
 * serves byte ranges.
 */
public class SourceInfo {

    public final String url;
    public final long length;
    public final String mime;
    /**
     * True when the server's Accept-Ranges header names "bytes". Unknown, so false, for info
     * made without that header.
     */
    public final boolean isRangeAccepted;

    public SourceInfo(String url, long length, String mime) {
        this(url, length, mime, null);
    }

    /**
     * @param acceptRanges the value of the server's Accept-Ranges header, or null
     */
    public SourceInfo(String url, long length, String mime, String acceptRanges) {
        this.url = url;
        this.length = length;
        this.mime = mime;
        this.isRangeAccepted = acceptRanges != null && acceptRanges.contains("bytes");
    }

    @Override
    public String toString() {
        return "SourceInfo{url='" + url + "', length=" + length + ", mime='" + mime
                + "', isRangeAccepted=" + isRangeAccepted + "}";
    }
}
