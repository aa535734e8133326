package com.galvilor.core.segment;

public class DashSegment extends SegmentBase {

    /**
     * The URL without its query, relative to the manifest's base URL when it lies under it, plus
     * "|range" for a ranged request; e.g. "video/seg1.m4s|bytes=0-999". Peers whose manifest came
     * from different hosts (say after a redirect) thus share ids for the same media.
     */
    private final String segId;

    /**
     * DASH segments have no sequence number; sn is 0.
     *
     * @param baseUrl the manifest's base URL, or null
     * @param url     the segment's absolute URL, fetched as it is
     * @param range   the player's "Range" header value, or null
     */
    public DashSegment(String baseUrl, String url, String range) {
        // The full URL, query included, is what gets fetched. Only the id drops the query.
        super(0, url, range);
        // The query is dropped from both the URL and the base, so URLs that differ only in their
        // query share an id.
        String id = url.split("\\?")[0];
        String base = baseUrl != null ? baseUrl.split("\\?")[0] : null;
        // Only a URL under the base becomes relative. Any other URL keeps its full form as the id.
        if (base != null && !base.isEmpty() && id.startsWith(base)) {
            id = id.substring(base.length());
        }
        this.segId = range != null ? id + "|" + range : id;
    }

    @Override
    public String getSegId() {
        return segId;
    }
}
