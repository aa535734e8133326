/*
 * Represents one segment, identified by a level and a sequence number, with its source URL,
 * duration, payload bytes, content type and completion flag. It is Serializable, so a cache can
 * write the whole object to disk, buffer included. Constructors that take only a segment id derive
 * level and SN from that id.
 */
package com.galvilor.core.segment;

import com.orhanobut.logger.Logger;

import java.io.Serializable;

public class Segment implements Serializable {
    /**
     * Shared by all instances. Each new segment copies the value current at construction into
     * contentType, so changing it later affects only segments created afterwards.
     */
    private static String defaultContentType = "video/mp2t";

    private int level;
    private long SN;
    private String segId;
    private String urlString;
    private float duration;

    private boolean completed;

    private String contentType = defaultContentType;

    private byte[] buffer;

    public static String getDefaultContentType() {
        return defaultContentType;
    }

    public static void setDefaultContentType(String defaultContentType) {
        Segment.defaultContentType = defaultContentType;
    }

    /**
     * Stores the id as given without parsing it, so the id need not agree with level and SN.
     */
    public Segment(int level, long SN, String segId) {
        this.level = level;
        this.SN = SN;
        this.segId = segId;
    }

    public Segment(String segId) {
        this.parseSegId(segId);
    }

    public Segment(String segId, String urlString) {
        this.parseSegId(segId);
        this.urlString = urlString;
    }

    public Segment(String segId, String urlString, float duration) {
        this.parseSegId(segId);
        this.urlString = urlString;
        this.duration = duration;
    }

    /**
     * Expects an id of the form level-SN: "2-105" gives level 2 and SN 105. An id without a dash
     * throws ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException, so
     * the id-taking constructors fail on malformed ids.
     */
    private void parseSegId(String segId) {
        this.segId = segId;
        String levelStr = segId.split("-")[0];
        this.level = Integer.parseInt(levelStr);
        String sn = segId.split("-")[1];
        this.SN = Long.parseLong(sn);
        Logger.d("level %d SN %d", this.level, this.SN);
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * Records that no loader could fetch this segment: it is completed without data, and the
     * threads waiting on it wake up.
     */
    public void loaderFailed(String reason) {
        Logger.w("segment %s failed: %s", segId, reason);
        synchronized (this) {
            completed = true;
            notifyAll();
        }
    }

    public String getContentType() {
        return this.contentType;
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

    public void setBuffer(byte[] bufer) {
        buffer = bufer;
    }
}
