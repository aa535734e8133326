// Stand-in for open-m3u8's PlaylistData (com.iheartradio.m3u8.data) as 008's parser reads it, renamed.
package com.galvilor.core.m3u8.data;

/**
 * One variant stream of a master playlist: where its media playlist is.
 */
public interface PlaylistVariant {

    String getUri();
}
