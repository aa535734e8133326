// Stand-in for open-m3u8's MediaParseState (com.iheartradio.m3u8), renamed; mediaSequenceNumber is named mediaSequence.
package com.galvilor.core.m3u8;

import com.iheartradio.m3u8.data.EncryptionData;
import com.iheartradio.m3u8.data.TrackInfo;

public class MediaParseState {

    public int mediaSequence;
    /**
     * Of the last EXTINF.
     */
    public TrackInfo trackInfo;
    /**
     * Of the last EXT-X-KEY.
     */
    public EncryptionData encryptionData;
    public boolean endOfList;
}
