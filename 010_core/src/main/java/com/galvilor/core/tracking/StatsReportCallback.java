/*
 * Keeps the counts that one stats report carried. When the tracker answers 200, it takes them off
 * the scheduler's traffic totals and the client's connection counters. A failure or any other
 * status leaves the totals as they were, so the next report sends them again.
 */
package com.galvilor.core.tracking;

import com.galvilor.core.p2p.Scheduler;
import com.orhanobut.logger.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Answer to one stats report: once the tracker has taken the counts, they are taken off the
 * running totals, so the next report sends only what came since.
 */
class StatsReportCallback implements Callback {

    /**
     * These are the values sent in the report, fixed at construction, and they are what gets
     * subtracted later.
     */
    private final TrackerClient client;
    private final long p2pDownloaded;
    private final long p2pUploaded;
    private final long httpDownloaded;
    private final int failConns;
    private final int conns;

    StatsReportCallback(TrackerClient client, long p2pDownloaded, long p2pUploaded, long httpDownloaded, int failConns, int conns) {
        this.client = client;
        this.p2pDownloaded = p2pDownloaded;
        this.p2pUploaded = p2pUploaded;
        this.httpDownloaded = httpDownloaded;
        this.failConns = failConns;
        this.conns = conns;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Logger.e("stats report failed: " + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Closing before the check does no harm, since only the status code is read and the body
        // is never used.
        response.close();
        if (response.code() != 200) {
            return;
        }
        Scheduler scheduler = client.scheduler;
        // With no scheduler attached, only the connection counters below are reduced.
        if (scheduler != null) {
            scheduler.decreP2pDownloadedBy(p2pDownloaded);
            scheduler.decreP2pUploadedBy(p2pUploaded);
            scheduler.decreHttpDownloadedBy(httpDownloaded);
        }
        // Adding the negative keeps connections counted after the report was built: 5 sent with 7
        // counted now leaves 2.
        client.failedConns.addAndGet(-failConns);
        client.connectedConns.addAndGet(-conns);
    }
}
