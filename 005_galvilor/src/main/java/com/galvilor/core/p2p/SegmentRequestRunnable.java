/*
 * Forwards a JSON request to the channel's listener when run, taking seg_id and sn from the
 * message and never asking for the body; a missing sn reads as 0 under fastjson's getLongValue.
 */
package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSONObject;

class  SegmentRequestRunnable implements Runnable {
    final DataChannel channel;
    final JSONObject message;

    SegmentRequestRunnable(final DataChannel channel, JSONObject message) {
        this.channel = channel;
        this.message = message;
    }

    @Override
    public void run() {
        if (channel.msgListener != null) {
            channel.msgListener.onDataChannelRequest(channel.remotePeerId, message.getString("seg_id"), message.getLongValue("sn"), false);
        }
    }
}
