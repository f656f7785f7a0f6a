/*
 * Receives the result of a review-info request and, when it succeeded, launches the review flow on
 * the stored activity with the stored manager. The launched flow's completion goes to the shared
 * no-op listener, so its outcome is ignored.
 */
package app.review;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;

import kotlin.jvm.internal.Intrinsics;

public final class ReviewFlowStarter implements OnCompleteListener<ReviewInfo> {

    public final ReviewManager reviewManager;
    public final Activity activity;

    @Override
    public final void onComplete(Task<ReviewInfo> request) {
        Intrinsics.checkNotNullParameter(request, "request");
        // A failed or cancelled request skips everything, and no error is reported.
        if(request.isSuccessful()) {
            ReviewInfo reviewInfo = request.getResult();
            Intrinsics.checkNotNullExpressionValue(reviewInfo, "request.result");
            ReviewManager currentManager = this.reviewManager;
            Activity currentActivity = this.activity;
            if (currentManager == null) {
                throw null;
            } else {
                Task<Void> flow = currentManager.launchReviewFlow(currentActivity, reviewInfo);
                Intrinsics.checkNotNullExpressionValue(flow, "manager.launchReviewFlow(activity, reviewInfo)");

                // attach a no-op completion listener to the review flow
                flow.addOnCompleteListener(NoOpListener.INSTANCE);
                Intrinsics.checkNotNullExpressionValue(flow, "flow.addOnCompleteListen\u2026p flow.\n                }");
            }
        }
    }

    /**
     * Neither value is checked here; both are read only when onComplete runs.
     */
    public ReviewFlowStarter(ReviewManager reviewManager, Activity activity) {
        this.reviewManager = reviewManager;
        this.activity = activity;
    }
}
