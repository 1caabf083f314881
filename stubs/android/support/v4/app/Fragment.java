/*
 * Stand-in for the old Android support library's Fragment (support-v4 25, not on Maven Central),
 * with the members the zxing scanner links: its activity starts what the fragment starts.
 */
package android.support.v4.app;

import android.content.Intent;

public class Fragment {
    private final FragmentActivity activity;

    public Fragment(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }
}
