package com.galvilor.core.hls;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HlsPredictorTest {

    @Test
    public void sumsTheBufferItIsToldOf() {
        HlsPredictor predictor = HlsPredictor.getInstance();
        predictor.reset();

        predictor.addDuration(4.5f);
        predictor.addDurationMs(3000);

        long available = predictor.getAvailableDurationMs();
        assertTrue("available " + available, available > 7000 && available <= 7500);
    }
}
