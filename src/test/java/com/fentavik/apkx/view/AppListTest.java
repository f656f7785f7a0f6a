/*
 * Runs the app list end to end on installed sample packages. It checks which packages are listed
 * and how each row reads. It checks that every fresh open of the database rebuilds the table from
 * the installed packages, with export file names made from labels. It also checks that a row whose
 * package disappears while shown keeps its label but falls back to the default icon.
 */
package com.fentavik.apkx.view;

import static org.junit.Assert.assertEquals;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fentavik.apkx.Device;
import com.fentavik.apkx.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    @After
    public void reset() throws Exception {
        Device.reset();
    }

    @Test
    public void showsEachUserAppWithLabelSizeAndPackage() throws Exception {
        Device.install("data/app", "Notes", "org.example.notes", 2_500_000);
        Device.install("data/app", "Maps", "org.example.maps", 14_250_000);
        // The system/app and vendor/app packages are installed but must not be listed.
        Device.install("system/app", "Clock", "org.example.clock", 1_000);
        Device.install("vendor/app", "Radio", "org.example.radio", 1_000);

        RecyclerView list = Device.waitForRows(Device.launch().get(), 2);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.appName) + "|" + text(row, R.id.appSize) + "|" + text(row, R.id.appPkg));
        }
        // Sorted by label, so Maps comes before Notes. Sizes are bytes divided by 1,000,000 with
        // two decimals: 14_250_000 reads 14.25 MB.
        assertEquals(Arrays.asList("Maps|14.25 MB|org.example.maps", "Notes|2.50 MB|org.example.notes"), rows);
    }

    @Test
    public void eachOpenRefillsTheTableWithExportFilesInsideTheExportFolder() throws Exception {
        Device.install("data/app", "a/b", "org.example.ab", 1_000);
        // A label with a slash and one of two dots show how the export name is formed from a
        // label.
        Device.install("data/app", "..", "org.example.dots", 1_000);
        Device.install("data/app", "Gone", "org.example.gone", 1_000);
        Device.waitForRows(Device.launch().get(), 3);

        Device.uninstall("org.example.gone");
        // Forgetting the database makes the next launch open it anew, and that open refills the
        // table from the packages now installed.
        Device.forgetDatabase();
        MainActivity activity = (MainActivity) Device.launch().get();
        // Two rows, because the uninstalled Gone is no longer in the table.
        Device.waitForRows(activity, 2);

        File export = new File(Environment.getExternalStorageDirectory(), "com.fentavik.apkx");
        // Rows sort by label, and .. comes before a/b because '.' sorts before 'a'. The slash and
        // both dots became underscores, giving __-3.apk and a_b-3.apk, where 3 is the version code
        // Device sets.
        assertEquals(new File(export, "__-3.apk").getPath(), activity.adapter.apps.get(0).backup);
        assertEquals(new File(export, "a_b-3.apk").getPath(), activity.adapter.apps.get(1).backup);
    }

    @Test
    public void rowOfAnAppUninstalledWhileShownRebindsWithTheDefaultIcon() throws Exception {
        Device.install("data/app", "Notes", "org.example.notes", 1_000);
        MainActivity activity = (MainActivity) Device.launch().get();
        RecyclerView list = Device.waitForRows(activity, 1);

        Device.uninstall("org.example.notes");
        // Rebinding looks up the icon again for the package that is now gone.
        activity.adapter.notifyDataSetChanged();
        Device.waitForRows(activity, 1);

        ImageView icon = list.getChildAt(0).findViewById(R.id.imageView);
        // Compared by drawable class, because the default icon and the row's drawable need not be
        // the same instance.
        assertEquals(activity.getPackageManager().getDefaultActivityIcon().getClass(), icon.getDrawable().getClass());
        assertEquals("Notes", text(list.getChildAt(0), R.id.appName));
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
