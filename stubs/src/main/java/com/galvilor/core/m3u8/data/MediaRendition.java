// Stand-in for open-m3u8's MediaData (com.iheartradio.m3u8.data), renamed.
package com.galvilor.core.m3u8.data;

/**
 * One EXT-X-MEDIA rendition of a master playlist.
 */
public class MediaRendition {

    private final MediaType type;
    private final String groupId;
    private final String name;
    private final String uri;
    private final String inStreamId;
    private final boolean isDefault;
    private final boolean autoSelect;
    private final boolean forced;

    /**
     * Only these eight attributes are kept; open-m3u8's MediaData also carries LANGUAGE,
     * ASSOC-LANGUAGE and CHARACTERISTICS, which this stub has no builder methods for.
     */
    private MediaRendition(Builder builder) {
        type = builder.type;
        groupId = builder.groupId;
        name = builder.name;
        uri = builder.uri;
        inStreamId = builder.inStreamId;
        isDefault = builder.isDefault;
        autoSelect = builder.autoSelect;
        forced = builder.forced;
    }

    public MediaType getType() {
        return type;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    /**
     * The stub can only say whether a URI exists, whereas open-m3u8's MediaData also returns it
     * through getUri.
     */
    public boolean hasUri() {
        return uri != null && !uri.isEmpty();
    }

    public String getInStreamId() {
        return inStreamId;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isAutoSelect() {
        return autoSelect;
    }

    public boolean isForced() {
        return forced;
    }

    public static class Builder {
        private MediaType type;
        private String groupId;
        private String name;
        private String uri;
        private String inStreamId;
        private boolean isDefault;
        private boolean autoSelect;
        private boolean forced;

        public Builder withType(MediaType type) {
            this.type = type;
            return this;
        }

        public Builder withGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder withInStreamId(String inStreamId) {
            this.inStreamId = inStreamId;
            return this;
        }

        public Builder withDefault(boolean isDefault) {
            this.isDefault = isDefault;
            return this;
        }

        public Builder withAutoSelect(boolean autoSelect) {
            this.autoSelect = autoSelect;
            return this;
        }

        public Builder withForced(boolean forced) {
            this.forced = forced;
            return this;
        }

        public MediaRendition build() {
            return new MediaRendition(this);
        }
    }
}
