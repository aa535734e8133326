// Stand-in for open-m3u8's ExtendedM3uScanner (com.iheartradio.m3u8), renamed; its methods are package-private there.
package com.galvilor.core.m3u8;

import com.iheartradio.m3u8.Encoding;

import java.nio.charset.Charset;

/**
 * Reads a playlist line by line. It keeps its place, so a later reader of the same instance goes
 * on where the last one stopped.
 */
public class LineReader {

    private final String content;
    private final String[] lines;
    private int next;
    private final StringBuilder input = new StringBuilder();

    public LineReader(byte[] source, Encoding encoding) {
        String text = new String(source, Charset.forName(encoding.getValue()));
        // A UTF-8 byte order mark is not part of the first line.
        content = text.startsWith("\uFEFF") ? text.substring(1) : text;
        lines = content.split("\r?\n", -1);
    }

    public boolean hasNext() {
        // The empty string after a final line break is no line.
        return next < lines.length && !(next == lines.length - 1 && lines[next].isEmpty());
    }

    /**
     * The next line without surrounding whitespace.
     */
    public String next() throws ParseException {
        String line = lines[next++];
        input.append(line).append('\n');
        return line.trim();
    }

    /**
     * The whole decoded text.
     */
    public String getContent() {
        return content;
    }

    /**
     * The lines read so far, for error reports.
     */
    public String getInput() {
        return input.toString();
    }
}
