package com.galvilor.core.segment;

import java.util.List;

/**
 * Told by an ObservableSegmentCache which entries it dropped.
 */
public interface SegmentDeleteListener {

    /**
     * @param segIds ids ("level-sn") of the segments no longer cached
     */
    void onDelete(List<String> segIds);
}
