package ru.welrozo.rkmobwaiter4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started from a push while the app is in the background: brings MainActivity to the front and
 * closes itself.
 */
public class BringToFront extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
