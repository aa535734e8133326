package com.galvilor.core.p2p;

/**
 * 010's name for the message listener of a DataChannel (008's DataChannelMsgListener).
 */
public interface DataChannelListener2 extends DataChannelMsgListener {
}
