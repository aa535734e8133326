package com.galvilor.core.segment;

import com.galvilor.core.p2p.LoaderCallback;

/**
 * The outcome of loading one segment, from HTTP or from a peer.
 */
public interface SegmentLoaderCallback extends LoaderCallback {
}
