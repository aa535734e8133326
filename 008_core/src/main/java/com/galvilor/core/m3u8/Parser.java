/*
 * Fetches an HLS playlist over HTTP with OkHttp and turns it into a media playlist, following the
 * first variant when the URL points to a master playlist. getMediaPlaylist drives the flow: it
 * calls loadPlaylist, and on success copies the live flag, absolute-path flag, raw text and parsed
 * Playlist into fields that the getters then expose. The retry counter is shared between calls, so
 * getMediaPlaylist resets it after the first load before any variant load.
 */
package com.galvilor.core.m3u8;

import com.galvilor.core.m3u8.data.Playlist;
import com.galvilor.core.m3u8.data.PlaylistVariant;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.utils.HttpHelper;
import com.orhanobut.logger.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import okhttp3.Request;

public class Parser {
    /**
     * Starts as the requested URL and is replaced by the resolved variant URL when a master
     * playlist is followed; every PlaylistParser receives it as its base.
     */
    private URL originalUrl;
    private boolean live;
    private String m3u8String;
    private boolean absolutePath;
    private Playlist playlist;
    private String userAgent;
    private int retryCount;

    public Parser(String url, String userAgent) throws MalformedURLException {
        retryCount = 0;
        originalUrl = new URL(url);
        this.userAgent = userAgent;
    }

    // Downloads and parses the playlist, retrying up to three times on failure
    private Playlist loadPlaylist(URL url) {
        // Stays null if every attempt throws. The counter is not reset here: the first and second
        // failures raise it to 1 and 2 and recurse, and the third raises it to 3 and returns null,
        // so there are three attempts until a caller resets it.
        Playlist playlist = null;
        try {
            Logger.d("getPlaylist " + url);
            long startTime = System.currentTimeMillis();
            Request.Builder requestBuilder = new Request.Builder().url(url.toString()).method("GET", null);
            if (null != userAgent) {
                requestBuilder.addHeader("User-Agent", userAgent);
            }

            Request request = requestBuilder.build();
            // Any network error, a null body or a parse failure below lands in the catch and leads
            // to a retry.
            byte[] response = HttpHelper.getInstance().getOkHttpClient().newCall(request).execute().body().bytes();
            long downloadTime = System.currentTimeMillis();
            Logger.d("下载m3u8耗时 " + (downloadTime - startTime));
            // The parser gets originalUrl, not the url argument; in the master case the two are
            // equal because getMediaPlaylist assigns originalUrl before calling.
            playlist = new PlaylistParser(response, Format.EXT_M3U, Encoding.UTF_8, originalUrl).parse();
            long parseTime = System.currentTimeMillis();
            Logger.d("解析m3u8耗时 " + (parseTime - downloadTime));
        } catch (Exception e) {
            e.printStackTrace();
            retryCount++;
            if (retryCount < 3) {
                Logger.w("parse m3u8 error, retry " + retryCount);
                return loadPlaylist(url);
            }
        }
        return playlist;
    }

    public URL getOriginalURL() {
        return originalUrl;
    }

    public boolean isAbsolutePath() {
        return absolutePath;
    }

    public String getM3u8String() {
        return m3u8String;
    }

    public HashMap<String, Segment> getSegMap() {
        // Returns an empty map before a media playlist has been loaded, otherwise the playlist's
        // own map rather than a copy.
        if (playlist == null) {
            return new HashMap<>();
        } else {
            return playlist.segMap;
        }
    }

    public boolean isLive() {
        return live;
    }

    public String getMediaPlaylist() throws Exception {
        Playlist hls = loadPlaylist(originalUrl);
        // Reset right after the first load so the variant load below gets its own three attempts.
        retryCount = 0;
        if (hls != null) {
            if (hls.hasMediaPlaylist()) {
                live = hls.live;
                absolutePath = hls.absolutePath;
                m3u8String = hls.m3u8String;
                playlist = hls;
                return m3u8String;
            } else if (hls.hasMasterPlaylist()) {
                // Only the first listed variant is followed; no choice by bandwidth or resolution
                // is made.
                PlaylistVariant variant = hls.getMasterPlaylist().getPlaylists().get(0);
                String uri = variant.getUri();
                // The assignment runs before the load, so a relative variant URI resolves against
                // the master URL, and getOriginalURL then reports the variant URL.
                hls = loadPlaylist(originalUrl = new URL(originalUrl, uri));
                if (hls.hasMediaPlaylist()) {
                    live = hls.live;
                    absolutePath = hls.absolutePath;
                    m3u8String = hls.m3u8String;
                    playlist = hls;
                    return m3u8String;
                } else {
                    throw new Exception("No media list");
                }
            }
        } else {
            throw new Exception("No media list");
        }
        // Reached when the parsed playlist is neither a media nor a master playlist.
        return null;
    }

}
