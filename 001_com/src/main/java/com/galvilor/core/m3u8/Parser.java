/*
 * Downloads an m3u8 over the shared OkHttp client with any configured headers, parses it with
 * PlaylistParser, and follows a master playlist to its first variant until a media playlist is
 * reached. The resolved URL and the parsed playlist are kept on the instance, so getMediaPlaylist
 * must run before getM3u8String or getSegMap return anything useful. The static fields are
 * process-wide settings and results shared with TagPlaylistParser, which reads fastStartup and
 * isFirstRequestOfSameM3u8 and writes isAbsolutePath and keyUri.
 */
package com.galvilor.core.m3u8;

import com.galvilor.core.m3u8.data.Playlist;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.utils.ProxyHttpHelper;
import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.orhanobut.logger.Logger;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Parser {

    /**
     * When true, TagPlaylistParser writes some segment lines as absolute URLs instead of proxy
     * paths.
     */
    public static boolean fastStartup = true;
    /**
     * For live playlists under fastStartup, true makes every segment line absolute.
     */
    public static volatile boolean isFirstRequestOfSameM3u8;
    /**
     * Each entry is added to every playlist request when the map is non-null.
     */
    public static Map<String, String> httpHeaders;
    /**
     * Written after each parse from whether the first segment line began with "http".
     */
    public static volatile boolean isAbsolutePath = false;
    /**
     * URI from the latest EXT-X-KEY tag that TagPlaylistParser handled.
     */
    public static String keyUri;

    /**
     * Base for resolving relative URIs. It is replaced after a redirect or when a variant is
     * chosen.
     */
    private URL originalUrl;
    private Playlist playlist;
    private String m3u8String;

    /**
     * SneakyThrows lets a MalformedURLException escape unchecked.
     */
    @SneakyThrows
    public Parser(String url) {
        originalUrl = new URL(url);
    }

    /**
     * Parses the body as UTF-8 extended M3U relative to originalUrl. Any failure, whether network,
     * status 400 or above, or parse, is caught and retried recursively, so maxRetries 2 allows
     * three attempts. Null is returned when all of them fail.
     */
    private Playlist fetchPlaylist(URL url, int maxRetries) {
        Playlist playlist = null;
        try {
            Logger.d("getPlaylist " + url);
            long start = System.currentTimeMillis();
            Request.Builder requestBuilder = new Request.Builder().url(url.toString()).method("GET", null);
            if (httpHeaders != null) {
                for (Map.Entry<String, String> entry : httpHeaders.entrySet()) {
                    requestBuilder.addHeader(entry.getKey(), entry.getValue());
                }
            }
            Request request = requestBuilder.build();
            Response response = ProxyHttpHelper.getInstance().getOkHttpClient().newCall(request).execute();
            // After a redirect the final URL becomes the base, so relative segment paths in this
            // body resolve against where it was actually served.
            String resultUrl = response.request().url().toString();
            if (!url.toString().equals(resultUrl)) {
                originalUrl = new URL(response.request().url().toString());
            }
            int code = response.code();
            // Both status checks throw into the catch below and so lead to a retry.
            if (code >= 500) {
                throw new Exception("m3u8 response statusCode >= 500");
            }
            if (code >= 400) {
                throw new Exception("m3u8 response statusCode >= 400");
            }
            ResponseBody respBody = response.body();
            byte[] bytes = respBody.bytes();
            // Download time and parse time are logged separately.
            final long t0 = System.currentTimeMillis();
            Logger.d("下载m3u8耗时 " + (t0 - start));
            playlist = new PlaylistParser(bytes, Format.EXT_M3U, Encoding.UTF_8, ParsingMode.DEFAULT, originalUrl)
                    .parse();
            final long t1 = System.currentTimeMillis();
            Logger.d("解析m3u8耗时 " + (t1 - t0));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.d("getPlaylist maxRetries " + maxRetries);
            if (maxRetries > 0) {
                Logger.w("parse m3u8 error, retry");
                return fetchPlaylist(url, --maxRetries);
            }
        }
        return playlist;
    }

    public URL getOriginalURL() {
        return originalUrl;
    }

    public String getM3u8String() {
        return m3u8String;
    }

    /**
     * For a VOD playlist taken through the fast path, a background task attaches and fills this
     * map, so its contents can grow after the call returns.
     */
    public HashMap<String, Segment> getSegMap() {
        if (playlist == null) {
            Logger.w("mPlaylist is null");
            return new HashMap<>();
        } else return playlist.segMap;
    }

    /**
     * Returns the media playlist text. It throws unchecked when nothing could be fetched or the
     * chosen variant is not a media playlist, and returns null when the response is neither kind.
     */
    @SneakyThrows
    public String getMediaPlaylist(int maxRetries) {
        Playlist mediaData = fetchPlaylist(originalUrl, maxRetries);
        if (mediaData == null) throw new Exception("No media list");
        if (mediaData.hasMediaPlaylist()) {  // mediaPlaylist
            m3u8String = mediaData.content;
            playlist = mediaData;
            return m3u8String;
        } else if (mediaData.hasMasterPlaylist()) {  // masterPlaylist
            // Only the first listed variant is used; for example, "low/index.m3u8" against
            // ".../a/master.m3u8" resolves to ".../a/low/index.m3u8".
            String url = mediaData.getMasterPlaylist().getPlaylists().get(0).getUri();
            URL baseUrl = new URL(originalUrl, url);
            // Set before fetching, because fetchPlaylist parses against originalUrl, so the
            // variant's segment lines resolve against the variant's own location.
            originalUrl = baseUrl;
            Playlist variantPlaylist = fetchPlaylist(baseUrl, maxRetries);
            if (variantPlaylist.hasMediaPlaylist()) {
                m3u8String = variantPlaylist.content;
                playlist = variantPlaylist;
                return m3u8String;
            }
            throw new Exception("No media list");
        } else {
            return null;
        }
    }

}
