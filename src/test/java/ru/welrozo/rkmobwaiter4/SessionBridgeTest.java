/*
 * Starts MainActivity and calls the bridge directly to check design choice, locale, licence,
 * reported identity, line splitting and the file log. It also checks that a chosen design is
 * loaded on the next start.
 */
package ru.welrozo.rkmobwaiter4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Session bookkeeping, design, locale and the file log, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class SessionBridgeTest {

    @Test
    public void theNewDesignLoadsOnTheNextStartAndIdentityIsReported() {
        JavaScriptInterface jsi = AppHarness.start("none").get().javaScriptIntarface;
        jsi.selectDesign("1");
        // The choice is reported at once, though the page only changes on the next start below.
        assertTrue(jsi.checkNewDesign());
        jsi.setLocale("en", "US");
        assertTrue(jsi.getLocaleString(), jsi.getLocaleString().contains("en"));
        jsi.setExtLicence(true);
        assertTrue(jsi.getDeviceState().contains("\"Value\":\"true\""));
        jsi.setObjectCode("rest-12");
        AppHarness.settle(100);
        // The object code becomes Crashlytics' user ID; 100 ms is allowed for it.
        assertEquals("rest-12", FirebaseCrashlytics.getInstance().getUserId());
        assertEquals("android", jsi.getDevType());
        String split = jsi.splitMsg("один два три", 8, null, null);
        // With width 8, "один два три" is cut only by inserted <br> tags: removing them gives back
        // the text, and each line holds 1 to 8 characters.
        assertEquals("один два три", split.replace("<br>", ""));
        for (String line : split.split("<br>"))
            assertTrue(split, line.length() > 0 && line.length() <= 8);
        // A leading space is kept, not trimmed.
        assertEquals(" один два три", jsi.splitMsg(" один два три", 8, null, null).replace("<br>", ""));

        MainActivity again = AppHarness.start("none").get();
        WebView web = again.findViewById(R.id.mw_webview);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("file:///android_asset/www/new/index.html"));
        // Set back to the old design, since the choice outlasts this app.
        again.javaScriptIntarface.selectDesign("0");
    }

    @Test
    public void theFileLogIsWrittenOnlyWhileActive() throws Exception {
        JavaScriptInterface jsi = AppHarness.start("none").get().javaScriptIntarface;
        jsi.activateLog();
        jsi.appendLog("query one");
        // Only text appended while the log is active reaches log.txt.
        jsi.deactivateLog();
        jsi.appendLog("query two");
        String log = new String(Files.readAllBytes(new File(App.getAppDirectory(), "log.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("query one"));
        assertFalse(log.contains("query two"));
    }
}
