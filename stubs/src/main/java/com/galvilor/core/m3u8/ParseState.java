// Stand-in for open-m3u8's ParseState (com.iheartradio.m3u8), renamed; getMedia/getMaster are named getMediaState/getMasterState.
package com.galvilor.core.m3u8;

import com.galvilor.core.m3u8.data.Playlist;
import com.iheartradio.m3u8.Encoding;

/**
 * What the tag parsers have found so far. The first media or master tag decides the playlist
 * type; a tag of the other type is then an error.
 */
public class ParseState {

    public final Encoding encoding;
    private MediaParseState mediaState;
    private MasterParseState masterState;

    public ParseState(Encoding encoding) {
        this.encoding = encoding;
    }

    public boolean isMedia() {
        return mediaState != null;
    }

    public boolean isMaster() {
        return masterState != null;
    }

    public MediaParseState getMediaState() {
        return mediaState;
    }

    public MasterParseState getMasterState() {
        return masterState;
    }

    public void setMedia() throws ParseException {
        if (isMaster()) {
            throw ParseException.create(ParseExceptionType.MEDIA_IN_MASTER, null);
        }
        if (mediaState == null) {
            mediaState = new MediaParseState();
        }
    }

    public void setMaster() throws ParseException {
        if (isMedia()) {
            throw ParseException.create(ParseExceptionType.MASTER_IN_MEDIA, null);
        }
        if (masterState == null) {
            masterState = new MasterParseState();
        }
    }

    /**
     * A media playlist may have no tracks: the part reads its segments itself.
     */
    public Playlist buildPlaylist() throws ParseException {
        if (isMaster()) {
            return new Playlist(masterState.buildPlaylist(), false);
        } else if (isMedia()) {
            // open-m3u8 builds the media playlist here; this stub keeps no media data, so
            // getMediaPlaylist gives null.
            return new Playlist(null, true);
        }
        throw ParseException.create(ParseExceptionType.UNKNOWN_PLAYLIST_TYPE, null);
    }
}
