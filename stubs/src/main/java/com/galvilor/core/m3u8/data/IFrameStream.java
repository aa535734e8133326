// Stand-in for open-m3u8's IFrameStreamInfo (com.iheartradio.m3u8.data), renamed.
package com.galvilor.core.m3u8.data;

/**
 * One EXT-X-I-FRAME-STREAM-INF of a master playlist.
 */
public class IFrameStream {

    private final String uri;
    private final long bandwidth;
    private final long averageBandwidth;

    /**
     * @param bandwidth        -1 when absent
     * @param averageBandwidth -1 when absent
     */
    public IFrameStream(String uri, long bandwidth, long averageBandwidth) {
        this.uri = uri;
        this.bandwidth = bandwidth;
        this.averageBandwidth = averageBandwidth;
    }

    public String getUri() {
        return uri;
    }

    public long getBandwidth() {
        return bandwidth;
    }

    public long getAverageBandwidth() {
        return averageBandwidth;
    }
}
