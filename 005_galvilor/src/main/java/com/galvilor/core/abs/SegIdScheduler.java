package com.galvilor.core.abs;

import android.os.Looper;

import com.galvilor.core.hls.HlsPredictor;
import com.galvilor.core.p2p.P2pConfig;
import com.galvilor.core.p2p.P2pStatisticsListener;
import com.galvilor.core.p2p.PlayerInteractor;
import com.orhanobut.logger.Logger;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The segment-id scheduler of the SDK: DASH, and HLS when scheduled by segment id. The buffer
 * time comes from the player when the app gave a PlayerInteractor, else from HlsPredictor.
 */
public class SegIdScheduler extends IdScheduler {

    public SegIdScheduler(P2pConfig config, P2pStatisticsListener listener, boolean isLive) {
        super(config, listener, isLive);
    }

    /**
     * In seconds. The player is asked on the main thread; from another thread the answer is
     * awaited for 70 ms at most, and HlsPredictor's estimate stands without it.
     */
    @Override
    public long getBufferTime() {
        long bufferMs = HlsPredictor.getInstance().getAvailableDurationMs();
        final PlayerInteractor interactor = p2pConfig.getPlayerInteractor();
        if (interactor != null) {
            long fromPlayer = -1;
            // On the main thread the player is asked directly; posting to it and blocking would
            // never let the task run.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                fromPlayer = interactor.onBufferedDuration();
            } else {
                FutureTask<Long> task = new FutureTask<>(interactor::onBufferedDuration);
                mainHandler.post(task);
                try {
                    // On timeout the posted task stays queued and may still run later; its answer
                    // is then ignored.
                    fromPlayer = task.get(70, TimeUnit.MILLISECONDS);
                } catch (ExecutionException | InterruptedException | TimeoutException e) {
                    Logger.w("onBufferedDuration not answered: " + e);
                }
            }
            // A negative answer, or none, keeps HlsPredictor's estimate.
            if (fromPlayer >= 0) {
                bufferMs = fromPlayer;
            }
        }
        // Integer division truncates: 2999 ms gives 2 seconds.
        return bufferMs / 1000;
    }

    /**
     * The player asked again for the segment of its previous request, so it did not get it and
     * its buffer is running out: the estimate starts over from nothing and the segment comes over
     * HTTP.
     */
    @Override
    public void onSegmentChanged() {
        HlsPredictor.getInstance().reset();
    }
}
