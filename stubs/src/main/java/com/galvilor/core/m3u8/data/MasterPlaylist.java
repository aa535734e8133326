// Stand-in for open-m3u8's MasterPlaylist (com.iheartradio.m3u8.data), renamed: its playlists are Variants.
package com.galvilor.core.m3u8.data;

import java.util.Collections;
import java.util.List;

public class MasterPlaylist implements MasterPlaylistData {

    private final List<Variant> playlists;
    private List<IFrameStream> iFrameStreams = Collections.emptyList();
    private List<MediaRendition> mediaRenditions = Collections.emptyList();

    /**
     * The list is kept as passed, null included, whereas open-m3u8 stores an unmodifiable view and
     * an empty list for null.
     */
    public MasterPlaylist(List<Variant> playlists) {
        this.playlists = playlists;
    }

    public MasterPlaylist(List<Variant> playlists, List<IFrameStream> iFrameStreams,
                          List<MediaRendition> mediaRenditions) {
        this(playlists);
        this.iFrameStreams = iFrameStreams;
        this.mediaRenditions = mediaRenditions;
    }

    @Override
    public List<Variant> getVariantStreams() {
        return playlists;
    }

    @Override
    public List<IFrameStream> getIFrameStreams() {
        return iFrameStreams;
    }

    @Override
    public List<MediaRendition> getMediaRenditions() {
        return mediaRenditions;
    }

    /**
     * In playlist order.
     */
    @Override
    public List<Variant> getPlaylists() {
        return playlists;
    }
}
