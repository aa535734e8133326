/*
 * Keeps cached bytes in memory. Appending builds a larger copy and swaps it in, reads copy out
 * from a given offset, and a volatile flag records completion. Because the volatile array
 * reference is replaced rather than resized in place, a reader sees either the old array or the
 * new one.
 */
package com.galvilor.core.download;

import com.galvilor.core.utils.Preconditions;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

public class ByteArrayCache implements Cache {

    private volatile byte[] data = null;
    private volatile boolean completed = false;

    public ByteArrayCache() {
        this(new byte[0]);
    }

    public ByteArrayCache(byte[] data) {
        if (data != null) {
            this.data = data;
        } else {
            throw new NullPointerException();
        }
    }

    @Override
    public int read(byte[] buffer, long offset, int length) {
        // An offset at or past the end returns -1 as end of data, and an empty cache returns it
        // for every offset.
        if (offset >= data.length) {
            return -1;
        }

        // The offset must fit in an int to index the array, so larger offsets are rejected here.
        if (offset > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Too long offset for memory cache " + offset);
        }
        return new ByteArrayInputStream(data, (int) offset, data.length).read(buffer, 0, length);
    }

    @Override
    public long available() {
        return data.length;
    }

    @Override
    public void append(byte[] newData, int length) {
        Preconditions.checkNotNull(data);
        Preconditions.checkArgument(length >= 0 && length <= newData.length);
        // Example: with 3 cached bytes, append(newData, 2) yields a 5-byte array with newData[0]
        // and newData[1] at positions 3 and 4.
        byte[] appendedData = Arrays.copyOf(data, data.length + length);
        System.arraycopy(newData, 0, appendedData, data.length, length);
        data = appendedData;
    }

    @Override
    public void close() {
        // do nothing
    }

    @Override
    public void complete() {
        completed = true;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }
}
