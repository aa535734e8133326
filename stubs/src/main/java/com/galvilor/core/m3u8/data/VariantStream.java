// Stand-in for open-m3u8's PlaylistData (com.iheartradio.m3u8.data) as the validation reads it, renamed.
package com.galvilor.core.m3u8.data;

import com.iheartradio.m3u8.data.StreamInfo;

/**
 * One variant stream (EXT-X-STREAM-INF and its URI) of a master playlist.
 */
public interface VariantStream {

    String getUri();

    boolean hasStreamInfo();

    StreamInfo getStreamInfo();
}
