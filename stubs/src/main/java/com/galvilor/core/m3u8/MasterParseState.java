// Stand-in for open-m3u8's MasterParseState (com.iheartradio.m3u8), renamed; playlists and streamInfo are named variants and pendingInfo.
package com.galvilor.core.m3u8;

import com.galvilor.core.m3u8.data.MasterPlaylist;
import com.galvilor.core.m3u8.data.Variant;
import com.iheartradio.m3u8.data.StreamInfo;

import java.util.ArrayList;
import java.util.List;

public class MasterParseState {

    public final List<Variant> variants = new ArrayList<>();
    /**
     * Left by EXT-X-STREAM-INF for the URI line that follows it.
     */
    public StreamInfo pendingInfo;

    public MasterPlaylist buildPlaylist() {
        // Unlike open-m3u8, the I-frame and rendition lists always stay empty.
        return new MasterPlaylist(variants);
    }
}
