// Stand-in for open-m3u8's PlaylistData (com.iheartradio.m3u8.data), renamed; withStreamInfo is named withInfo.
package com.galvilor.core.m3u8.data;

import com.iheartradio.m3u8.data.StreamInfo;

/**
 * One variant stream of a master playlist.
 */
public class Variant implements VariantStream, PlaylistVariant {

    private final String uri;
    private final StreamInfo info;

    private Variant(String uri, StreamInfo info) {
        this.uri = uri;
        this.info = info;
    }

    /**
     * This stub has no hasUri, unlike open-m3u8's PlaylistData, so callers must check a null or
     * empty URI themselves.
     */
    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public boolean hasStreamInfo() {
        return info != null;
    }

    @Override
    public StreamInfo getStreamInfo() {
        return info;
    }

    public static class Builder {
        private String uri;
        private StreamInfo info;

        public Builder withUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder withInfo(StreamInfo info) {
            this.info = info;
            return this;
        }

        public Variant build() {
            return new Variant(uri, info);
        }
    }
}
