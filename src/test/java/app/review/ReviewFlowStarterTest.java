/*
 * Checks that ReviewFlowStarter, used as a completion listener, launches the review flow only for
 * a request that succeeded. One starter listens to the fake manager's own request, and another to
 * a task that has already failed. After the main looper runs the listeners, exactly one launch
 * must be recorded, carrying the ReviewInfo from the successful request.
 */
package app.review;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReviewFlowStarterTest {

    /** The library's fake, noting each review flow it is asked to launch. */
    static final class NotingReviewManager extends FakeReviewManager {
        /**
         * Every ReviewInfo passed to launchReviewFlow, in call order.
         */
        final List<ReviewInfo> launched = new ArrayList<>();

        NotingReviewManager(Activity activity) {
            super(activity);
        }

        @Override
        public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
            launched.add(info);
            return super.launchReviewFlow(activity, info);
        }
    }

    @Test
    public void launchesTheFlowOnlyWhenTheRequestSucceeded() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        NotingReviewManager manager = new NotingReviewManager(activity);

        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new ReviewFlowStarter(manager, activity));
        // A task already failed, so its listener receives a completed task with no result.
        Task<ReviewInfo> failed = Tasks.forException(new Exception("Play Store app is not installed"));
        failed.addOnCompleteListener(new ReviewFlowStarter(manager, activity));
        // Task listeners are delivered on the main looper, so nothing is launched until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, manager.launched.size());
        assertEquals(request.getResult(), manager.launched.get(0));
    }
}
