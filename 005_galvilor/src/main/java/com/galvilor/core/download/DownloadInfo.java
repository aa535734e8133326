package com.galvilor.core.download;

import java.io.File;

/**
 * What the app learns of a file download when it starts or resumes it.
 */
public class DownloadInfo {

    public final long length;
    public final String url;
    public final String fileName;
    /**
     * Where the file is once complete; until then its bytes are in this name plus ".download".
     */
    public final File file;
    /**
     * These are final values captured when the object is built; they do not follow the download
     * afterwards.
     */
    public final boolean completed;
    public final boolean downloading;
    public final String mime;

    /**
     * completed and downloading are independent flags, both passed in by the caller.
     */
    public DownloadInfo(long length, String url, String fileName, File file, boolean completed, boolean downloading, String mime) {
        this.length = length;
        this.url = url;
        this.fileName = fileName;
        this.file = file;
        this.completed = completed;
        this.downloading = downloading;
        this.mime = mime;
    }

    @Override
    public String toString() {
        return "DownloadInfo{url='" + url + "', file=" + file + ", length=" + length + ", completed=" + completed
                + ", downloading=" + downloading + ", mime='" + mime + "'}";
    }
}
