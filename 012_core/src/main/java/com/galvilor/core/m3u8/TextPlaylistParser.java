/*
 * Makes one pass over the lines. Tags update either local variables or the ParserState of a
 * ParseContext, and each non-tag line becomes a variant (master) or a track plus a Segment
 * (media). Tags set the master or media flag, and having both fails at once. After the loop, a
 * Playlist is built for whichever kind was seen. The URI handler is called once per media URI
 * line, and segMap pairs state.tracks and segments by index, so the two lists must stay in step.
 */
package com.galvilor.core.m3u8;

import com.galvilor.core.m3u8.data.ByteRange;
import com.galvilor.core.m3u8.data.IFrameStream;
import com.galvilor.core.m3u8.data.MapInfo;
import com.galvilor.core.m3u8.data.MasterPlaylist;
import com.galvilor.core.m3u8.data.MediaPlaylistData;
import com.galvilor.core.m3u8.data.MediaRendition;
import com.galvilor.core.m3u8.data.MediaType;
import com.galvilor.core.m3u8.data.Playlist;
import com.galvilor.core.m3u8.data.TrackSegment;
import com.galvilor.core.m3u8.data.Variant;
import com.galvilor.core.segment.Segment;
import com.iheartradio.m3u8.data.EncryptionData;
import com.iheartradio.m3u8.data.EncryptionMethod;
import com.iheartradio.m3u8.data.StartData;
import com.iheartradio.m3u8.data.StreamInfo;
import com.iheartradio.m3u8.data.TrackInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the bytes of an HLS playlist into a Playlist. A media playlist also gets its text
 * (m3u8String), its live flag (no EXT-X-ENDLIST) and a segMap from each segment's file name to
 * a Segment whose SN counts from EXT-X-MEDIA-SEQUENCE. Tags it does not know are skipped.
 */
class TextPlaylistParser {

    private static final String EXTM3U = "#EXTM3U";

    private final String text;
    private final URL baseUrl;
    /**
     * One handler is reused for every URI line; it reads and updates the shared context.
     */
    private final LineHandler uriHandler = new UriLineHandler();

    TextPlaylistParser(byte[] source, Format format, Encoding encoding, URL baseUrl) {
        // Any other format fails when the parser is built, before parse is called.
        if (format != Format.EXT_M3U) {
            throw new IllegalArgumentException("unsupported format " + format);
        }
        // The charset is looked up by the name from encoding.getValue(); a name Charset does not
        // know throws here in the constructor.
        String decoded = new String(source, Charset.forName(encoding.getValue()));
        // A UTF-8 byte order mark is not part of the first line.
        this.text = decoded.startsWith("\uFEFF") ? decoded.substring(1) : decoded;
        this.baseUrl = baseUrl;
    }

    Playlist parse() throws ParseException {
        // Splits on LF or CRLF; a lone CR stays inside a line, and String.split drops trailing
        // empty strings.
        String[] lines = text.split("\r?\n");
        // extended is true only when the first line is #EXTM3U; an #EXTM3U further down is skipped
        // by the loop and does not set it.
        boolean extended = lines.length > 0 && lines[0].trim().equals(EXTM3U);
        ParseContext context = new ParseContext(extended);
        ParserState state = context.getState();

        boolean master = false;
        boolean media = false;
        List<Variant> variants = new ArrayList<>();
        List<IFrameStream> iFrameStreams = new ArrayList<>();
        List<MediaRendition> renditions = new ArrayList<>();
        // Holds the latest EXT-X-STREAM-INF until the next URI line takes it; a variant URI with
        // no tag before it gets null info.
        StreamInfo pendingInfo = null;
        StartData startData = null;
        // Version 1 applies when there is no EXT-X-VERSION tag.
        int version = 1;
        long mediaSequence = 0;
        boolean endList = false;
        List<Segment> segments = new ArrayList<>();

        for (String raw : lines) {
            String line = raw.trim();
            // Blank lines, and #EXTM3U wherever it appears, add nothing.
            if (line.isEmpty() || line.equals(EXTM3U)) {
                continue;
            }
            if (line.startsWith("#")) {
                // Only lines starting with "#EXT" are read as tags; names the switch does not list
                // fall to default and set neither flag.
                if (!line.startsWith("#EXT")) {
                    continue;   // a comment
                }
                String tag = tagName(line);
                // data is everything after the first colon: "#EXTINF:4.0,title" gives "4.0,title",
                // and a tag with no colon gives "".
                String data = line.indexOf(':') < 0 ? "" : line.substring(line.indexOf(':') + 1);
                try {
                    // Master tags set master and media tags set media; the mix check after the
                    // switch relies on this split.
                    switch (tag) {
                        case "EXT-X-VERSION":
                            version = Integer.parseInt(data.trim());
                            break;
                        case "EXT-X-STREAM-INF":
                            master = true;
                            StreamInfo.Builder info = new StreamInfo.Builder()
                                    .withBandwidth(intAttribute(data, "BANDWIDTH"));
                            // AVERAGE-BANDWIDTH is set only when present, so an absent one is not
                            // passed to the builder as -1.
                            if (attribute(data, "AVERAGE-BANDWIDTH") != null) {
                                info.withAverageBandwidth(intAttribute(data, "AVERAGE-BANDWIDTH"));
                            }
                            pendingInfo = info.build();
                            break;
                        case "EXT-X-I-FRAME-STREAM-INF":
                            master = true;
                            // The URI may be null, and either bandwidth is -1 when missing.
                            iFrameStreams.add(new IFrameStream(attribute(data, "URI"),
                                    intAttribute(data, "BANDWIDTH"), intAttribute(data, "AVERAGE-BANDWIDTH")));
                            break;
                        case "EXT-X-MEDIA":
                            master = true;
                            // DEFAULT, AUTOSELECT and FORCED are true only for the exact value
                            // "YES"; any other value or none gives false.
                            renditions.add(new MediaRendition.Builder()
                                    .withType(MediaType.fromValue(attribute(data, "TYPE")))
                                    .withGroupId(attribute(data, "GROUP-ID"))
                                    .withName(attribute(data, "NAME"))
                                    .withUri(attribute(data, "URI"))
                                    .withInStreamId(attribute(data, "INSTREAM-ID"))
                                    .withDefault("YES".equals(attribute(data, "DEFAULT")))
                                    .withAutoSelect("YES".equals(attribute(data, "AUTOSELECT")))
                                    .withForced("YES".equals(attribute(data, "FORCED")))
                                    .build());
                            break;
                        case "EXTINF":
                            media = true;
                            // "4.0,seg" gives duration 4.0 and title "seg", "4.0," gives title "",
                            // and "4.0" gives title null. A duration that is not a float becomes
                            // BAD_EXT_TAG_FORMAT.
                            int comma = data.indexOf(',');
                            String duration = comma < 0 ? data : data.substring(0, comma);
                            state.trackInfo = new TrackInfo(Float.parseFloat(duration.trim()),
                                    comma < 0 ? null : data.substring(comma + 1));
                            break;
                        case "EXT-X-KEY":
                            media = true;
                            String method = attribute(data, "METHOD");
                            // METHOD=NONE ends encryption for the segments that follow.
                            state.encryptionData = "NONE".equals(method) ? null : new EncryptionData.Builder()
                                    .withMethod(EncryptionMethod.fromValue(method))
                                    .withUri(attribute(data, "URI"))
                                    .build();
                            break;
                        case "EXT-X-MAP":
                            media = true;
                            // Only the URI is kept from EXT-X-MAP; its BYTERANGE attribute is not
                            // read.
                            state.mapInfo = new MapInfo(attribute(data, "URI"));
                            break;
                        case "EXT-X-BYTERANGE":
                            media = true;
                            // "1000@200" gives length 1000 at offset 200.
                            state.byteRange = byteRange(data.trim());
                            break;
                        case "EXT-X-PROGRAM-DATE-TIME":
                            media = true;
                            // Kept as the raw text; it is not parsed as a date.
                            state.programDateTime = data.trim();
                            break;
                        case "EXT-X-DISCONTINUITY":
                            media = true;
                            state.hasDiscontinuity = true;
                            break;
                        case "EXT-X-START":
                            media = true;
                            String offset = attribute(data, "TIME-OFFSET");
                            // A missing TIME-OFFSET gives NaN.
                            startData = new StartData(offset == null ? Float.NaN : Float.parseFloat(offset),
                                    "YES".equals(attribute(data, "PRECISE")));
                            break;
                        case "EXT-X-MEDIA-SEQUENCE":
                            media = true;
                            // The SN is computed when each URI line is reached, so this value
                            // counts only for segments listed after the tag.
                            mediaSequence = Long.parseLong(data.trim());
                            break;
                        case "EXT-X-ENDLIST":
                            media = true;
                            endList = true;
                            break;
                        case "EXT-X-TARGETDURATION":
                        // These tags only mark the playlist as media; their values are not read.
                        case "EXT-X-PLAYLIST-TYPE":
                        case "EXT-X-I-FRAMES-ONLY":
                        case "EXT-X-ALLOW-CACHE":
                        case "EXT-X-DISCONTINUITY-SEQUENCE":
                            media = true;
                            break;
                        default:
                            break;
                    }
                } catch (NumberFormatException e) {
                    // A NumberFormatException from any tag becomes BAD_EXT_TAG_FORMAT naming the
                    // tag and line; other exceptions are not caught here.
                    throw ParseException.create(ParseExceptionType.BAD_EXT_TAG_FORMAT, tag, line);
                }
                // Checked after every tag, so the first tag that mixes the two kinds fails, naming
                // that line. For example, an EXTINF in a master playlist fails here.
                if (master && media) {
                    throw ParseException.create(ParseExceptionType.MASTER_IN_MEDIA, line);
                }
            } else if (master) {
                // Each URI line in a master playlist becomes a variant with the pending info,
                // which is then cleared for the next one.
                variants.add(new Variant.Builder().withUri(line).withInfo(pendingInfo).build());
                pendingInfo = null;
            } else {
                // A URI line before any master tag makes the playlist a media playlist, so a later
                // master tag fails the mix check.
                media = true;
                // Takes the duration from the most recent EXTINF, or 0 if none has been seen.
                float duration = state.trackInfo == null ? 0 : state.trackInfo.duration;
                uriHandler.handle(line, context);
                // With EXT-X-MEDIA-SEQUENCE:10, the first URI gets SN 10 and the second gets 11.
                long sn = mediaSequence + segments.size();
                segments.add(new Segment(0, sn, resolve(line), duration));
            }
        }

        Playlist playlist;
        // master and media cannot both be true here, because the loop throws as soon as both are
        // set.
        if (master) {
            playlist = new Playlist(new MasterPlaylist(variants, iFrameStreams, renditions), null, extended, version);
        } else if (media) {
            playlist = new Playlist(null, new MediaPlaylistData(state.tracks, startData), extended, version);
            playlist.m3u8String = text;
            playlist.live = !endList;
            // The key is the text after the last '/' of the track's URI, so "a/s3.ts" is stored
            // under "s3.ts"; the same file name in two directories gives one key.
            for (int i = 0; i < segments.size(); i++) {
                String uri = state.tracks.get(i).getUri();
                playlist.segMap.put(uri.substring(uri.lastIndexOf('/') + 1), segments.get(i));
            }
        } else {
            // Reached when no line set either flag, such as a text with only #EXTM3U and comments.
            throw ParseException.create(ParseExceptionType.UNKNOWN_PLAYLIST_TYPE, null);
        }
        return playlist;
    }

    /**
     * "#EXTINF:9.0," gives "EXTINF".
     */
    private static String tagName(String line) {
        int colon = line.indexOf(':');
        return colon < 0 ? line.substring(1) : line.substring(1, colon);
    }

    /**
     * The value of name in an attribute list such as "A=1,B="x,y"", unquoted, or null.
     */
    private static String attribute(String data, String name) {
        // The name must start the list or follow a comma, so BANDWIDTH is not found inside
        // AVERAGE-BANDWIDTH=700000, where a "-" comes before it. A quoted value is returned from
        // group 2 without its quotes and may contain commas. An unquoted value runs up to the next
        // comma.
        Matcher m = Pattern.compile("(?:^|,)\\s*" + Pattern.quote(name) + "=(\"([^\"]*)\"|[^,]*)").matcher(data);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    /**
     * -1 when the attribute is absent.
     */
    private static int intAttribute(String data, String name) {
        String value = attribute(data, name);
        // A value that is not an int throws NumberFormatException, which parse turns into
        // BAD_EXT_TAG_FORMAT.
        return value == null ? -1 : Integer.parseInt(value.trim());
    }

    /**
     * "1000@200" or "1000".
     */
    private static ByteRange byteRange(String value) {
        int at = value.indexOf('@');
        // Without '@' the offset is null: "100" gives length 100 and no offset.
        if (at < 0) {
            return new ByteRange(Long.parseLong(value), null);
        }
        return new ByteRange(Long.parseLong(value.substring(0, at)), Long.parseLong(value.substring(at + 1)));
    }

    private String resolve(String uri) {
        try {
            // With no base, the URI stays as written, and one that cannot be resolved is also kept
            // as written.
            return baseUrl == null ? uri : new URL(baseUrl, uri).toString();
        } catch (MalformedURLException e) {
            return uri;
        }
    }
}
