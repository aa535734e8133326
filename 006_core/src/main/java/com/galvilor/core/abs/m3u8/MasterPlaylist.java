/*
 * Models a parsed HLS master playlist: a list of variants sorted by ascending bitrate, the
 * distinct media playlist URLs derived from them, and the playlist's variable definitions. The
 * constructor sorts and wraps the incoming collections, so every public list and map is read-only.
 */
package com.galvilor.core.abs.m3u8;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class MasterPlaylist extends HlsPlaylist {

    public static final MasterPlaylist EMPTY = new MasterPlaylist("", Collections.<Variant>emptyList(),
            false, Collections.<String, String>emptyMap());

    public final List<Variant> variants;
    public final List<Uri> mediaPlaylistUrls;
    public final Map<String, String> variableDefinitions;

    public MasterPlaylist(String baseUri, List<Variant> variants, boolean hasIndependentSegments, Map<String, String> variableDefinitions) {
        super(baseUri, hasIndependentSegments);
        // Collections.sort reorders the caller's list in place before it is wrapped, so the caller
        // sees the sorted order too.
        Collections.sort(variants);
        this.variants = Collections.unmodifiableList(variants);
        // This must run after variants is assigned, because findMediaPlaylistUrls reads that
        // field.
        mediaPlaylistUrls = Collections.unmodifiableList(findMediaPlaylistUrls());
        this.variableDefinitions = Collections.unmodifiableMap(variableDefinitions);
    }

    /**
     * Collects the variant URLs in variant order, without duplicates.
     */
    private List<Uri> findMediaPlaylistUrls() {
        List<Uri> mediaPlaylistUrls = new ArrayList<>();
        for (int i = 0; i < variants.size(); i++) {
            Uri url = this.variants.get(i).url;
            // The check uses Uri equality. For example, variants at 500k (A), 1M (B) and 2M (A)
            // yield [A, B].
            if (!mediaPlaylistUrls.contains(url)) {
                mediaPlaylistUrls.add(url);
            }
        }
        return mediaPlaylistUrls;
    }

    public static final class Variant implements Comparable<Variant> {
        public final Uri url;
        public final int bitrate;

        public Variant(Uri url, int bitrate) {
            this.url = url;
            this.bitrate = bitrate;
        }

        @Override
        public String toString() {
            return "Variant{" +
                    "url=" + url +
                    ", bitrate=" + bitrate +
                    '}';
        }

        @Override
        public int compareTo(Variant o) {
            // Orders ascending by bitrate. For example, 800000 against 1200000 gives -400000, so
            // the lower bitrate sorts first.
            return this.bitrate - o.bitrate;
        }
    }

    public static final class Rendition {
        /**
         * A rendition may have no URI of its own, so url can be null.
         */
        @Nullable
        public final Uri url;
        public final String groupId;
        public final String name;

        public Rendition(@Nullable Uri url, String groupId, String name) {
            this.url = url;
            this.groupId = groupId;
            this.name = name;
        }
    }
}
