/*
 * Stand-in for the old Android support library's FragmentActivity (support-v4 25, not on Maven
 * Central): the activity type a support Fragment lives in, as the zxing scanner links it.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
