/*
 * Checks ByteArrayCache.read. A read copies from a given offset into the start of the buffer.
 * Chunked reads from offset 0 cover all 5000 bytes in order and then return -1.
 */
package com.galvilor.core.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ByteArrayCacheTest {

    @Test
    public void readsFromTheOffsetIntoTheStartOfTheBufferUntilTheEnd() {
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            // Each byte holds its index cast to a byte, i.e. the index modulo 256.
            data[i] = (byte) i;
        }
        ByteArrayCache cache = new ByteArrayCache();
        cache.append(data, data.length);

        byte[] buffer = new byte[1000];
        assertEquals(400, cache.read(buffer, 600, 400));
        assertArrayEquals(Arrays.copyOfRange(data, 600, 1000), Arrays.copyOf(buffer, 400));

        byte[] chunk = new byte[512];
        long offset = 0;
        int read;
        // If every read fills the chunk, 5000 bytes take nine reads of 512 and a last one of 392
        // before -1.
        while ((read = cache.read(chunk, offset, chunk.length)) != -1) {
            assertArrayEquals(Arrays.copyOfRange(data, (int) offset, (int) offset + read), Arrays.copyOf(chunk, read));
            offset += read;
        }
        assertEquals(data.length, offset);
    }
}
