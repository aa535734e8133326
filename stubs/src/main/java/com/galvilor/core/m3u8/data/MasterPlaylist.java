// Stand-in for open-m3u8's MasterPlaylist (com.iheartradio.m3u8.data), renamed: its playlists are Variants.
package com.galvilor.core.m3u8.data;

import java.util.List;

public class MasterPlaylist {

    private final List<Variant> playlists;

    public MasterPlaylist(List<Variant> playlists) {
        this.playlists = playlists;
    }

    /**
     * In playlist order.
     */
    public List<Variant> getPlaylists() {
        return playlists;
    }
}
