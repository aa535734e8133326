package com.galvilor.core.mp4;

import com.galvilor.core.download.UrlSource;

/**
 * A source that the MP4 proxy reads at any offset.
 */
public interface Mp4UrlSource extends UrlSource {

    /**
     * Copies bytes from offset on into buffer; returns their count, which may be less than the
     * buffer holds, or -1 at the end of the source.
     */
    int readFromOffset(byte[] buffer, long offset);
}
