/*
 * Robolectric tests of the main screen's toolbar: filtering the app list from the search view or
 * from a search intent, and the more-apps, rate and share menu actions. Each test starts from a
 * freshly launched MainActivity already listing three installed apps. Menu actions are tested in
 * two steps: first with nothing able to handle the intent, expecting a toast and no launch, then
 * after canOpen registers a handler, expecting that exact intent to be started.
 */
package com.fentavik.apkx.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.fentavik.apkx.Device;
import com.fentavik.apkx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.db.App;

@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {
    private static final String DEVELOPER_PAGE = "https://play.google.com/store/apps/developer?id=SampleStudio";

    private ActivityController<? extends android.app.Activity> controller;
    private MainActivity activity;

    @Before
    public void openWithThreeApps() throws Exception {
        Device.install("data/app", "Notes", "org.example.notes", 1_000);
        Device.install("data/app", "Maps", "org.example.maps", 1_000);
        Device.install("data/app", "Weather", "net.sample.weather", 1_000);
        controller = Device.launch();
        activity = (MainActivity) controller.get();
        // Waiting for all three rows makes every test start from the full, unfiltered list rather
        // than one still loading.
        Device.waitForRows(activity, 3);
    }

    @After
    public void reset() throws Exception {
        // JUnit runs this after every test, including failing ones.
        Device.reset();
    }

    @Test
    public void typingNarrowsTheListByLabelOrPackageIgnoringCase() {
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        // Expands the search item first, so its action view is on screen before any query is typed
        // into it.
        search.expandActionView();
        SearchView view = (SearchView) search.getActionView();

        // Passing false sets the text without submitting it, so filtering must follow text changes
        // alone. "ote" matches only the label Notes, "NET.SAMPLE" matches the package
        // net.sample.weather despite the case, and an empty query brings back all three, ordered
        // by label.
        view.setQuery("ote", false);
        assertEquals(Arrays.asList("Notes"), labels());
        view.setQuery("NET.SAMPLE", false);
        assertEquals(Arrays.asList("Weather"), labels());
        view.setQuery("", false);
        assertEquals(Arrays.asList("Maps", "Notes", "Weather"), labels());
    }

    @Test
    public void aSearchIntentNarrowsTheListAndNoQueryShowsAll() {
        // newIntent hands the intent to the running activity instead of launching a new one; the
        // second intent has no query extra, which must restore the full list.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "map"));
        assertEquals(Arrays.asList("Maps"), labels());
        controller.newIntent(new Intent(Intent.ACTION_SEARCH));
        assertEquals(Arrays.asList("Maps", "Notes", "Weather"), labels());
    }

    @Test
    public void moreAppsOpensTheDeveloperPageOnlyWhenSomethingCanOpenIt() {
        // No handler is registered yet, so the page cannot open: a toast appears and nothing is
        // started.
        shadowOf(activity).clickMenuItem(R.id.action_more);
        assertEquals("Network Error", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(DEVELOPER_PAGE));
        canOpen(view);
        shadowOf(activity).clickMenuItem(R.id.action_more);
        // filterEquals compares action, data, type, class and categories but ignores extras, so
        // this checks the target URI.
        assertTrue(view.filterEquals(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void rateOpensTheStorePageAndStoresWhetherItCould() {
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals("Network Error", ShadowToast.getTextOfLatestToast());
        // The default of true means this passes only if the flag was actually stored as false.
        assertFalse(rated(true));

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fentavik.apkx"));
        canOpen(store);
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertTrue(store.filterEquals(shadowOf(activity).getNextStartedActivity()));
        // The default of false means this passes only if the flag was actually stored as true.
        assertTrue(rated(false));
    }

    @Test
    public void shareThisAppSendsItsNameAndStoreLink() {
        // The share action is started through a chooser, so a handler for the chooser action must
        // exist; the send intent rides inside its EXTRA_INTENT.
        canOpen(new Intent(Intent.ACTION_CHOOSER));
        shadowOf(activity).clickMenuItem(R.id.action_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Apkx", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Apkx: FREE Backup & Share for your apps. Get it Now!\nmarket://details?id=com.fentavik.apkx",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        // Reads the adapter's current list directly, so both the filter result and its order are
        // checked.
        for (App app : activity.adapter.apps) {
            labels.add(app.name);
        }
        return labels;
    }

    /** Installs an activity that can take the intent. */
    private void canOpen(Intent intent) {
        // Any package and class name will do; the package manager only needs one match for the
        // intent to count as openable.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.handler";
        info.activityInfo.name = "org.example.handler.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private boolean rated(boolean otherwise) {
        // The file and key names must match exactly what the rate action writes.
        return activity.getSharedPreferences("Review_pref_data", Context.MODE_PRIVATE).getBoolean("rated", otherwise);
    }
}
