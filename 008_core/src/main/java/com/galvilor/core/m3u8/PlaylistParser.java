/*
 * Turns playlist bytes into a Playlist in one pass per call to parse. Any EXT-X-STREAM-INF tag
 * marks a master playlist, and the next non-comment line after each such tag becomes a variant
 * URI, kept as written. Otherwise each media URI line is renamed by a running sequence number, and
 * tags pass through with their URI attributes resolved against baseUrl. The renamed text, the
 * segment map and the live flag are then stored on the Playlist.
 */
package com.galvilor.core.m3u8;

import com.galvilor.core.m3u8.data.MasterPlaylist;
import com.galvilor.core.m3u8.data.Playlist;
import com.galvilor.core.m3u8.data.Variant;
import com.galvilor.core.segment.Segment;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Parser's playlist parser: extended M3U bytes to a Playlist. A master playlist gives its
 * variants. A media playlist also gives what the local proxy serves:
 * m3u8String, the playlist with each segment URI replaced by a local name such as "0-12.ts" and
 * the URIs in tags made absolute; segMap, each such name to its Segment ("0-12", with absolute URL
 * and duration); live (no EXT-X-ENDLIST) and absolutePath (the segment URIs were absolute).
 */
class PlaylistParser {

    private static final Pattern URI_ATTRIBUTE = Pattern.compile("URI=\"([^\"]*)\"");

    private final String text;
    private final URL baseUrl;

    PlaylistParser(byte[] data, Format format, Encoding encoding, URL baseUrl) {
        this.text = new String(data, Charset.forName(encoding.getValue()));
        this.baseUrl = baseUrl;
    }

    Playlist parse() throws ParseException, MalformedURLException {
        // Accepts both LF and CRLF line endings; the rewritten media playlist is joined with LF
        // only.
        String[] lines = text.split("\r?\n");
        // Splitting empty text still yields one empty line, so lines[0] exists and the header
        // check throws instead of an index error.
        if (!lines[0].trim().startsWith("#EXTM3U")) {
            throw ParseException.create(ParseExceptionType.UNKNOWN_PLAYLIST_TYPE, lines[0]);
        }
        if (text.contains("#EXT-X-STREAM-INF")) {
            List<Variant> variants = new ArrayList<>();
            boolean streamInf = false;
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    streamInf = true;
                } else if (streamInf && !line.isEmpty() && !line.startsWith("#")) {
                    variants.add(new Variant.Builder().withUri(line).build());
                    streamInf = false;
                }
            }
            Playlist playlist = new Playlist(new MasterPlaylist(variants), false);
            playlist.m3u8String = text;
            return playlist;
        }
        Playlist playlist = new Playlist(null, true);
        StringBuilder out = new StringBuilder();
        // Sequence numbers start at 0 unless EXT-X-MEDIA-SEQUENCE sets them; with 7, seg7.ts
        // becomes 0-7.ts and seg8.ts becomes 0-8.ts.
        long sn = 0;
        // The latest EXTINF value is kept, so a URI with no EXTINF before it reuses the previous
        // duration, or 0 for the first.
        float duration = 0;
        boolean firstUri = true;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#")) {
                if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    // A value that is not a number throws NumberFormatException, not
                    // ParseException.
                    sn = Long.parseLong(line.substring(line.indexOf(':') + 1).trim());
                } else if (line.startsWith("#EXTINF:")) {
                    // Only the text before the first comma is the duration: "9.5," gives 9.5.
                    duration = Float.parseFloat(line.substring(line.indexOf(':') + 1).split(",")[0].trim());
                }
                out.append(absoluteUris(line)).append('\n');
                continue;
            }
            if (firstUri) {
                // Decided by the first URI alone, so a relative first URI gives false even if
                // later ones are absolute.
                playlist.absolutePath = line.startsWith("http");
                firstUri = false;
            }
            String segId = "0-" + sn;
            String name = segId + ".ts";
            // The map keeps the original URI resolved against baseUrl, while the playlist text
            // carries only the local name.
            playlist.segMap.put(name, new Segment(segId, new URL(baseUrl, line).toString(), duration));
            out.append(name).append('\n');
            sn++;
        }
        playlist.m3u8String = out.toString();
        // An EXT-X-ENDLIST anywhere in the text marks the playlist as not live.
        playlist.live = !text.contains("#EXT-X-ENDLIST");
        return playlist;
    }

    private String absoluteUris(String tag) throws MalformedURLException {
        Matcher matcher = URI_ATTRIBUTE.matcher(tag);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String uri = new URL(baseUrl, matcher.group(1)).toString();
            // quoteReplacement keeps any $ or \ in the resolved URL from being read as a group
            // reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement("URI=\"" + uri + "\""));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
