/*
 * Keeps the running Application in a static field set in onCreate, so static helpers can reach the
 * context, the files folder, the device's ANDROID_ID and the camera permission without a context
 * passed in. Each helper reads that field, so it works only after onCreate has run.
 */
package ru.welrozo.rkmobwaiter4;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

/**
 * The application: gives the process-wide context, the folder the app keeps its files in and the
 * device's own id.
 */
public class App extends Application {
    private static volatile App _instance;

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
    }

    public static Context getAppContext() {
        return _instance.getApplicationContext();
    }

    public static String getAppDirectory() {
        return _instance.getFilesDir().getAbsolutePath();
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceID() {
        String id = Settings.Secure.getString(_instance.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A device that reports no ANDROID_ID gets an empty string here, not null.
        return id == null ? "" : id;
    }

    public static boolean isCameraPermissionGranted() {
        return ContextCompat.checkSelfPermission(_instance, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
}
