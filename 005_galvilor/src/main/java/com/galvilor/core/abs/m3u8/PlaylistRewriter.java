package com.galvilor.core.abs.m3u8;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites the URIs of an HLS playlist so that the player requests them through the local proxy
 * (M3u8Proxy), which resolves every request path against the playlist's origin location.
 * <ul>
 * <li>Relative URIs stay as they are: the player resolves them against the proxy URL, and the proxy
 * resolves the path against the origin location.</li>
 * <li>An absolute media URI {@code scheme://host[:port]/path?query} (a segment or an #EXT-X-MAP)
 * becomes {@code /path?query&_ProxyOrigin_=<scheme://host[:port], URL-encoded>}; the proxy puts the
 * origin back in front of the path and drops the parameter.</li>
 * <li>An absolute playlist URI (a variant, #EXT-X-MEDIA or #EXT-X-I-FRAME-STREAM-INF) becomes
 * {@code /path?query}: the proxy handles playlists without those parameters, so this assumes the
 * playlist lives on the origin host.</li>
 * <li>Key URIs (#EXT-X-KEY, #EXT-X-SESSION-KEY) stay as they are: the proxy fetches keys against the
 * origin host only, and key servers are often elsewhere, so an absolute key URI is left to the player.</li>
 * </ul>
 */
public final class PlaylistRewriter {

    /**
     * Query parameter names added to rewritten URIs; the proxy looks up parameters by these exact
     * names, so a name changed here alone is no longer recognized.
     */
    private static final String PARAM_PROXY_ORIGIN = "_ProxyOrigin_";
    private static final String PARAM_PROXY_TARGET = "_ProxyTarget_";
    /**
     * A live stream starts this many target durations behind the end of the playlist, the least
     * distance RFC 8216 (6.3.3) allows; without the tag some players start at the live edge.
     */
    private static final int LIVE_START_TARGET_DURATIONS = 3;
    /**
     * Used when the playlist has no #EXT-X-TARGETDURATION tag, which gives TIME-OFFSET=-30.
     */
    private static final long DEFAULT_TARGET_DURATION_S = 10;

    /**
     * A scheme followed by "://" marks a URI as absolute, so a protocol-relative "//host/path" or
     * a "data:" URI counts as relative and is left as it is.
     */
    private static final Pattern ABSOLUTE_URI = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://");
    private static final Pattern URI_ATTRIBUTE = Pattern.compile("URI=\"([^\"]*)\"");
    /**
     * Only the integer part is captured, and only the first tag in the text counts.
     */
    private static final Pattern TARGET_DURATION = Pattern.compile("#EXT-X-TARGETDURATION:\\s*(\\d+)");

    private PlaylistRewriter() {
    }

    /**
     * Inserts {@code #EXT-X-START:TIME-OFFSET=-(3 x target duration)} after the #EXTM3U line of a
     * live media playlist, unless it has an #EXT-X-START tag already.
     */
    public static byte[] insertTimeOffsetTag(byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        int header = text.indexOf("#EXTM3U");
        // Text without #EXTM3U is not treated as a playlist. Any occurrence of #EXT-X-START, even
        // inside a URI, counts as present.
        if (header < 0 || text.contains("#EXT-X-START")) {
            return data;
        }
        long targetDuration = DEFAULT_TARGET_DURATION_S;
        Matcher matcher = TARGET_DURATION.matcher(text);
        if (matcher.find()) {
            // A digit run too long for a long throws NumberFormatException.
            targetDuration = Long.parseLong(matcher.group(1));
        }
        // Example: a target duration of 6 gives "#EXT-X-START:TIME-OFFSET=-18".
        String tag = "#EXT-X-START:TIME-OFFSET=-" + LIVE_START_TARGET_DURATIONS * targetDuration;
        int eol = text.indexOf('\n', header);
        // #EXTM3U is on the last line with no line end, so the tag goes after a newline added
        // here.
        if (eol < 0) {
            return (text + "\n" + tag + "\n").getBytes(StandardCharsets.UTF_8);
        }
        // Keeps the file's line ending: CRLF when the header line ends in "\r\n".
        String newline = eol > 0 && text.charAt(eol - 1) == '\r' ? "\r\n" : "\n";
        return (text.substring(0, eol + 1) + tag + newline + text.substring(eol + 1)).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Rewrites the absolute URIs of a playlist that was not redirected, or returns the data itself
     * when it has none.
     */
    public static byte[] checkAndRewrite(byte[] data) {
        // A null location selects the _ProxyOrigin_ mode for absolute media URIs.
        return rewrite(data, null);
    }

    /**
     * Rewrites a playlist whose request was redirected to {@code finalLocation}: every media URI
     * (relative ones resolved against {@code finalLocation}) becomes
     * {@code /path?_ProxyTarget_=<absolute URL, URL-encoded>}, which the proxy fetches as it is.
     */
    public static byte[] redirectedRewrite(byte[] data, URL finalLocation) {
        return rewrite(data, finalLocation);
    }

    private static byte[] rewrite(byte[] data, URL finalLocation) {
        String text = new String(data, StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder(text.length() + 256);
        boolean changed = false;
        // The URI of an #EXT-X-STREAM-INF is on the next URI line. The flag marks that line as a
        // playlist and is cleared after one URI line.
        boolean nextIsPlaylist = false;
        int pos = 0;
        while (pos < text.length()) {
            int eol = text.indexOf('\n', pos);
            int end = eol < 0 ? text.length() : eol + 1;
            int contentEnd = end;
            // Line-end characters are kept out of the content so the comparison at the end ignores
            // them. They are copied back unchanged when the line is appended.
            while (contentEnd > pos && (text.charAt(contentEnd - 1) == '\n' || text.charAt(contentEnd - 1) == '\r')) {
                contentEnd--;
            }
            String line = text.substring(pos, contentEnd);
            // Used for classifying. A URI line is rewritten from this trimmed form, so surrounding
            // spaces are dropped and the line counts as changed.
            String trimmed = line.trim();
            if (pos == 0 && trimmed.startsWith("\uFEFF")) {
                // a byte order mark before #EXTM3U
                trimmed = trimmed.substring(1);
            }
            String rewritten = line;
            if (trimmed.startsWith("#EXT-X-STREAM-INF")) {
                nextIsPlaylist = true;
            } else if (trimmed.startsWith("#EXT-X-MAP:")) {
                rewritten = rewriteUriAttribute(line, false, finalLocation);
            } else if (trimmed.startsWith("#EXT-X-MEDIA:") || trimmed.startsWith("#EXT-X-I-FRAME-STREAM-INF:")) {
                rewritten = rewriteUriAttribute(line, true, finalLocation);
            } else if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                rewritten = rewriteUri(trimmed, nextIsPlaylist, finalLocation);
                nextIsPlaylist = false;
            }
            if (!rewritten.equals(line)) {
                changed = true;
            }
            out.append(rewritten).append(text, contentEnd, end);
            pos = end;
        }
        // An unchanged playlist keeps its original bytes, so bytes that are not valid UTF-8 are
        // not replaced by the decode and encode round trip.
        return changed ? out.toString().getBytes(StandardCharsets.UTF_8) : data;
    }

    private static String rewriteUriAttribute(String line, boolean isPlaylist, URL finalLocation) {
        Matcher matcher = URI_ATTRIBUTE.matcher(line);
        // Only the first URI="..." attribute on the line is rewritten.
        if (!matcher.find()) {
            return line;
        }
        String uri = rewriteUri(matcher.group(1), isPlaylist, finalLocation);
        return line.substring(0, matcher.start(1)) + uri + line.substring(matcher.end(1));
    }

    private static String rewriteUri(String uri, boolean isPlaylist, URL finalLocation) {
        boolean absolute = ABSOLUTE_URI.matcher(uri).find();
        if (isPlaylist) {
            // Playlists keep path and query and lose scheme and host, whatever finalLocation is.
            return absolute ? uri.substring(pathStart(uri)) : uri;
        }
        if (finalLocation != null) {
            String target = uri;
            if (!absolute) {
                try {
                    target = new URL(finalLocation, uri).toString();
                } catch (MalformedURLException e) {
                    // A URI that cannot be resolved is left as it is.
                    return uri;
                }
            }
            String path = target.substring(pathStart(target)).split("[?#]")[0];
            return path + "?" + PARAM_PROXY_TARGET + "=" + encode(target);
        }
        if (!absolute) {
            return uri;
        }
        int pathStart = pathStart(uri);
        String pathAndQuery = uri.substring(pathStart);
        String separator = pathAndQuery.indexOf('?') >= 0 ? "&" : "?";
        return pathAndQuery + separator + PARAM_PROXY_ORIGIN + "=" + encode(uri.substring(0, pathStart));
    }

    /**
     * Where the path of an absolute URI starts, just after {@code scheme://authority}.
     */
    private static int pathStart(String absoluteUri) {
        int authorityStart = absoluteUri.indexOf("://") + 3;
        for (int i = authorityStart; i < absoluteUri.length(); i++) {
            char c = absoluteUri.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                return i;
            }
        }
        return absoluteUri.length();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not reached.
            throw new AssertionError(e);
        }
    }
}
