package ru.welrozo.rkmobwaiter4.analytics;

import android.app.Application;
import android.util.Log;

/**
 * Records the app's analytics events. No analytics service is named, so each event goes to the
 * log.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    private final Application _application;

    public Analytics(Application application) {
        _application = application;
    }

    public void logEvent(AnalyticsEvent event) {
        Log.i(TAG, _application.getPackageName() + ": " + event);
    }
}
