/*
 * Scanner screen built on the zxing-embedded CaptureActivity that only re-centres the library's
 * status text view after the standard setup; onStop just delegates to the parent.
 */
package ru.welrozo.rkmobwaiter4;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;

public class QRReaderActivity extends CaptureActivity {

    @Override public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        TextView statusText = findViewById(R.id.zxing_status_view);
        statusText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    @Override public void onStop() {
        super.onStop();
    }
}
