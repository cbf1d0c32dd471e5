package t;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/** Asks Android for runtime permissions on behalf of an activity. */
public class a_2 {

    public static void k(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
