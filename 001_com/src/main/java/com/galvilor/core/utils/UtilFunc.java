package com.galvilor.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class UtilFunc {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static byte[] mergeBytes(byte[] first, byte[] second) {
        byte[] merged = new byte[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    /**
     * False for an empty body or a text reply (an error page), true for media.
     */
    public static boolean isVideoContentType(String contentType, int length) {
        if (contentType != null) {
            String type = contentType.toLowerCase();
            if (type.startsWith("text/") || type.contains("html") || type.contains("json") || type.contains("xml")) {
                return false;
            }
        }
        return isVideoContentType(length);
    }

    public static boolean isVideoContentType(int length) {
        return length > 0;
    }

    /**
     * Inflates zlib-deflated bytes, such as a compressed signaling frame. Returns an empty array
     * when they cannot be inflated.
     */
    public static byte[] decompress(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        byte[] buf = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return new byte[0];
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            return new byte[0];
        } finally {
            inflater.end();
        }
    }

    /**
     * The host of a tracker address, e.g. "tracker.example.com" for
     * "https://tracker.example.com:8443/v1"; the address itself if it has no host.
     */
    public static String getAnnounceHost(String announce) {
        try {
            String host = new java.net.URI(announce).getHost();
            return host != null ? host : announce;
        } catch (java.net.URISyntaxException | NullPointerException e) {
            return announce;
        }
    }

    public static String byteToString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static String getStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Peers watching one stream meet in one channel: the id hashes the video id (or the URL
     * without its query) with the signaling address and the protocol version.
     */
    public static String getChannelIdHls(String url, String wsAddr, String protocolVersion, String videoId, String prefix) {
        return getChannelId("hls", url, wsAddr, protocolVersion, videoId, prefix);
    }

    /**
     * As getChannelIdHls, for a progressive MP4 stream. The piece length is hashed too: only
     * peers cutting the file into the same pieces can share them.
     */
    public static String getChannelIdMp4(String url, String wsAddr, String protocolVersion, String videoId, String prefix, long pieceLength) {
        return getChannelId("mp4", url, wsAddr, protocolVersion + "|" + pieceLength, videoId, prefix);
    }

    /**
     * As getChannelIdMp4, for a file download; "file" keeps its channels apart from MP4 ones.
     */
    public static String getChannelIdFile(String url, String wsAddr, String protocolVersion, String fileId, String prefix, long pieceLength) {
        return getChannelId("file", url, wsAddr, protocolVersion + "|" + pieceLength, fileId, prefix);
    }

    /**
     * As getChannelIdHls, for a DASH stream; "dash" keeps its channels apart from HLS ones.
     */
    public static String getChannelIdDash(String url, String wsAddr, String protocolVersion, String videoId, String prefix) {
        return getChannelId("dash", url, wsAddr, protocolVersion, videoId, prefix);
    }

    private static String getChannelId(String type, String url, String wsAddr, String protocolVersion, String videoId, String prefix) {
        String source = videoId != null && !videoId.isEmpty() ? videoId : url.split("\\?")[0];
        String channelId = md5Hex(type + "|" + source + "|" + wsAddr + "|" + protocolVersion);
        return prefix != null ? prefix + channelId : channelId;
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
