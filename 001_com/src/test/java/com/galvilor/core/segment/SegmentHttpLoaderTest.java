/*
 * Checks that SegmentHttpLoader reports failure, never a response, when the origin answers with an
 * error status or when nothing accepts the connection. The asynchronous loader is checked through
 * its callback, and the synchronous loader through the buffer it returns.
 */
package com.galvilor.core.segment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvilor.core.TestOrigin;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SegmentHttpLoaderTest {

    @Test
    public void errorStatusFailsTheLoad() throws Exception {
        TestOrigin origin = new TestOrigin();
        // Nothing is registered on the origin for this path, so the request gets an error status.
        String url = origin.url("/v/missing.ts");

        assertEquals("failure", loadAsync(url));
        // On failure the synchronous call still returns a segment, but its buffer stays null.
        assertNull(SegmentHttpLoader.loadSegmentSync(new Segment(0, 1, url, 4f), null).getBuffer());
        origin.server.stop(0);
    }

    @Test
    public void refusedConnectionFailsTheLoad() throws Exception {
        int port;
        // Port 0 makes the system pick a free port; the socket closes at the end of the try, so
        // nothing listens there and the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        assertEquals("failure", loadAsync("http://127.0.0.1:" + port + "/v/seg1.ts"));
    }

    private static String loadAsync(String url) throws InterruptedException {
        final BlockingQueue<String> outcome = new LinkedBlockingQueue<>();
        SegmentHttpLoader.loadSegment(new Segment(0, 1, url, 4f), null, new SegmentLoaderCallback() {
            @Override
            public void onFailure(String segId, boolean resumable) {
                outcome.add("failure");
            }

            @Override
            public void onResponse(byte[] data, String contentType) {
                outcome.add("response");
            }
        });
        // Waits up to 10 s for the first callback; null means neither callback ran, which also
        // fails the caller's assertEquals.
        return outcome.poll(10, TimeUnit.SECONDS);
    }
}
