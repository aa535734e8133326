// Stand-in for ExoPlayer's DASH manifest model (DashManifest), which the SDK carries renamed and no registry serves.
package com.galvilor.core.abs.mpd;

/**
 * What the DASH proxy needs of a parsed MPD.
 */
public class DashManifest {

    /**
     * True for a live manifest ({@code type="dynamic"}).
     */
    public final boolean dynamic;
    /**
     * The absolute URL relative media URLs resolve against: the first BaseURL, or the manifest's
     * directory when there is none.
     */
    public final String baseUrl;

    public DashManifest(boolean dynamic, String baseUrl) {
        this.dynamic = dynamic;
        this.baseUrl = baseUrl;
    }
}
