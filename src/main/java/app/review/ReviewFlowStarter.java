package app.review;

import android.app.Activity;
import android.content.Intent;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import d.b.a.b.a.e.d_2;
import d.b.a.b.a.g.e_2;
import d.b.a.b.a.g.g;
import d.b.a.b.a.g.n;
import d.b.a.b.a.g.r;

/**
 * Runs when the review-info request finishes. It starts the review flow only if the request
 * succeeded.
 */
public final class ReviewFlowStarter<ResultT> implements d.b.a.b.a.g.a<d.b.a.b.a.e.a> {

    public final d_2 reviewManager;
    public final Activity activity;

    @Override
    public final void a(r<d.b.a.b.a.e.a> request) {
        e.j.b.d_2.e(request, "request");
        // A failed request is ignored and no review UI is shown.
        if(request.e()) {
            Object requestResult = request.d();
            e.j.b.d_2.d(requestResult, "request.result");
            d.b.a.b.a.e.a reviewInfo = (d.b.a.b.a.e.a)requestResult;
            d_2 currentManager = this.reviewManager;
            Activity currentActivity = this.activity;
            // A null manager causes a NullPointerException here.
            if (currentManager == null) {
                throw null;
            } else {
                // The stored activity starts the wrapper activity. The intent carries the review
                // info's confirmation intent and a result receiver.
                Intent intent = new Intent(currentActivity, PlayCoreDialogWrapperActivity.class);
                intent.putExtra("confirmation_intent", ((d.b.a.b.a.e.b_2) reviewInfo).e);
                n manager = new n();
                intent.putExtra("result_receiver", new d.b.a.b.a.e.c_2(currentManager.b, manager));
                currentActivity.startActivity(intent);
                r<Void> flow = manager.a;
                e.j.b.d_2.d(flow, "manager.launchReviewFlow(activity, reviewInfo)");

                // attach a no-op completion listener to the review flow
                flow.b.a(new g<Void>(e_2.a, NoOpListener.INSTANCE));
                flow.c();
                e.j.b.d_2.d(flow, "flow.addOnCompleteListen\u2026p flow.\n                }");
            }
        }
    }

    public ReviewFlowStarter(d_2 reviewManager, Activity activity) {
        this.reviewManager = reviewManager;
        this.activity = activity;
    }
}
