package com.galvilor.core.piece;

import com.galvilor.core.download.SourceInfo;

import java.io.Serializable;

/**
 * A fixed-size byte range of one source, the unit that piece schedulers load and share. Piece sn
 * covers the bytes from sn * pieceLength to the end of that length or of the source. The piece
 * length and the source are static: they hold for every piece of the process.
 */
public class Piece implements Serializable {

    /**
     * Set once for all pieces: changing either one moves the byte range and URL of every existing
     * piece. Being static, neither is serialized with a piece.
     */
    private static volatile long pieceLength;
    private static volatile SourceInfo sourceInfo;

    private final long sn;
    private byte[] buffer;

    public Piece(long sn) {
        this.sn = sn;
    }

    public Piece(long sn, byte[] buffer) {
        this.sn = sn;
        this.buffer = buffer;
    }

    public static void setPieceLength(long length) {
        pieceLength = length;
    }

    /**
     * The source whose URL and length all pieces refer to.
     */
    public static void setSourceInfo(SourceInfo info) {
        sourceInfo = info;
    }

    /**
     * The index of the piece holding the byte at startByte.
     */
    public static long getPieceIndexByStartByte(long startByte) {
        // Example with 524,288-byte pieces: byte 1,000,000 is in piece 1. A pieceLength of 0
        // throws ArithmeticException.
        return startByte / pieceLength;
    }

    /**
     * The id peers know the piece by, the same for the same sn everywhere.
     */
    public String getPieceId() {
        return "piece-" + sn;
    }

    public long getSN() {
        return sn;
    }

    public long getStartByte() {
        return sn * pieceLength;
    }

    /**
     * The last byte of the piece, inclusive; the last piece ends with the source.
     */
    public long getEndByte() {
        // Example: a source of 1,200,000 bytes with 524,288-byte pieces; piece 2 spans bytes
        // 1,048,576 to 1,199,999.
        return Math.min(getStartByte() + pieceLength, sourceInfo.length) - 1;
    }

    public String getStreamUrl() {
        return sourceInfo.url;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    /**
     * Copies the piece's bytes from index from to index to, both inclusive, to the start of dst.
     */
    public void readBuffer(int from, int to, byte[] dst) {
        // Copies to - from + 1 bytes, so dst must hold at least that many.
        System.arraycopy(buffer, from, dst, 0, to - from + 1);
    }
}
