/*
 * Static helpers that send the user to this app's store page. They build its market link, check
 * whether some activity can open an intent, and record in private preferences whether the page was
 * opened to rate.
 */
package app.review;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The store link of this app, and whether the user went to rate it.
 */
public final class RateUtils {

    private RateUtils() {
    }

    /** The same market link that the share action sends. */
    public static Uri getStoreUri(Context context) {
        return Uri.parse("market://details?id=" + context.getPackageName());
    }

    /** True when some activity can take the intent. */
    public static boolean canHandle(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /** Stores whether the store page was opened to rate the app. */
    public static void setRated(Context context, boolean rated) {
        context.getSharedPreferences("Review_pref_data", Context.MODE_PRIVATE).edit()
                .putBoolean("rated", rated).apply();
    }
}
