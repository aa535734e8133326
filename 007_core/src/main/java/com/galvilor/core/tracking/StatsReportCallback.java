package com.galvilor.core.tracking;

import com.galvilor.core.p2p.Scheduler;
import com.orhanobut.logger.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Answer to one stats report. Once the tracker has taken the counts, they are subtracted, so
 * what was counted while the report was in flight goes with the next one.
 */
class StatsReportCallback implements Callback {

    private final TrackerClient client;
    /**
     * The counts as sent in this report, snapshotted at send time.
     */
    private final int p2pDownloaded;
    private final int p2pUploaded;
    private final int httpDownloaded;
    private final int failConns;
    private final int conns;

    StatsReportCallback(TrackerClient client, int p2pDownloaded, int p2pUploaded, int httpDownloaded, int failConns, int conns) {
        this.client = client;
        this.p2pDownloaded = p2pDownloaded;
        this.p2pUploaded = p2pUploaded;
        this.httpDownloaded = httpDownloaded;
        this.failConns = failConns;
        this.conns = conns;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Nothing is subtracted on failure, so these counts go again with the next report.
        Logger.e("stats report failed: %s", e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
        response.close();
        // Only a 200 counts as taken; any other status leaves the counts for the next report.
        if (response.code() != 200) {
            return;
        }
        // Without a scheduler the traffic counters stay, but the connection counts are still
        // subtracted.
        Scheduler scheduler = client.scheduler;
        if (scheduler != null) {
            scheduler.decreP2pDownloadedBy(p2pDownloaded);
            scheduler.decreP2pUploadedBy(p2pUploaded);
            scheduler.decreHttpDownloadedBy(httpDownloaded);
        }
        // Subtracted, not zeroed: 10 reported with 3 more counted meanwhile leaves 3.
        client.failConns -= failConns;
        client.conns -= conns;
    }
}
