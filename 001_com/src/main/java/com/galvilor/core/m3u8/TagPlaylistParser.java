/*
 * Parses an M3U8 playlist line by line, building a Playlist and a rewritten copy of its text in
 * playlistBuilder. Tags are copied and handed to the parsers registered in the constructor, master
 * URI lines become variants, and media URI lines are resolved against baseUrl and written either
 * as absolute URLs or as proxy paths carrying index, duration and the encoded source URL. A VOD
 * playlist with relative segment paths instead returns its original text with the first segment
 * URIs made absolute and leaves the rest to PlaylistBodyTask, which shares this object's reader,
 * segment map and counter. Results are also published to static state in Parser and TrackerClient.
 */
package com.galvilor.core.m3u8;

import com.galvilor.core.m3u8.data.Playlist;
import com.galvilor.core.m3u8.data.Variant;
import com.galvilor.core.segment.Segment;
import com.galvilor.core.tracking.TrackerClient;
import com.galvilor.core.utils.FixedThreadPool;
import com.iheartradio.m3u8.Encoding;
import com.orhanobut.logger.Logger;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

class TagPlaylistParser extends AbstractPlaylistParser {
    /**
     * Lookups use getTagName's result, so a parser is found only when its getTag equals that form,
     * such as "EXTINF".
     */
    final Map<String, IExtTagParser> tagParsers = new HashMap<>();
    final ParsingMode parsingMode;
    /**
     * True once the playlist is known to end, either from EXT-X-ENDLIST found in the body or
     * parsed as a tag. It selects VOD rather than live handling.
     */
    private boolean isEndList;
    /**
     * Holds the rewritten text that becomes the content whenever the fast path is not taken.
     */
    private StringBuilder playlistBuilder;
    /**
     * Maps segment file name to Segment, and is shared with PlaylistBodyTask, which fills it in
     * the background.
     */
    HashMap<String, Segment> segments;
    /**
     * Next segment index: it starts at 0, jumps to the EXT-X-MEDIA-SEQUENCE value when that tag
     * appears, and grows by one per segment line.
     */
    int segmentIndex;
    /**
     * Makes the VOD check run only on the first media URI line.
     */
    private boolean headerParsed;
    URL baseUrl;
    /**
     * Set only on the fast path, so PlaylistBodyTask can attach the segment map to the returned
     * playlist.
     */
    Playlist playlistData;


    TagPlaylistParser(byte[] data, Encoding encoding, ParsingMode parsingMode, URL url) {
        super(data, encoding);
        this.parsingMode = parsingMode;
        this.isEndList = false;
        this.segmentIndex = 0;
        this.headerParsed = false;
        this.baseUrl = url;
        this.playlistBuilder = new StringBuilder();
        this.segments = new HashMap<>();
        // One parser per supported tag; any tag outside this list counts as unknown.
        IExtTagParser[] tagParserArray = {
                CommonTagParsers.EXTM3U,
                CommonTagParsers.EXT_X_VERSION,
                CommonTagParsers.EXT_X_INDEPENDENT_SEGMENTS,

                MediaTagParsers.EXT_X_PLAYLIST_TYPE,
                MediaTagParsers.EXT_X_PROGRAM_DATE_TIME,
                MediaTagParsers.EXT_X_START,
                MediaTagParsers.EXT_X_TARGETDURATION,
                MediaTagParsers.EXT_X_MEDIA_SEQUENCE,
                MediaTagParsers.EXT_X_I_FRAMES_ONLY,
                MasterTagParsers.EXT_X_MEDIA,
                MediaTagParsers.EXT_X_ALLOW_CACHE,
                MasterTagParsers.EXT_X_STREAM_INF,
                MasterTagParsers.EXT_X_I_FRAME_STREAM_INF,
                MediaTagParsers.EXTINF,
                MediaTagParsers.EXT_X_ENDLIST,
                MediaTagParsers.EXT_X_KEY,
                MediaTagParsers.EXT_X_MAP,
                MediaTagParsers.EXT_X_BYTERANGE
        };
        int count = tagParserArray.length;
        for (int i = 0; i < count; i++) {
            IExtTagParser tagParser = tagParserArray[i];
            this.tagParsers.put(tagParser.getTag(), tagParser);
        }
    }

    /**
     * "#EXTINF:4," is a tag and "#note" is a comment; every '#' line not starting with "#EXT" is
     * skipped.
     */
    final boolean isComment(String line) {
        return line.startsWith("#") && !isExtTag(line);
    }

    final boolean isExtTag(String line) {
        return line.startsWith("#EXT");
    }

    /**
     * Drops the leading '#' and everything from the first ':' on: "#EXTINF:9.0," gives "EXTINF",
     * and "#EXT-X-ENDLIST" stays whole.
     */
    final String getTagName(String line) {
        int firstColonIndex = line.indexOf(":");
        String tagName;
        if (firstColonIndex == -1) {
            tagName = line.substring(1);
        } else {
            tagName = line.substring(1, firstColonIndex);
        }
        return tagName;
    }

    /**
     * Percent-encodes each character outside the unreserved set as its UTF-8 bytes so the whole
     * URL fits in a query parameter: ':' becomes "%3A", '/' becomes "%2F", and 'é' becomes
     * "%C3%A9". Null or blank input is returned unchanged.
     */
    private static String encodeUrl(String url) {
        if (url == null || "".equals(url.trim())) {
            return url;
        }
        try {
            String unreserved = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.!~*'()";
            StringBuilder sb = new StringBuilder((url.length()) * 3);
            int l = url.length();
            for (int index = 0; index < l; index++) {
                String c = url.substring(index, index + 1);
                if (unreserved.indexOf(c) == -1) {
                    byte[] b = c.getBytes("utf-8");
                    StringBuilder sb2 = new StringBuilder((b.length) * 3);
                    for (int i = 0; i < b.length; i++) {
                        // The mask maps signed bytes to 0..255, and values below 16 get a leading
                        // zero, so 10 becomes "%0A".
                        int k = b[i] & 0xFF;
                        sb2.append("%");
                        if (k < 16) {
                            sb2.append("0");
                        }
                        sb2.append(Long.toString(k, 16).toUpperCase());
                    }
                    sb.append(sb2.toString());
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Throws EOFException unchecked when there is no input at all. Every ParseException gets the
     * reader's input attached before it is rethrown.
     */
    @Override
    @SneakyThrows
    public Playlist parse() {
        if (!reader.hasNext()) {
            throw new EOFException();
        }
        ParseState parseState = new ParseState(encoding);
        // Whether the first media URI line was absolute; it is published to Parser.isAbsolutePath
        // at the end.
        boolean tempIsAbsUrl = false;
        // Duration of the latest EXTINF, applied to the next segment line.
        float duration = 0;
        try {
            Playlist mediaData;
            while (reader.hasNext()) {
                String line = reader.next();
                if (line.length() == 0) {
                    continue;
                }
                if (isComment(line)) {
                    continue;
                }
                if (isExtTag(line)) {
                    playlistBuilder.append(line).append("\n");
                    String tagName = getTagName(line);
                    LineParser tagParser = tagParsers.get(tagName);
                    // An unregistered tag goes to the catch-all parser or aborts the whole parse,
                    // depending on the mode; PlaylistBodyTask skips such tags instead.
                    if (tagParser == null) {
                        if (parsingMode.allowUnknownTags) {
                            tagParser = CommonTagParsers.UNKNOWN_TAG;
                        } else {
                            throw ParseException.create(ParseExceptionType.UNSUPPORTED_EXT_TAG_DETECTED,
                                    tagName,
                                    line);
                        }
                    }
                    tagParser.parse(line, parseState);
                    // These checks run after the tag parser has filled the parse state: the media
                    // sequence resets the counter, EXTINF's duration is kept for the next URI, and
                    // the key URI is published.
                    if (tagName.equals("EXT-X-MEDIA-SEQUENCE")) {
                        segmentIndex = parseState.getMediaState().mediaSequence;
                    } else if (tagName.equals("EXTINF")) {
                        duration = parseState.getMediaState().trackInfo.duration;
                    } else if (tagName.equals("EXT-X-KEY")) {
                        Parser.keyUri = parseState.getMediaState().encryptionData.getUri();
                    }
                    if (parseState.isMedia()) {
                        // EXT-X-ENDLIST stops reading, and any later lines are ignored.
                        if (parseState.getMediaState().endOfList) {
                            isEndList = true;
                            break;
                        }
                    }
                } else {
                    // The URI after EXT-X-STREAM-INF becomes a variant carrying that tag's pending
                    // info, which is then cleared so the next variant does not reuse it.
                    if (parseState.isMaster()) {
                        playlistBuilder.append(line).append("\n");
                        Variant.Builder variantBuilder = new Variant.Builder();
                        MasterParseState masterState = parseState.getMasterState();
                        masterState.variants.add(variantBuilder.withUri(line).withInfo(masterState.pendingInfo).build());
                        masterState.pendingInfo = null;
                    } else if (parseState.isMedia()) {
                        // Runs once, on the first media URI line, and scans the reader's whole
                        // content for EXT-X-ENDLIST before any further lines are read.
                        if (!headerParsed) {
                            headerParsed = true;
                            String body;
                            body = reader.getContent();
                            tempIsAbsUrl = line.startsWith("http");
                            isEndList = (body.lastIndexOf("#EXT-X-ENDLIST") >= 0);
                            // Only VOD with relative paths takes this path; absolute-path VOD and
                            // live playlists fall through to line-by-line rewriting.
                            if (isEndList && !tempIsAbsUrl) {
                                // vod
                                Playlist result = parseState.buildPlaylist();
                                // The returned content is the original text, not the rewritten
                                // copy in playlistBuilder.
                                result.content = body;
                                TrackerClient.setIsLive(false);
                                Parser.isAbsolutePath = false;
                                playlistData = result;
                                // parse segment here
                                Segment segment;
                                if (Parser.fastStartup) {
                                    // make the first segment URLs absolute so playback can start directly
                                    int count = 0;
                                    // Starting at the current line, it skips blank and '#' lines
                                    // and replaces the first occurrence of each of up to three
                                    // segment URIs with its absolute form, so "s0.ts" under
                                    // ".../v/index.m3u8" becomes ".../v/s0.ts". Quoting keeps
                                    // characters such as '?' or '$' literal.
                                    while (true) {
                                        String nextLine;
                                        if (line.isEmpty() || line.startsWith("#")) {
                                            nextLine = reader.next();
                                        } else {
                                            URL url = new URL(baseUrl, line);
                                            result.content = result.content.replaceFirst(Pattern.quote(line),
                                                    Matcher.quoteReplacement(url.toString()));
                                            count++;
                                            segmentIndex++;
                                            // After the third URI nothing more is read, so
                                            // PlaylistBodyTask resumes at the following line.
                                            nextLine = count >= 3 ? null : reader.next();
                                        }
                                        if (count >= 3 || !reader.hasNext()) {
                                            break;
                                        }
                                        line = nextLine;
                                    }
                                } else {
                                    // Without fast startup only this first segment enters the map
                                    // here, and the rest is left to PlaylistBodyTask.
                                    URL url = new URL(baseUrl, line);
                                    segment = new Segment(0, segmentIndex, url.toString(), duration);
                                    String segmentFileName = line.substring(line.lastIndexOf('/') + 1);
                                    segments.put(segmentFileName, segment);
                                    segmentIndex++;
                                }
                                // The task continues on this reader, parseState, segments and
                                // segmentIndex concurrently with the caller.
                                FixedThreadPool.getInstance().execute(new PlaylistBodyTask(this, parseState));
                                return result;
                            }
                        }

                        // segment lines become proxy paths unless they may be fetched directly
                        URL url = new URL(baseUrl, line);
                        String key;
                        if (isEndList) {
                            // For VOD, the first three indexes counted from the media sequence
                            // stay absolute: with sequence 10, segments 10 to 12 are absolute and
                            // 13 onward are proxy paths.
                            if (Parser.fastStartup && segmentIndex < parseState.getMediaState().mediaSequence + 3) {
                                key = url.toString();
                            } else {
                                // Proxy path form: "0-13.ts?duration=4.0&url=" followed by the
                                // encoded absolute URL.
                                key = "0-" + segmentIndex + ".ts?duration=" + duration +
                                        "&url=" + encodeUrl(url.toString());
                            }
                        } else {
                            // For live playlists, when both flags are set, every segment in this
                            // playlist stays absolute.
                            if (Parser.fastStartup && Parser.isFirstRequestOfSameM3u8) {
                                key = url.toString();
                            } else {
                                key = "0-" + segmentIndex + ".ts?duration=" + duration +
                                        "&url=" + encodeUrl(url.toString());
                            }
                        }
                        segmentIndex++;

                        playlistBuilder.append(key).append("\n");
                    } else {
                        // A URI line that appears before any tag has marked the playlist as master
                        // or media fails the parse.
                        throw ParseException.create(ParseExceptionType.UNKNOWN_PLAYLIST_TYPE, line);
                    }
                }
            }
            {
                // Reached when input runs out or EXT-X-ENDLIST stops the loop. Live status is
                // reported only for non-master playlists, and the end index only when the list
                // ended.
                mediaData = parseState.buildPlaylist();
                mediaData.content = playlistBuilder.toString();
                if (!parseState.isMaster()) {
                    TrackerClient.setIsLive(!isEndList);
                }

                Parser.isAbsolutePath = tempIsAbsUrl;
                if (isEndList) {
                    Logger.i("TrackerClient.setEndSN " + segmentIndex);
                    // segmentIndex is one past the last segment's index here.
                    TrackerClient.setEndSN(segmentIndex);
                }
            }
            return mediaData;
        } catch (ParseException e) {
            e.setInput(this.reader.getInput());
            throw e;
        }
    }
}
