package com.galvilor.core.p2p;

/**
 * Callbacks from the WebRTC transport k to the DataChannel over it: the same six as
 * ChannelListener.
 */
public interface l extends ChannelListener {
}
