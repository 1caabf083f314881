/*
 * Starts MainActivity for each terminal name and checks which fiscal controller it picks.
 * startWith also checks the page URL and that web debugging stays off.
 */
package ru.welrozo.rkmobwaiter4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.welrozo.rkmobwaiter4.interfaces.IFiscRegComproller.enControllerType;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    /**
     * Each start must load the bundled index.html with a lang query; the rest of the URL is not
     * checked.
     */
    private MainActivity startWith(String terminal) {
        MainActivity activity = AppHarness.start(terminal).get();
        WebView web = activity.findViewById(R.id.mw_webview);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("file:///android_asset/www/index.html?lang="));
        // a release build's page and bridge cannot be inspected from outside
        assertFalse(ShadowRecordingWebView.debuggingEnabled);
        return activity;
    }

    @Test
    public void withoutTerminalNoControllerIsPicked() {
        MainActivity activity = startWith("none");
        assertEquals(enControllerType.NONE, activity.getFiscRegType());
        // The bridge reports the build's own version name.
        assertEquals(BuildConfig.VERSION_NAME, activity.javaScriptIntarface.getAppVersion());
    }

    @Test
    public void aQsiAppPicksAQsiController() {
        MainActivity activity = startWith("aqsi");
        assertEquals(enControllerType.AQSI, activity.getFiscRegType());
        assertEquals(3, activity.javaScriptIntarface.getPayTerminalType());
    }

    @Test
    public void payMobWithSberPicksPayMobController() {
        // Both PayMob tests expect the same controller, so which bank app is used does not change
        // the pick.
        assertEquals(enControllerType.PAYMOB, startWith("paymob-sber").getFiscRegType());
    }

    @Test
    public void payMobWithVtbPicksPayMobController() {
        assertEquals(enControllerType.PAYMOB, startWith("paymob-vtb").getFiscRegType());
    }
}
