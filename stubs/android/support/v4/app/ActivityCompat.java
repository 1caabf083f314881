/*
 * Stand-in for the old Android support library's ActivityCompat (support-v4 25, not on Maven
 * Central), as the zxing scanner links it: the permission request, done by androidx.core.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        androidx.core.app.ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
