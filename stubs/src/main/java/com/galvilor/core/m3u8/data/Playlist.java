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
    /**
     * The media playlist text, as 012's parser names it.
     */
    public String m3u8String;
    /**
     * True for a media playlist without EXT-X-ENDLIST.
     */
    public boolean live;
    /**
     * True when the media playlist names its segments by absolute URLs, as 008's parser reads it.
     */
    public boolean absolutePath;

    private final MasterPlaylist masterPlaylist;
    private final boolean mediaPlaylist;
    private MediaPlaylistData mediaPlaylistData;
    private boolean extended = true;
    private int compatibilityVersion = 1;

    public Playlist(MasterPlaylist masterPlaylist, boolean mediaPlaylist) {
        this.masterPlaylist = masterPlaylist;
        this.mediaPlaylist = mediaPlaylist;
    }

    /**
     * A playlist with its parsed media data, as 012's parser builds it.
     *
     * @param extended             true when the text starts with "#EXTM3U"
     * @param compatibilityVersion EXT-X-VERSION, 1 when absent
     */
    public Playlist(MasterPlaylist masterPlaylist, MediaPlaylistData mediaPlaylistData, boolean extended,
                    int compatibilityVersion) {
        this(masterPlaylist, mediaPlaylistData != null);
        this.mediaPlaylistData = mediaPlaylistData;
        this.extended = extended;
        this.compatibilityVersion = compatibilityVersion;
    }

    public int getCompatibilityVersion() {
        return compatibilityVersion;
    }

    public boolean isExtended() {
        return extended;
    }

    public MediaPlaylistData getMediaPlaylist() {
        return mediaPlaylistData;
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
