// Stand-in for open-m3u8's Format (com.iheartradio.m3u8), renamed.
package com.galvilor.core.m3u8;

/**
 * The playlist syntax to parse.
 */
public enum Format {
    /**
     * Extended M3U: "#EXTM3U" first, then tags and URIs.
     */
    EXT_M3U
}
