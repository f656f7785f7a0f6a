/*
 * Plays the phone for the tests. It writes APK files into the app's cache, registers matching
 * packages with Robolectric's package manager, and launches the real launcher activity. It also
 * pumps the main looper while waiting for background work. Each launched controller is kept in
 * launched until reset destroys it. reset and forgetDatabase also clear, by reflection, the static
 * AppDatabase instance and ViewModelProvider's cached factory, so each test gets a fresh database
 * and fresh view models.
 */
package com.fentavik.apkx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.fentavik.apkx.model.AppDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Does the phone's part for the start and the tests: installs apps, launches, waits. */
public final class Device {

    /**
     * Every controller made by launch, in order, so that reset can destroy them all; cleared
     * afterwards.
     */
    private static final List<ActivityController<? extends Activity>> launched = new ArrayList<>();

    private Device() {
    }

    /**
     * Installs a package whose APK is a file of the given size in the given folder of the cache
     * (such as "data/app" or "system/app"), with a plain icon of one colour, and returns that file.
     */
    public static File install(String folder, String label, String pkg, long apkBytes) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // For folder data/app and package org.example.notes this is
        // cache/data/app/org.example.notes.apk.
        File apk = new File(context.getCacheDir(), folder + "/" + pkg + ".apk");
        apk.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            // setLength gives the file exactly apkBytes bytes, which the app shows as the size:
            // 2_500_000 becomes 2.50 MB.
            file.setLength(apkBytes);
            // Writing the package name at the start makes each file's bytes distinct, so a copy
            // can be compared with its source. If apkBytes is shorter than the name, this write
            // lengthens the file.
            file.write(pkg.getBytes());
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // The app puts this version code into export names, as in a_b-3.apk.
        info.setLongVersionCode(3);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // AppListTest's list shows the data/app packages and leaves out those in system/app and
        // vendor/app, which differ only in this path.
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(info);
        // Forcing the top byte to FF makes the colour opaque; the other three bytes come from the
        // package's hash, so each package gets its own colour.
        shadowOf(context.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(0xFF000000 | pkg.hashCode()));
        return apk;
    }

    /** Removes a package and, as a phone does, its icon, which the shadow would keep. */
    public static void uninstall(String pkg) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).deletePackage(pkg);
        shadowOf(context.getPackageManager()).setApplicationIcon(pkg, null);
    }

    /** Starts the manifest's launcher activity, as the home screen would. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume to visible, so its views exist
        // on return.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
        launched.add(controller);
        return controller;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds with a 10 ms real sleep give the ten seconds. idleFor advances the looper's
        // clock by 10 ms and runs whatever became due, while the sleep lets background threads
        // make progress.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Waits until the activity's list shows the given number of rows. */
    public static RecyclerView waitForRows(Activity activity, int rows) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // Requiring laid-out children as well as adapter items means getChildAt finds every row
        // when this returns.
        waitUntil(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        return list;
    }

    /**
     * Ends what a test started: closes its activities, so that no work of theirs reaches the next
     * test, and forgets the database and the view-model factory, which keep the test's application.
     */
    public static void reset() throws Exception {
        for (ActivityController<? extends Activity> controller : launched) {
            // Pause, stop and destroy in lifecycle order, for every launched activity.
            controller.pause().stop().destroy();
        }
        launched.clear();
        forgetDatabase();
        // Clears AndroidViewModelFactory's cached singleton, which holds the previous test's
        // application.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
    }

    /**
     * Forgets the database, as when the app's process ends. It is opened first: work left over
     * that opened it later would refill whichever database is current then.
     */
    public static void forgetDatabase() throws Exception {
        Field field = AppDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        AppDatabase database = (AppDatabase) field.get(null);
        if (database != null) {
            try {
                // Opening now runs any pending open callbacks against this instance, instead of
                // later against a newer one.
                database.getOpenHelper().getWritableDatabase();
            } catch (IllegalStateException rejectedSchema) {
                // It stays closed.
            }
            // Cleared even when the open was rejected, so the next getInstance builds a new
            // database.
            field.set(null, null);
        }
    }
}
