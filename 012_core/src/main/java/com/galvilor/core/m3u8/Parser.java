/*
 * Downloads an HLS playlist and reduces it to one media playlist. getMediaPlaylist() fetches the
 * URL given to the constructor; if it is a master playlist, it follows the first listed playlist
 * and fetches once more. The text, segment map and live flag of the media playlist it ends on are
 * stored for the getters. Results depend on that call having succeeded, and the stored URL is
 * replaced when a master is followed.
 */
package com.galvilor.core.m3u8;

import com.galvilor.core.m3u8.data.MasterPlaylistData;
import com.galvilor.core.m3u8.data.Playlist;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.utils.HttpHelper;
import com.orhanobut.logger.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import okhttp3.Request;

public class Parser {
    private URL playlistUrl;
    private boolean live;
    private String m3u8String;
    private Playlist playlist;

    public Parser(String url) throws MalformedURLException {
        this.playlistUrl = new URL(url);
    }

    /**
     * Performs a blocking GET on the shared OkHttp client, logs the elapsed milliseconds and
     * parses the body as UTF-8 extended M3U. Relative URIs resolve against the playlistUrl field,
     * which equals url at both call sites. Network and parse failures propagate to the caller.
     */
    private Playlist fetchPlaylist(URL url) throws Exception {
        Logger.d("getPlaylist " + url);

        long start = System.currentTimeMillis();

        Request.Builder builder = new Request.Builder()
                .url(url.toString())
                .method("GET", null);
        Request request = builder.build();
        byte[] responseBody = HttpHelper.getInstance().getOkHttpClient().newCall(request).execute().body().bytes();

        long stop = System.currentTimeMillis();
        Logger.i("下载m3u8耗时 " + (stop- start));

        TextPlaylistParser parser = new TextPlaylistParser(responseBody, Format.EXT_M3U, Encoding.UTF_8, playlistUrl);
        return parser.parse();
    }

    /**
     * After a master playlist has been followed, this returns the resolved media playlist URL
     * rather than the constructor's URL.
     */
    public URL getOriginalURL() {
        return playlistUrl;
    }

    public String getM3u8String() {
        return m3u8String;
    }

    public HashMap<String, Segment> getSegMap() {
        // Before getMediaPlaylist() has stored a playlist, callers get a fresh empty map instead
        // of null.
        if (playlist == null) {
            return new HashMap<>();
        }
        return playlist.segMap;
    }

    public String getMediaPlaylist() throws Exception {
        Playlist pl = fetchPlaylist(playlistUrl);
        if (pl.hasMediaPlaylist()) {
            live = pl.live;
            // update m3u8String
            m3u8String = pl.m3u8String;
            playlist = pl;
            return pl.m3u8String;
        } else if (pl.hasMasterPlaylist()) {
            MasterPlaylistData masterData = pl.getMasterPlaylist();
            // Only the first entry is used; relative URIs resolve against the master's URL, so
            // base .../a/master.m3u8 with uri low/index.m3u8 gives .../a/low/index.m3u8.
            String uri = masterData.getPlaylists().get(0).getUri();
            playlistUrl = new URL(playlistUrl, uri);
            pl = fetchPlaylist(playlistUrl);
            if (pl.hasMediaPlaylist()) {
                live = pl.live;
                // update m3u8String
                m3u8String = pl.m3u8String;
                playlist = pl;
                return m3u8String;
            } else {
                // Only one level of redirection is followed; a master that points to another
                // master ends here.
                throw new Exception("No media list");
            }
        } else {
            // A playlist that is neither kind returns null and leaves earlier state untouched.
            return null;
        }
    }

    public boolean isLive() {
        return live;
    }
}
