// Stand-in for open-m3u8's MapInfo (com.iheartradio.m3u8.data, later versions than the served 0.2.6).
package com.galvilor.core.m3u8.data;

/**
 * "#EXT-X-MAP": where the media initialization section is.
 */
public class MapInfo {

    private final String uri;

    public MapInfo(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
