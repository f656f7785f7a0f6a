/*
 * Exercises the menu that opens when a row is tapped: extracting an APK, asking for storage
 * permission, opening app details and sharing the export. Every test starts from two installed
 * apps, Maps and Notes, which the list shows in that order, so row 0 is Maps and row 1 is Notes.
 * choose taps a row, finds the list view in the newest window the window manager holds, and clicks
 * the entry with the given title. Extraction runs in the background, so the tests wait for the
 * toasts it shows.
 */
package com.fentavik.apkx.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.fentavik.apkx.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RowMenuTest {
    /**
     * The permission that extract and share need; tests that should pass the check grant it on the
     * application.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private File notesApk;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void openWithTwoApps() throws Exception {
        // Kept so tests can compare copied bytes with it or delete it.
        notesApk = Device.install("data/app", "Notes", "org.example.notes", 20_000);
        Device.install("data/app", "Maps", "org.example.maps", 30_000);
        activity = (MainActivity) Device.launch().get();
        list = Device.waitForRows(activity, 2);
    }

    @After
    public void reset() throws Exception {
        Device.reset();
    }

    @Test
    public void extractCopiesTheApkToItsExportPath() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        choose(1, "Extract APK");
        assertEquals("Apk Extraction Started", ShadowToast.getTextOfLatestToast());

        // apps.get(1) is Notes, the row tapped, so this is the path the copy must reach.
        File backup = new File(activity.adapter.apps.get(1).backup);
        Device.waitUntil(() -> ShadowToast.showedToast("Apk backed up-> " + backup.getPath()));
        // The copy must match the installed APK byte for byte.
        assertArrayEquals(Files.readAllBytes(notesApk.toPath()), Files.readAllBytes(backup.toPath()));
    }

    @Test
    public void extractWithoutPermissionAsksForItAndTellsTheAnswer() throws Exception {
        choose(1, "Extract APK");
        // The activity makes this request with code 100 and expects that code back in
        // onRequestPermissionsResult.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Without the permission nothing is copied.
        assertFalse(ShadowToast.showedToast("Apk Extraction Started"));

        // The answers are fed straight to the callback, and each one shows its own toast.
        activity.onRequestPermissionsResult(100, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Please provide Storage Permission to Extract/Share apk", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(100, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Now you can Extract/Share Apk", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void extractOfARemovedApkFails() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // With the source gone the copy throws, so the failure toast is shown instead of a path.
        assertTrue(notesApk.delete());
        choose(1, "Extract APK");
        Device.waitUntil(() -> ShadowToast.showedToast("Failed to extract APK, App may be Uninstalled from the device"));
    }

    @Test
    public void infoOpensTheAppsDetails() throws Exception {
        // Row 0 is Maps.
        choose(0, "App Info");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.parse("package:org.example.maps"), started.getData());
    }

    @Test
    public void shareSendsTheExtractedApkOnlyOnceExtracted() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Before any extract there is no export file, so sharing only prompts and starts nothing.
        choose(1, "Share APK");
        assertEquals("Please \"Extract APK\" first", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        choose(1, "Extract APK");
        // Waits for the copy to finish before sharing.
        Device.waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Apk backed up-> "));
        choose(1, "Share APK");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.android.package-archive", send.getType());
        // Masked, because the intent may carry other flags too.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The file is offered as a content URI through the provider under this authority, not as a
        // file path.
        assertEquals("com.fentavik.apkx.fileproviders", stream.getAuthority());
        // Reading through the resolver shows that the URI leads to the exported copy of the Notes
        // APK.
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(notesApk.toPath()), in.readAllBytes());
        }
    }

    /** Taps the row, then the entry of the menu that opens over it. */
    private void choose(int row, String title) {
        list.getChildAt(row).performClick();
        // The popup adds its own window, so the last view the window manager holds belongs to the
        // newest popup.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView menu = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                // No view is needed, and both position and id are the entry's index.
                menu.performItemClick(null, i, i);
                return;
            }
        }
        // Reached when no entry has the title, so a renamed entry fails loudly.
        throw new AssertionError("no menu entry " + title);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The loop condition also tests for ViewGroup, so for a leaf view it runs zero times and
        // the method returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
