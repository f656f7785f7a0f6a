/*
 * Checks behaviour across launches and the back key. Ten launches within one test share the app's
 * stored state, and a review request is detected through each launch's PlayCore log entries. The
 * back test presses once, lets 1.3 s pass, then presses twice more, and expects only the last
 * press to finish the activity.
 */
package com.fentavik.apkx.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fentavik.apkx.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndBackTest {

    @After
    public void reset() throws Exception {
        Device.reset();
    }

    @Test
    public void aReviewIsRequestedOnLaunchesFourSevenAndTen() throws Exception {
        List<Integer> requested = new ArrayList<>();
        for (int launch = 1; launch <= 10; launch++) {
            // Cleared on each launch so the check below sees only this launch's logs.
            ShadowLog.clear();
            Device.launch();
            // Without the Play Store the review library logs the request, then its failure.
            if (ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(log -> log.msg.contains("requestInAppReview"))) {
                requested.add(launch);
            }
        }
        // Every third launch, starting from the fourth.
        assertEquals(Arrays.asList(4, 7, 10), requested);
    }

    @Test
    public void backTwiceWithinTheTimeLeaves() throws Exception {
        MainActivity activity = (MainActivity) Device.launch().get();

        activity.onBackPressed();
        assertEquals("Please press \"Back\" again to Exit.", ShadowToast.getTextOfLatestToast());
        // The wait outlasts the window, so the next press counts as a first press again and only
        // repeats the prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        activity.onBackPressed();
        assertEquals("Please press \"Back\" again to Exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals("Have a Nice Day!!!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
