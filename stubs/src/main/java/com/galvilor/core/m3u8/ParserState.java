// Stand-in for open-m3u8's MediaParseState (com.iheartradio.m3u8), renamed.
package com.galvilor.core.m3u8;

import com.galvilor.core.m3u8.data.ByteRange;
import com.galvilor.core.m3u8.data.MapInfo;
import com.galvilor.core.m3u8.data.TrackSegment;
import com.iheartradio.m3u8.data.EncryptionData;
import com.iheartradio.m3u8.data.TrackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The media segments found so far, and the tag values seen since the last URI line, which the
 * next segment takes.
 */
public class ParserState {

    public final List<TrackSegment> tracks = new ArrayList<>();
    /**
     * Of the last EXTINF.
     */
    public TrackInfo trackInfo;
    /**
     * Of the last EXT-X-KEY; it applies to every later segment until replaced.
     */
    public EncryptionData encryptionData;
    public String programDateTime;
    public boolean hasDiscontinuity;
    public MapInfo mapInfo;
    public ByteRange byteRange;
}
