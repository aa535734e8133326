package com.galvilor.core.p2p;

/**
 * 010's name for the connection listener of a DataChannel (008's DataChannelStateListener). 001
 * has another listener under this name; in the worlds that borrow 010 first this one wins.
 */
public interface DataChannelListener extends DataChannelStateListener {
}
