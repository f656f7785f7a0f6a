/*
 * Completion listener that ignores its task, shared through a single static instance.
 */
package app.review;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import kotlin.jvm.internal.Intrinsics;

public final class NoOpListener implements OnCompleteListener<Void> {

    public static final NoOpListener INSTANCE;

    @Override
    public final void onComplete(Task<Void> task) {
        // Only a null task is rejected; the task's outcome is never read.
        Intrinsics.checkNotNullParameter(task, "<anonymous parameter 0>");
    }

    static {
        NoOpListener instance = new NoOpListener();
        INSTANCE = instance;
    }
}
