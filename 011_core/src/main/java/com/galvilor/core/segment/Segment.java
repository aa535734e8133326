/*
 * Holds one media segment: its quality level, sequence number, id, URL, duration, content type and
 * downloaded bytes. It is Serializable, so a whole Segment, buffer included, can be written to an
 * object stream. One static default content type is shared by all instances and copied into each
 * new one when it is constructed.
 */
package com.galvilor.core.segment;

import com.orhanobut.logger.Logger;

import java.io.Serializable;

public class Segment implements Serializable {
    private int level;          // 清晰度等级
    private String segId;       // 资源标识符
    private long SN;
    private String contentType; // video/mp2t等
    private float duration;
    private String urlString;
    private byte[] buffer;
    /**
     * HttpLoader overwrites this with the content type of each successful reply.
     */
    private static String defaultContentType = "video/mp2t";

    public static String getDefaultContentType() {
        return defaultContentType;
    }

    public static void setDefaultContentType(String defaultContentType) {
        Segment.defaultContentType = defaultContentType;
    }

    public Segment(int level, long SN, String segId) {
        contentType = defaultContentType;
        this.level = level;
        this.SN = SN;
        this.segId = segId;
    }

    /**
     * The id must have the form level-SN; parseSegId explains the parsing.
     */
    public Segment(String segId) {
        contentType = defaultContentType;
        parseSegId(segId);
    }

    public Segment(String segId, String urlString) {
        contentType = defaultContentType;
        parseSegId(segId);
        this.urlString = urlString;
    }

    public Segment(String segId, String urlString, float duration) {
        contentType = defaultContentType;
        parseSegId(segId);
        this.urlString = urlString;
        this.duration = duration;
    }

    /**
     * The id is split on '-' and the first two parts are parsed. For example, "2-1057" gives level
     * 2 and SN 1057, and any parts after the second are ignored. An id with no dash throws
     * ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
     */
    private void parseSegId(String segId) {
        this.segId = segId;
        String[] items = segId.split("-");
        this.level = Integer.parseInt(items[0]);
        this.SN = Long.parseLong(items[1]);
        Logger.d("level %d SN %d", this.level, this.SN);
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public int getLevel() {
        return level;
    }

    public long getSN() {
        return SN;
    }

    public String getSegId() {
        return segId;
    }

    public String getUrlString() {
        return urlString;
    }

    public float getDuration() {
        return duration;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }
}
