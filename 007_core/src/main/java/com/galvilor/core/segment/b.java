package com.galvilor.core.segment;

import java.util.List;

/**
 * Told by the segment cache c which entries it dropped.
 */
public interface b {

    /**
     * @param segIds ids ("level-sn") of the segments no longer cached
     */
    void onDelete(List<String> segIds);
}
