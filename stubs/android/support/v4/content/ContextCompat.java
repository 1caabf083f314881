/*
 * Stand-in for the old Android support library's ContextCompat (support-v4 25, not on Maven
 * Central), as the zxing scanner links it: the permission check, done by androidx.core.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission);
    }
}
