package com.galvilor.core.p2p;

/**
 * 016's name for the message listener of a DataChannel (008's DataChannelMsgListener).
 */
public interface MsgListener extends DataChannelMsgListener {
}
