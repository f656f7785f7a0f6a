/*
 * Drives the whole app on a simulated device. Device installs the packages and launches the
 * launcher activity, and the list is waited on until its rows are laid out. Each row's three text
 * views are then printed in list order. Finally, the decor view is drawn with native graphics into
 * a bitmap of its own size and saved as PNG.
 */
package com.fentavik.apkx;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (see README): Robolectric is the phone. Installs three sample apps, opens the app from
 * its launcher entry, prints the rows it shows and writes the window to target/apkx.png. Not part
 * of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Device.install("data/app", "Notes", "org.example.notes", 2_500_000);
        Device.install("data/app", "Camera Plus", "org.example.camera", 14_250_000);
        Device.install("data/app", "Weather", "net.example.weather", 730_000);
        Activity activity = Device.launch().get();
        // Rows come out sorted by label: Camera Plus, Notes, Weather.
        RecyclerView list = Device.waitForRows(activity, 3);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(text(row, R.id.appName) + " | " + text(row, R.id.appSize) + " | "
                    + text(row, R.id.appPkg));
        }
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/apkx.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: " + png.getAbsolutePath());
        // Closes the activity and forgets the database so later tests start fresh.
        Device.reset();
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
