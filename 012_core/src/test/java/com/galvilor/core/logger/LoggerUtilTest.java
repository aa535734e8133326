package com.galvilor.core.logger;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerUtilTest {

    /** The priorities of the GALVILOR lines that carry text. */
    private static List<Integer> printed(String text) {
        List<Integer> priorities = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("GALVILOR") && item.msg.equals(text)) {
                priorities.add(item.type);
            }
        }
        return priorities;
    }

    @Test
    public void writesAtTheLevelsItIsSetTo() {
        // At WARN, d and i print nothing.
        new LoggerUtil(true, Log.WARN).init();
        Logger.d("one");
        Logger.i("one");
        Logger.w("one");
        Logger.e("one");
        assertEquals(List.of(Log.WARN, Log.ERROR), printed("one"));

        // INFO is the floor: a DEBUG level still prints nothing below INFO
        ShadowLog.reset();
        new LoggerUtil(true, Log.DEBUG).init();
        Logger.d("two");
        Logger.i("two");
        assertEquals(List.of(Log.INFO), printed("two"));

        // a disabled logger adds nothing that prints
        ShadowLog.reset();
        // Neither this nor the disabled init below removes the two adapters added earlier, so each
        // prints the warning once.
        LoggerUtil.closeLogger();
        new LoggerUtil(false, Log.VERBOSE).init();
        Logger.w("three");
        // only the two adapters added above print
        assertEquals(List.of(Log.WARN, Log.WARN), printed("three"));
    }
}
