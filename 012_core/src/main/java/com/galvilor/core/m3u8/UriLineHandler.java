/*
 * Handles a playlist line that is a segment URI by building one TrackSegment from the tag values
 * collected in the parse state since the previous URI. It adds that segment to the state's track
 * list and clears the per-segment values before the next URI.
 */
package com.galvilor.core.m3u8;

import com.galvilor.core.m3u8.data.TrackSegment;

class UriLineHandler implements LineHandler {

  @Override
  public void handle(String line, ParseContext context) throws ParseException {
    TrackSegment.Builder builder = new TrackSegment.Builder();

    ParserState state = context.getState();

    boolean isExtinf = context.isExtended();
    // In an extended playlist, a URI must follow its EXTINF tag; otherwise parsing fails with
    // MISSING_TRACK_INFO.
    if (isExtinf && state.trackInfo == null) {
      throw ParseException.create(
          ParseExceptionType.MISSING_TRACK_INFO, line);
    }
    state.tracks.add(builder.withUri(line)
        .withTrackInfo(state.trackInfo)
        .withEncryptionData(state.encryptionData)
        .withProgramDateTime(state.programDateTime)
        .withDiscontinuity(state.hasDiscontinuity)
        .withMapInfo(state.mapInfo)
        .withByteRange(state.byteRange)
        .build());

    // Encryption data is not reset, so a key applies to every later segment until another key tag
    // replaces it.
    state.trackInfo = null;
    state.programDateTime = null;
    state.hasDiscontinuity = false;
    state.mapInfo = null;
    state.byteRange = null;
  }
}
