// Stand-in for open-m3u8's ByteRange (com.iheartradio.m3u8.data, later versions than the served 0.2.6).
package com.galvilor.core.m3u8.data;

/**
 * "#EXT-X-BYTERANGE:length[@offset]": a sub-range of the resource.
 */
public class ByteRange {

    private final long subRangeLength;
    private final Long offset;

    /**
     * @param offset null when the range follows the previous one of the same resource
     */
    public ByteRange(long subRangeLength, Long offset) {
        this.subRangeLength = subRangeLength;
        this.offset = offset;
    }

    public boolean hasOffset() {
        return offset != null;
    }
}
