/*
 * Submitted from the VOD fast path of TagPlaylistParser, it keeps reading the same LineReader from
 * where that path stopped. It shares that parser's segment map, index counter, base URL and parse
 * state while the caller already holds the returned playlist. Each URI line becomes a Segment with
 * the duration of the preceding EXTINF, and tags go to the registered parsers. EXT-X-ENDLIST or
 * the end of input stops the loop, and the final segment count is then reported to TrackerClient.
 */
package com.galvilor.core.m3u8;

import com.galvilor.core.segment.Segment;
import com.galvilor.core.tracking.TrackerClient;
import com.orhanobut.logger.Logger;

import java.net.MalformedURLException;
import java.net.URL;

// Reads the rest of a VOD playlist in the background and fills the segment map
class PlaylistBodyTask implements Runnable {
    final TagPlaylistParser parser;
    final ParseState parseState;

    PlaylistBodyTask(TagPlaylistParser parser, ParseState parseState) {
        this.parser = parser;
        this.parseState = parseState;
    }

    @Override
    public void run() {
        float duration = 0;
        // Attaches the shared map to the playlist already returned, so segMap readers see segments
        // as they are added.
        parser.playlistData.segMap = parser.segments;
        while (parser.reader.hasNext()) {
            // Starts empty so that a failed read counts as a blank line and is skipped.
            String line = "";
            String segmentFileName;
            try {
                line = parser.reader.next();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (line.length() == 0) {
                continue;
            }
            if (parser.isComment(line)) {
                continue;
            }
            if (!parser.isExtTag(line)) {
                URL url = null;
                try {
                    url = new URL(parser.baseUrl, line);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                // The running index continues from the fast path; for example, after three
                // rewritten lines from media sequence 0, the first segment here gets index 3.
                Segment segment = new Segment(0, parser.segmentIndex, url.toString(), duration);
                // The key is the text after the last '/', so "v/a/12.ts" gives "12.ts". A later
                // line with the same file name replaces the earlier entry.
                segmentFileName = line.substring(line.lastIndexOf('/') + 1);
                parser.segments.put(segmentFileName, segment);
                parser.segmentIndex++;
                continue;
            }

            String tag = parser.getTagName(line);
            LineParser tagParser = parser.tagParsers.get(tag);
            if (tagParser == null) {
                if (parser.parsingMode.allowUnknownTags) {
                    tagParser = CommonTagParsers.UNKNOWN_TAG;
                } else {
                    // The rest of the playlist is still read; only this tag is skipped.
                    continue;
                }
            }
            try {
                tagParser.parse(line, parseState);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The duration is carried forward to the next URI line.
            if (tag.equals("EXTINF")) {
                duration = parseState.getMediaState().trackInfo.duration;
            }

            if (parseState.getMediaState().endOfList) {
                break;
            }
        }
        // segmentIndex is one past the last segment's index at this point.
        Logger.i("TrackerClient.setEndSN " + parser.segmentIndex);
        TrackerClient.setEndSN(parser.segmentIndex);
    }
}
