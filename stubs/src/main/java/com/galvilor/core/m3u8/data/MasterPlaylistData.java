// Stand-in for open-m3u8's MasterPlaylist (com.iheartradio.m3u8.data) as the validation reads it, renamed.
package com.galvilor.core.m3u8.data;

import java.util.List;

/**
 * The variant streams, I-frame streams and renditions of a master playlist.
 */
public interface MasterPlaylistData {

    /**
     * The variant streams, in playlist order.
     */
    List<? extends VariantStream> getPlaylists();

    /**
     * The same list as getPlaylists.
     */
    List<? extends VariantStream> getVariantStreams();

    List<IFrameStream> getIFrameStreams();

    List<MediaRendition> getMediaRenditions();
}
