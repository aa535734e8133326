/*
 * Drives a DataChannel by feeding it the JSON headers and binary packets a peer would send, and
 * records each LoaderCallback outcome as a line in events. The helpers piece and notFound build
 * PIECE and PIECE_NOT_FOUND messages. The tests check four things: a loaded buffer is sized to the
 * bytes received; a second load waits behind the first; a timed-out load fails without ending the
 * other; and compareTo ranks two equally built channels as equal.
 */
package com.galvilor.core.p2p;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A DataChannel fed the messages a peer sends, as its PeerChannel hands them on; what it sends
 * back goes nowhere, as no peer is connected.
 */
@RunWith(RobolectricTestRunner.class)
public class DataChannelTest {

    private final DataChannel<Long> channel = new DataChannel<>("local", "remote", true,
            new P2pConfig.Builder().build(), null, false, "ch", true, null, null);
    /**
     * A copy-on-write list, as a timed-out load may be recorded while the test thread sleeps and
     * is then read by that thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Each callback tags its event with name, so the list shows which load ended and how: "p1 got
     * 65000" records the length of the data handed over, and "p2 failed p2" records the segId of
     * the failure.
     */
    private LoaderCallback callback(final String name) {
        return new LoaderCallback() {
            @Override
            public void onFailure(String segId, boolean flag) {
                events.add(name + " failed " + segId);
            }

            @Override
            public void onResponse(byte[] data, String contentType) {
                events.add(name + " got " + data.length);
            }
        };
    }

    /** The peer sends piece segId as a PIECE header and the given packets. */
    private void piece(String segId, long sn, int... sizes) {
        // size is the sum of the packet sizes, so the header announces exactly the bytes that
        // follow: sizes 64000 and 1000 give size 65000 with attachments 2.
        int size = 0;
        for (int s : sizes) {
            size += s;
        }
        JSONObject header = new JSONObject();
        header.put("event", "PIECE");
        header.put("seg_id", segId);
        header.put("sn", sn);
        header.put("size", size);
        header.put("attachments", sizes.length);
        channel.didReceiveJSONMessage(header);
        // One zero-filled binary message per attachment, sent in the order the header counted
        // them.
        for (int s : sizes) {
            channel.didReceiveBinaryMessage(ByteBuffer.wrap(new byte[s]));
        }
    }

    private void notFound(String segId, long sn) {
        JSONObject msg = new JSONObject();
        msg.put("event", "PIECE_NOT_FOUND");
        msg.put("seg_id", segId);
        msg.put("sn", sn);
        channel.didReceiveJSONMessage(msg);
    }

    @Test
    public void loadedBufferHoldsOnlyTheBytesReceived() {
        channel.loadBufferFromPeer("p1", 1, callback("p1"), 5000);
        // Two packets totalling 65000 bytes; the buffer's length must equal that total.
        piece("p1", 1, 64000, 1000);

        assertEquals(List.of("p1 got 65000"), events);
        assertEquals(65000, channel.getLoadedBuffer().length);
    }

    @Test
    public void aLoadAskedDuringAnotherWaitsForIt() {
        channel.loadBufferFromPeer("p1", 1, callback("p1"), 5000);
        // p2 is asked while p1 is still outstanding, so downloadNum counts both, and p2 is
        // answered only after p1's piece has arrived.
        channel.loadBufferFromPeer("p2", 2, callback("p2"), 5000);
        assertEquals(2, channel.downloadNum());

        piece("p1", 1, 100);
        assertEquals(List.of("p1 got 100"), events);
        piece("p2", 2, 200);
        assertEquals(List.of("p1 got 100", "p2 got 200"), events);
    }

    @Test
    public void aLoadThatWaitsTooLongFailsAlone() throws Exception {
        channel.loadBufferFromPeer("p1", 1, callback("p1"), 5000);
        // p2 has a 200 ms timeout against p1's 5000 ms, so after 500 ms only p2 has failed and p1
        // can still complete; downloadNum then being 0 shows that neither load is left pending.
        channel.loadBufferFromPeer("p2", 2, callback("p2"), 200);
        Thread.sleep(500);
        assertEquals(List.of("p2 failed p2"), events);

        piece("p1", 1, 100);
        assertEquals(List.of("p2 failed p2", "p1 got 100"), events);
        assertEquals(0, channel.downloadNum());
    }

    @Test
    public void theTimerOfAPieceNotFoundLeavesTheNextLoadAlone() throws Exception {
        channel.loadBufferFromPeer("p1", 1, callback("p1"), 200);
        // The PIECE_NOT_FOUND fails p1 before its 200 ms timer fires; that timer must not fail the
        // 5000 ms load of p2 during the 500 ms sleep, so events holds only p1's failure.
        notFound("p1", 1);
        channel.loadBufferFromPeer("p2", 2, callback("p2"), 5000);
        Thread.sleep(500);

        assertEquals(List.of("p1 failed p1"), events);
    }

    @Test
    public void channelsOfEqualWeightCompareEqual() {
        DataChannel<Long> other = new DataChannel<>("local", "other", true,
                new P2pConfig.Builder().build(), null, false, "ch", true, null, null);
        // compareTo is checked both ways, so neither channel ranks above the other when they
        // differ only in the remote id.
        assertEquals(0, channel.compareTo(other));
        assertEquals(0, other.compareTo(channel));
    }
}
