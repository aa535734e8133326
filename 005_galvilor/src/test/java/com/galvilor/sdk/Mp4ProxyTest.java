/*
 * Tests Mp4Proxy. The first test checks that full and open-ended range requests through the proxy
 * return exactly the origin's bytes with the right status. The second builds a private Mp4Proxy
 * whose tracker, a FileProxyTest.SlowTracker, answers only when the test releases it. It checks
 * that an answer arriving after shutdown leaves no peer id behind. Each test owns its origin and
 * stops its server in finally.
 */
package com.galvilor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvilor.core.TestOrigin;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.sdk.FileProxyTest.SlowTracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Mp4ProxyTest {

    @Test
    public void rangeRequestsThroughTheMp4ProxyGetExactlyTheOriginsBytes() throws IOException {
        TestOrigin origin = new TestOrigin();
        try {
            // three pieces of the default 512 KB, the last one short
            byte[] data = origin.mp4("/movie.mp4", 1200000);
            P2pEngine engine = P2pEngine.init(RuntimeEnvironment.getApplication(), "free", new P2pConfig.Builder().build());

            URL proxy = new URL(engine.parseStreamUrl(origin.url("/movie.mp4")));
            assertEquals("127.0.0.1", proxy.getHost());

            // With no Range header, the whole 1200000 bytes are expected with status 200.
            assertArrayEquals(data, get(proxy, null, 200));
            // bytes=700000- is open-ended, so 1200000 - 700000 = 500000 bytes are expected,
            // starting in the middle of the file.
            assertArrayEquals(Arrays.copyOfRange(data, 700000, data.length), get(proxy, "bytes=700000-", 206));
            // A range starting at the last index, 1199999, must yield that single byte, covering
            // the end of the short last piece.
            assertArrayEquals(Arrays.copyOfRange(data, data.length - 1, data.length),
                    get(proxy, "bytes=" + (data.length - 1) + "-", 206));
        } finally {
            origin.server.stop(0);
        }
    }

    @Test
    public void aTrackerThatJoinsAfterShutdownIsStoppedNotKept() throws Exception {
        TestOrigin origin = new TestOrigin();
        SlowTracker tracker = new SlowTracker();
        try {
            origin.mp4("/late.mp4", 1000);
            // a proxy of its own, with a tracker that answers when the test lets it
            Constructor<Mp4Proxy> constructor = Mp4Proxy.class.getDeclaredConstructor(String.class, P2pConfig.class);
            constructor.setAccessible(true);
            Mp4Proxy proxy = constructor.newInstance("free", tracker.config());
            proxy.startLocalServer(RuntimeEnvironment.getApplication());
            proxy.getProxyUrl(new URL(origin.url("/late.mp4")), "");
            // The tracker is now holding the request open, so the shutdown below happens before
            // its answer.
            assertTrue(tracker.asked.await(5, TimeUnit.SECONDS));
            proxy.shutdown();
            tracker.answer.countDown();
            // The pause gives the late answer time to be handled before the peer id is checked.
            Thread.sleep(500);
            // An empty peer id shows that the connection answered after shutdown was stopped
            // rather than kept.
            assertEquals("", proxy.getPeerId());
        } finally {
            tracker.stop();
            origin.server.stop(0);
        }
    }

    private static byte[] get(URL url, String range, int expectedCode) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (range != null) {
            conn.setRequestProperty("Range", range);
        }
        try (InputStream in = conn.getInputStream()) {
            // The status is checked after the body stream has opened, so a failed request throws
            // first.
            assertEquals(expectedCode, conn.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }
}
