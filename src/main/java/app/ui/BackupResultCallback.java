/*
 * Observes a backup result and shows a long toast on the activity. A null value reports that
 * extracting the APK failed, and any other string is shown after the success text.
 */
package app.ui;

import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.fentavik.apkx.view.MainActivity;

public final class BackupResultCallback implements Observer {

    public final MainActivity activity;

    @Override
    public void onChanged(Object value) {
        String t = (String) value;
        (t == null ? Toast.makeText(activity,
                "Failed to extract APK, App may be Uninstalled from the device", Toast.LENGTH_LONG) :
        Toast.makeText(activity,
                "Apk backed up-> " + t, Toast.LENGTH_LONG)).show();
    }

    public BackupResultCallback(MainActivity activity){
        super();
        this.activity=activity;
    }
}
