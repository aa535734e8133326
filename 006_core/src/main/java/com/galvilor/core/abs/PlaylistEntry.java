package com.galvilor.core.abs;

/**
 * A playlist text a peer shared, with its media sequence number.
 */
public class PlaylistEntry {

    /**
     * Both fields are final; an entry never changes after construction.
     */
    public final long seq;
    public final String data;

    public PlaylistEntry(long seq, String data) {
        this.seq = seq;
        this.data = data;
    }
}
