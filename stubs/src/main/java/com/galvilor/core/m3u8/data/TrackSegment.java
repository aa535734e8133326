// Stand-in for open-m3u8's TrackData (com.iheartradio.m3u8.data), renamed.
package com.galvilor.core.m3u8.data;

import com.iheartradio.m3u8.data.EncryptionData;
import com.iheartradio.m3u8.data.TrackInfo;

/**
 * One media segment: its URI and the tags that applied to it.
 */
public class TrackSegment {

    private final String uri;
    private final TrackInfo trackInfo;
    private final EncryptionData encryptionData;
    /**
     * programDateTime and discontinuity are stored but cannot be read back in this stub, unlike
     * open-m3u8's TrackData, which has getters for both.
     */
    private final String programDateTime;
    private final boolean discontinuity;
    private final MapInfo mapInfo;
    private final ByteRange byteRange;

    private TrackSegment(Builder builder) {
        uri = builder.uri;
        trackInfo = builder.trackInfo;
        encryptionData = builder.encryptionData;
        programDateTime = builder.programDateTime;
        discontinuity = builder.discontinuity;
        mapInfo = builder.mapInfo;
        byteRange = builder.byteRange;
    }

    public String getUri() {
        return uri;
    }

    public boolean hasTrackInfo() {
        return trackInfo != null;
    }

    public TrackInfo getTrackInfo() {
        return trackInfo;
    }

    public boolean hasEncryptionData() {
        return encryptionData != null;
    }

    public EncryptionData getEncryptionData() {
        return encryptionData;
    }

    public boolean hasMapInfo() {
        return mapInfo != null;
    }

    public MapInfo getMapInfo() {
        return mapInfo;
    }

    public boolean hasByteRange() {
        return byteRange != null;
    }

    public ByteRange getByteRange() {
        return byteRange;
    }

    public static class Builder {
        private String uri;
        private TrackInfo trackInfo;
        private EncryptionData encryptionData;
        private String programDateTime;
        private boolean discontinuity;
        private MapInfo mapInfo;
        private ByteRange byteRange;

        public Builder withUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder withTrackInfo(TrackInfo trackInfo) {
            this.trackInfo = trackInfo;
            return this;
        }

        public Builder withEncryptionData(EncryptionData encryptionData) {
            this.encryptionData = encryptionData;
            return this;
        }

        public Builder withProgramDateTime(String programDateTime) {
            this.programDateTime = programDateTime;
            return this;
        }

        public Builder withDiscontinuity(boolean discontinuity) {
            this.discontinuity = discontinuity;
            return this;
        }

        public Builder withMapInfo(MapInfo mapInfo) {
            this.mapInfo = mapInfo;
            return this;
        }

        public Builder withByteRange(ByteRange byteRange) {
            this.byteRange = byteRange;
            return this;
        }

        public TrackSegment build() {
            return new TrackSegment(this);
        }
    }
}
