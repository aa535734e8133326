// Stand-in for open-m3u8's MediaPlaylist (com.iheartradio.m3u8.data), renamed.
package com.galvilor.core.m3u8.data;

import com.iheartradio.m3u8.data.StartData;

import java.util.List;

/**
 * The segments of a media playlist and its EXT-X-START.
 */
public class MediaPlaylistData {

    private final List<TrackSegment> tracks;
    private final StartData startData;

    public MediaPlaylistData(List<TrackSegment> tracks, StartData startData) {
        this.tracks = tracks;
        this.startData = startData;
    }

    public List<TrackSegment> getTracks() {
        return tracks;
    }

    public boolean hasStartData() {
        return startData != null;
    }

    public StartData getStartData() {
        return startData;
    }
}
