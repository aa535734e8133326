package com.galvilor.core.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Queue;

/**
 * Reads lines: first the queued extra lines, then the reader's. Lines are trimmed and empty lines
 * are skipped.
 */
public class LineReader {

    private final BufferedReader reader;
    private final Queue<String> extraLines;
    private String next;

    public LineReader(Queue<String> extraLines, BufferedReader reader) {
        this.extraLines = extraLines;
        this.reader = reader;
    }

    /**
     * @throws UncheckedIOException if the reader fails
     */
    public boolean hasNextLine() {
        // A line already fetched is kept until nextLine takes it, so repeated calls never skip
        // lines.
        if (next != null) {
            return true;
        }
        if (!extraLines.isEmpty()) {
            // Queued lines are returned as they are: they are not trimmed and may be empty.
            next = extraLines.poll();
            return true;
        }
        try {
            // At the end of input next is left null, so later calls keep returning false.
            while ((next = reader.readLine()) != null) {
                next = next.trim();
                if (!next.isEmpty()) {
                    return true;
                }
            }
        } catch (IOException e) {
            // The original IOException is kept as the cause.
            throw new UncheckedIOException(e);
        }
        return false;
    }

    /**
     * Returns the next line, or null when there is none.
     */
    public String nextLine() {
        String result = null;
        if (hasNextLine()) {
            result = next;
            next = null;
        }
        return result;
    }
}
