package com.galvilor.core.p2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.galvilor.core.Poll;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataChannelTest {

    private final P2pConfig config = new P2pConfig.Builder().build();

    private DataChannel newChannel() {
        return new DataChannel("local", "remote", false, config, null, false, "ch");
    }

    @Test
    public void queuesRequestWhileUploading() throws Exception {
        DataChannel channel = newChannel();
        final BlockingQueue<Long> requested = new LinkedBlockingQueue<>();
        // records the sn of each request handed to the listener; the other events do nothing
        channel.setMsgListener((DataChannelMsgListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DataChannelMsgListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onDataChannelRequest")) {
                        requested.add((Long) args[2]);
                    }
                    return null;
                }));
        // sn 1 is uploading until the peer acknowledges it
        channel.sendBuffer(new byte[10], "seg-1", 0, 1);

        channel.didReceiveJSONMessage(JSON.parseObject("{\"event\":\"REQUEST\",\"seg_id\":\"seg-2\",\"sn\":2}"));
        assertNull(requested.poll(500, TimeUnit.MILLISECONDS));
        channel.didReceiveJSONMessage(JSON.parseObject("{\"event\":\"PIECE_ACK\",\"seg_id\":\"seg-1\",\"sn\":1,\"size\":10}"));

        assertEquals(Long.valueOf(2), requested.poll(5, TimeUnit.SECONDS));
        channel.close();
    }

    @Test
    public void loadedBufferHoldsOnlyReceivedBytes() {
        DataChannel channel = newChannel();
        byte[] first = new byte[100];
        first[99] = 7;
        channel.didReceiveJSONMessage(JSON.parseObject(
                "{\"event\":\"PIECE\",\"seg_id\":\"seg-3\",\"sn\":3,\"level\":0,\"size\":70000,\"attachments\":2}"));
        channel.didReceiveBinaryMessage(ByteBuffer.wrap(first));

        assertArrayEquals(first, channel.getLoadedBuffer());
        channel.close();
    }

    @Test
    public void channelsWithoutWeightCompareEqual() {
        DataChannel a = newChannel();
        DataChannel b = newChannel();

        assertEquals(0, a.compareTo(b));
        assertEquals(0, b.compareTo(a));
        a.close();
        b.close();
    }

    @Test
    public void closeEndsTimerAndFailsPendingDownload() throws Exception {
        final int before = timerThreads();
        List<DataChannel> channels = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            channels.add(newChannel());
        }
        final BlockingQueue<String> failed = new LinkedBlockingQueue<>();
        channels.get(0).loadBufferFromPeer("seg-4", 4, new LoaderCallback() {
            @Override
            public void onFailure(String segId, boolean resumable) {
                failed.add(segId);
            }

            @Override
            public void onResponse(byte[] data, String contentType) {
            }
        }, 60000);

        for (DataChannel channel : channels) {
            channel.close();
        }

        assertEquals("seg-4", failed.poll(5, TimeUnit.SECONDS));
        Poll.await("timer threads end", () -> timerThreads() <= before);
    }

    private static int timerThreads() {
        int n = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && thread.isAlive()) {
                n++;
            }
        }
        return n;
    }
}
