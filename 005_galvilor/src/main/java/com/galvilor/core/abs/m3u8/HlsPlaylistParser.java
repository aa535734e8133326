/*
 * Turns playlist bytes into a master or media playlist in a single pass over trimmed lines. parse
 * checks the #EXTM3U header, picks master if any line has #EXT-X-STREAM-INF, and turns number
 * parse failures into IOException. Both paths collect #EXT-X-DEFINE variables as they go,
 * substitute them into the URI lines that follow, and resolve each URI against the playlist URL.
 * The media path numbers segments from the media sequence and keys them by absolute URL without
 * the query.
 */
package com.galvilor.core.abs.m3u8;

import android.net.Uri;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an HLS playlist (RFC 8216) into a {@link MasterPlaylist} or a {@link MediaPlaylist}, reading only the tags
 * the proxy uses. Relative URIs are resolved against the URL the playlist was loaded from.
 */
public class HlsPlaylistParser {

    private static final String TAG_PLAYLIST_HEADER = "#EXTM3U";
    private static final String TAG_STREAM_INF = "#EXT-X-STREAM-INF";
    private static final String TAG_INDEPENDENT_SEGMENTS = "#EXT-X-INDEPENDENT-SEGMENTS";
    private static final String TAG_DEFINE = "#EXT-X-DEFINE:";
    private static final String TAG_TARGET_DURATION = "#EXT-X-TARGETDURATION:";
    private static final String TAG_MEDIA_SEQUENCE = "#EXT-X-MEDIA-SEQUENCE:";
    private static final String TAG_MEDIA_DURATION = "#EXTINF:";
    private static final String TAG_ENDLIST = "#EXT-X-ENDLIST";

    /**
     * One attribute of an attribute list: NAME=value or NAME="quoted value".
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
    /**
     * Matches {$name} and captures the name, for example host in {$host}.
     */
    private static final Pattern VARIABLE_REFERENCE = Pattern.compile("\\{\\$([a-zA-Z0-9\\-_]+)\\}");

    public HlsPlaylistParser() {
    }

    /**
     * Parses a playlist.
     *
     * @param url  the URL the playlist was loaded from
     * @param data the playlist bytes
     * @return a {@link MasterPlaylist} if the playlist has #EXT-X-STREAM-INF, else a {@link MediaPlaylist}
     * @throws IOException if the data is not an m3u8 playlist or a tag the parser reads is malformed
     */
    public HlsPlaylist parse(String url, byte[] data) throws IOException {
        List<String> lines = readLines(data);
        // Empty or header-less data is rejected before any tag is read; readLines has already
        // dropped a byte order mark and leading blanks.
        if (lines.isEmpty() || !lines.get(0).startsWith(TAG_PLAYLIST_HEADER)) {
            throw new IOException("Not an m3u8 playlist (no " + TAG_PLAYLIST_HEADER + " header): " + url);
        }
        try {
            for (String line : lines) {
                // One #EXT-X-STREAM-INF anywhere makes the whole playlist a master playlist.
                if (line.startsWith(TAG_STREAM_INF)) {
                    return parseMasterPlaylist(url, lines);
                }
            }
            return parseMediaPlaylist(url, lines);
        } catch (NumberFormatException e) {
            throw new IOException("Malformed playlist " + url, e);
        }
    }

    private MasterPlaylist parseMasterPlaylist(String url, List<String> lines) throws IOException {
        List<MasterPlaylist.Variant> variants = new ArrayList<>();
        Map<String, String> variableDefinitions = new HashMap<>();
        boolean hasIndependentSegments = false;
        String streamInf = null;
        for (String line : lines) {
            if (line.startsWith(TAG_DEFINE)) {
                parseDefine(line, variableDefinitions);
            } else if (line.startsWith(TAG_INDEPENDENT_SEGMENTS)) {
                hasIndependentSegments = true;
            } else if (line.startsWith(TAG_STREAM_INF)) {
                // Kept until the next URI line, which is the variant it describes. Tags in between
                // are skipped, and a later STREAM-INF replaces it.
                streamInf = line;
            } else if (!line.startsWith("#") && streamInf != null) {
                String bandwidth = parseAttributes(streamInf).get("BANDWIDTH");
                if (bandwidth == null) {
                    throw new IOException("#EXT-X-STREAM-INF without BANDWIDTH in " + url);
                }
                String uri = resolve(url, replaceVariableReferences(line, variableDefinitions));
                // BANDWIDTH must fit an int; otherwise NumberFormatException is thrown, and parse
                // turns it into IOException.
                variants.add(new MasterPlaylist.Variant(Uri.parse(uri), Integer.parseInt(bandwidth)));
                // Cleared so one STREAM-INF yields at most one variant.
                streamInf = null;
            }
        }
        return new MasterPlaylist(url, variants, hasIndependentSegments, variableDefinitions);
    }

    private MediaPlaylist parseMediaPlaylist(String url, List<String> lines) throws IOException {
        Map<String, String> variableDefinitions = new HashMap<>();
        Map<String, MediaPlaylist.Segment> uriToSegmentMap = new LinkedHashMap<>();
        boolean hasIndependentSegments = false;
        boolean hasEndTag = false;
        long targetDurationUs = 0;
        long mediaSequence = 0;
        long segmentDurationUs = 0;
        int segmentCount = 0;
        for (String line : lines) {
            if (line.startsWith(TAG_DEFINE)) {
                parseDefine(line, variableDefinitions);
            } else if (line.startsWith(TAG_INDEPENDENT_SEGMENTS)) {
                hasIndependentSegments = true;
            } else if (line.startsWith(TAG_TARGET_DURATION)) {
                // Converts whole seconds to microseconds: TARGETDURATION:6 gives 6000000, and a
                // fractional value fails to parse.
                targetDurationUs = Long.parseLong(valueOf(line, TAG_TARGET_DURATION)) * 1000000L;
            } else if (line.startsWith(TAG_MEDIA_SEQUENCE)) {
                mediaSequence = Long.parseLong(valueOf(line, TAG_MEDIA_SEQUENCE));
            } else if (line.startsWith(TAG_MEDIA_DURATION)) {
                String value = valueOf(line, TAG_MEDIA_DURATION);
                int comma = value.indexOf(',');
                String duration = comma >= 0 ? value.substring(0, comma).trim() : value;
                // For #EXTINF:4.5,title the text before the comma, 4.5, gives 4500000 µs; the cast
                // drops any fraction of a microsecond.
                segmentDurationUs = (long) (Double.parseDouble(duration) * 1000000);
            } else if (line.startsWith(TAG_ENDLIST)) {
                hasEndTag = true;
            } else if (!line.startsWith("#")) {
                String uri = resolve(url, replaceVariableReferences(line, variableDefinitions));
                // Keyed as the proxy looks segments up: the absolute URL without its query. Segments that
                // share one URL (#EXT-X-BYTERANGE) share one key, and the last of them stays.
                String key = uri.split("\\?")[0];
                // The SN is the media sequence plus the segment's index: with MEDIA-SEQUENCE:100
                // the third URI gets 102. LinkedHashMap keeps playlist order, and a repeated key
                // keeps its first position.
                uriToSegmentMap.put(key, new MediaPlaylist.Segment(mediaSequence + segmentCount, url, segmentDurationUs));
                segmentCount++;
                // Reset so a URI with no #EXTINF of its own gets duration 0, not the previous
                // segment's.
                segmentDurationUs = 0;
            }
        }
        // The last SN, 102 in that example; with no segments it is mediaSequence - 1.
        long endSN = mediaSequence + segmentCount - 1;
        return new MediaPlaylist(url, hasIndependentSegments, hasEndTag, targetDurationUs, uriToSegmentMap, endSN);
    }

    /**
     * Splits the playlist into trimmed, non-empty lines, dropping a leading byte order mark.
     */
    private static List<String> readLines(byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        // A leading BOM would stop the header check from matching.
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        List<String> lines = new ArrayList<>();
        // Accepts CRLF, CR or LF line endings.
        for (String line : text.split("\r\n|\r|\n")) {
            line = line.trim();
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static String valueOf(String line, String tag) {
        return line.substring(tag.length()).trim();
    }

    private static Map<String, String> parseAttributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        // Attributes start after the first colon, so a tag without one has none.
        int colon = line.indexOf(':');
        if (colon < 0) {
            return attributes;
        }
        Matcher matcher = ATTRIBUTE.matcher(line.substring(colon + 1));
        while (matcher.find()) {
            String value = matcher.group(2).trim();
            // Quotes are stripped, so CODECS="a,b" becomes a,b; the quoted alternative in
            // ATTRIBUTE lets the comma stay inside the value.
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            attributes.put(matcher.group(1), value);
        }
        return attributes;
    }

    /**
     * Reads an #EXT-X-DEFINE:NAME="...",VALUE="..." tag into the variable definitions.
     */
    private static void parseDefine(String line, Map<String, String> variableDefinitions) {
        Map<String, String> attributes = parseAttributes(line);
        String name = attributes.get("NAME");
        String value = attributes.get("VALUE");
        // Forms without both NAME and VALUE are skipped, and definitions apply only to lines after
        // them.
        if (name != null && value != null) {
            variableDefinitions.put(name, value);
        }
    }

    private static String replaceVariableReferences(String text, Map<String, String> variableDefinitions) {
        // With no definitions the text is returned unchanged and the regex is skipped.
        if (variableDefinitions.isEmpty()) {
            return text;
        }
        Matcher matcher = VARIABLE_REFERENCE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String value = variableDefinitions.get(matcher.group(1));
            // quoteReplacement keeps $ and \ in a value literal. An undefined reference is left as
            // written, so {$x} stays {$x}.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static String resolve(String baseUrl, String uri) throws IOException {
        // Uses java.net.URL resolution: seg1.ts against a playlist at .../live/index.m3u8 gives
        // .../live/seg1.ts, and an absolute URI stands as is.
        return new URL(new URL(baseUrl), uri).toString();
    }
}
