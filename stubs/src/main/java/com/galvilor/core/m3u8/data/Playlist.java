// Stand-in for open-m3u8's Playlist (com.iheartradio.m3u8.data), renamed and given the part's content and segMap fields.
package com.galvilor.core.m3u8.data;

import java.util.HashMap;

public class Playlist {

    /**
     * The playlist text the proxy serves.
     */
    public String content;
    /**
     * Segment file name to the part's com.galvilor.core.segment.Segment, a type stubs cannot name,
     * hence the raw map.
     */
    public HashMap segMap = new HashMap();

    private final MasterPlaylist masterPlaylist;
    private final boolean mediaPlaylist;

    public Playlist(MasterPlaylist masterPlaylist, boolean mediaPlaylist) {
        this.masterPlaylist = masterPlaylist;
        this.mediaPlaylist = mediaPlaylist;
    }

    public boolean hasMediaPlaylist() {
        return mediaPlaylist;
    }

    public boolean hasMasterPlaylist() {
        return masterPlaylist != null;
    }

    public MasterPlaylist getMasterPlaylist() {
        return masterPlaylist;
    }
}
