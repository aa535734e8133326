/*
 * Connection-level callbacks DataChannel raises, each keyed by remote peer id: signaling, open,
 * close, failure and the peer's METADATA field array.
 */
package com.galvilor.core.p2p;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 数据通道listener
 *
 */
public interface DataChannelListener {

    void onDataChannelSignal(String peerId, JSONObject signal);

    void onDataChannelOpen(String peerId);

    void onDataChannelClose(String peerId);

    void onDataChannelFail(String peerId);

    void onDataChannelMetaData(String peerId, JSONArray jsonArray);

}
