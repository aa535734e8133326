package com.galvilor.core.p2p;

/**
 * Header of a PIECE message: the segment or piece that follows and in how many binary packets.
 */
public class PieceMessage {

    public final long sn;
    public final String segId;
    /** Total bytes of the piece. */
    public final int size;
    /** Number of binary packets that follow. */
    public final int attachments;
    /** Same value as {@link #attachments}, under the name IdScheduler reads. */
    public final int packetCount;

    /**
     * attachments is stored under both names from the one argument, so the two always agree.
     */
    public PieceMessage(long sn, String segId, int size, int attachments) {
        this.sn = sn;
        this.segId = segId;
        this.size = size;
        this.attachments = attachments;
        this.packetCount = attachments;
    }
}
