// Stand-in for ExoPlayer's HLS playlist model (HlsPlaylist), which the SDK carries renamed and no registry serves.
package com.galvilor.core.abs.m3u8;

/**
 * Base of a parsed HLS playlist: {@code MasterPlaylist} or {@link MediaPlaylist}.
 */
public abstract class HlsPlaylist {

    /**
     * The URL the playlist was loaded from; its relative URIs resolve against it.
     */
    public final String baseUri;
    /**
     * Whether the playlist has the #EXT-X-INDEPENDENT-SEGMENTS tag.
     */
    public final boolean hasIndependentSegments;

    protected HlsPlaylist(String baseUri, boolean hasIndependentSegments) {
        this.baseUri = baseUri;
        this.hasIndependentSegments = hasIndependentSegments;
    }
}
