/*
 * Checks that a MasterPlaylist built from a variant list sorts the variants by ascending bitrate,
 * and that its mediaPlaylistUrls holds each distinct URL once, in that order. It also checks that
 * the shared EMPTY instance holds neither URLs nor variants. The tests read only public fields, so
 * they fix what those fields hold right after construction.
 */
package com.galvilor.core.abs.m3u8;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MasterPlaylistTest {

    @Test
    public void listsEachMediaPlaylistUrlOnceByAscendingBitrate() {
        Uri high = Uri.parse("http://cdn.host/live/high.m3u8");
        Uri low = Uri.parse("http://cdn.host/live/low.m3u8");
        Uri mid = Uri.parse("http://cdn.host/live/mid.m3u8");
        // Four variants but three URLs: low appears at both 400000 and 800000, so the URL list
        // must keep it once while the variant list keeps all four entries.
        List<MasterPlaylist.Variant> variants = new ArrayList<>(Arrays.asList(
                new MasterPlaylist.Variant(high, 3000000),
                new MasterPlaylist.Variant(low, 400000),
                new MasterPlaylist.Variant(mid, 1200000),
                new MasterPlaylist.Variant(low, 800000)));

        MasterPlaylist playlist = new MasterPlaylist("http://cdn.host/live/index.m3u8", variants, true,
                Collections.<String, String>emptyMap());

        // Sorted bitrates 400000, 800000, 1200000, 3000000 map to low, low, mid, high; keeping
        // each URL once yields low, mid, high.
        assertEquals(Arrays.asList(low, mid, high), playlist.mediaPlaylistUrls);
        assertEquals(4, playlist.variants.size());
        assertEquals(400000, playlist.variants.get(0).bitrate);
        assertEquals(3000000, playlist.variants.get(3).bitrate);
        assertEquals("http://cdn.host/live/index.m3u8", playlist.baseUri);
    }

    @Test
    public void theEmptyPlaylistListsNothing() {
        assertEquals(0, MasterPlaylist.EMPTY.mediaPlaylistUrls.size());
        assertEquals(0, MasterPlaylist.EMPTY.variants.size());
    }
}
