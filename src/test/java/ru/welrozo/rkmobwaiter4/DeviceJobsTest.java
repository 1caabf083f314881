/*
 * Checks device-side bridge calls under Robolectric. Each test starts the app with no terminal and
 * calls JavaScriptInterface methods, either directly or through AppHarness.onBridge. It then reads
 * the outcome from the scripts ShadowRecordingWebView recorded for the page, or from shadow
 * toasts, dialogs, the media player and the vibrator. The last test instead sets up the Appex
 * controllers by hand and builds AppexActivity with a fast-check sum.
 */
package ru.welrozo.rkmobwaiter4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import ru.welrozo.rkmobwaiter4.models.PayTermMessages;
import ru.welrozo.rkmobwaiter4.terminals.appex.AppexActivity;
import ru.welrozo.rkmobwaiter4.terminals.appex.controllers.AppexController;
import ru.welrozo.rkmobwaiter4.terminals.appex.controllers.AppexDataController;
import ru.welrozo.rkmobwaiter4.models.FastCheckData;
import ru.welrozo.rkmobwaiter4.controllers.PaymentDataController;

/** Sound, vibration, QR scan, identity and messages, through the bridge; the Appex form. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private MainActivity main;
    private JavaScriptInterface jsi;

    @Before
    public void startApp() {
        // scripts is static and shared across tests; clearing it keeps lastPageCall and the size
        // counts from seeing calls made by an earlier test.
        ShadowRecordingWebView.scripts.clear();
        main = AppHarness.start("none").get();
        jsi = main.javaScriptIntarface;
    }

    /**
     * Throws if nothing has been recorded yet, so callers settle first when the page call is made
     * asynchronously.
     */
    private String lastPageCall() {
        return ShadowRecordingWebView.scripts.get(ShadowRecordingWebView.scripts.size() - 1);
    }

    /**
     * Reads the private notificator of jsi, then its private mp player, by reflection; renaming
     * either field breaks this helper.
     */
    private MediaPlayer player() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(jsi, "notificator"), "mp");
    }

    @Test
    public void soundsPlayAndTheDeviceVibrates() {
        jsi.playSound("nosuchsound");
        // a name the raw folder lacks plays the notify sound
        assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                android.net.Uri.parse("android.resource://" + BuildConfig.APPLICATION_ID + "/" + R.raw.notify)),
                shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
        jsi.vibrate();
        assertTrue(shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.VIBRATOR_SERVICE)).isVibrating());
        // Called only to show that it runs without throwing.
        jsi.playNotification();
    }

    @Test
    public void aScannedCodeReachesThePageOrOpensItsLink() throws Exception {
        AppHarness.onBridge(() -> { jsi.startScanningQrCode("op-1"); return null; });
        AppHarness.settle(100);
        // The scan request opens QRReaderActivity as the last started intent; AppHarness.scan then
        // returns a result to main.
        assertTrue(AppHarness.started.get(AppHarness.started.size() - 1).getComponent().getClassName().equals(QRReaderActivity.class.getName()));
        AppHarness.scan(main, "Стол 12");
        // The page gets the request id op-1 together with the scanned text in encoded form, not as
        // plain text.
        assertEquals("javascript: MW.nativeInterface.scanningQRCodeResult('op-1', '0KHRgtC+0LsgMTI=');", lastPageCall());

        // Dialog count before the link scans: the certificate link opens a dialog with a web view,
        // any other link opens a message with PayTermMessages string 80, and a null scan adds
        // neither a dialog nor a page call, so the total grows by exactly two.
        int shown = ShadowDialog.getShownDialogs().size();
        AppHarness.scan(main, "https://www.gosuslugi.ru/vaccine/cert/verify/abc");
        Dialog certificate = ShadowDialog.getLatestDialog();
        assertNotNull(certificate.findViewById(R.id.webview));
        AppHarness.scan(main, "https://example.org/menu");
        assertEquals(PayTermMessages.getInscance().getString(80),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        int pageCalls = ShadowRecordingWebView.scripts.size();
        AppHarness.scan(main, null);
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
        assertEquals(pageCalls, ShadowRecordingWebView.scripts.size());
    }

    @Test
    public void theDevicesIdentityAndNetworkReachThePage() {
        jsi.checkDeviceID();
        AppHarness.settle(50);
        assertEquals("javascript: MW.nativeInterface.checkDeviceID('5a1e0c0ffee0d00d');", lastPageCall());
        // Joining the network pushes the SSID to the page with no bridge call, while the IP
        // reaches the page after checkIP asks for it.
        AppHarness.joinWifi("Cafe-5G", "192.168.7.23");
        assertEquals("javascript: if(MW) MW.nativeInterface.checkSSID('Cafe-5G');", lastPageCall());
        jsi.checkIP();
        AppHarness.settle(50);
        assertEquals("javascript: MW.nativeInterface.checkIP('192.168.7.23');", lastPageCall());
        // checkEmulatorMode gives 0 under this harness; the camera check gives 1 until the
        // permission is denied, then 0.
        assertEquals(0, jsi.checkEmulatorMode());
        assertEquals(1, jsi.checkCameraPermissionGranted());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertEquals(0, jsi.checkCameraPermissionGranted());
    }

    @Test
    public void messagesShowAndTheBackKeyClosesThePagesDialogFirst() throws Exception {
        jsi.showToast("Заказ отправлен");
        AppHarness.settle(50);
        assertEquals("Заказ отправлен", ShadowToast.getTextOfLatestToast());
        AppHarness.onBridge(() -> { jsi.showMessage("Внимание", "Стол занят"); return null; });
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        assertEquals("Стол занят", ((TextView) message.findViewById(android.R.id.message)).getText().toString());

        // While the page reports an open dialog, Back asks the page to hide it instead of exiting.
        // After dialogShowed("false") the first Back shows press_for_exit and the second shows no
        // toast, so the toast count grows by one.
        jsi.dialogShowed("true");
        main.onBackPressed();
        assertEquals("javascript: MW.nativeInterface.hideDialog();", lastPageCall());
        jsi.dialogShowed("false");
        int toasts = ShadowToast.shownToastCount();
        main.onBackPressed();
        AppHarness.settle(50);
        assertEquals(main.getString(R.string.press_for_exit), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        AppHarness.settle(50);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void theAppexFormOpensOnItsLayoutWithTheFastCheckSum() {
        // The controller is given main before the order data; the fast-check order's unpaidSum of
        // 29000 is shown as 290.00 on the form.
        AppexController.getInstance().init(main);
        FastCheckData.CMDData data = FastCheckData.fromJSON("{\"orders\":[{\"visit\":1003,\"order\":3,\"waiter\":7,"
                + "\"CalcOrder2\":{\"seqnum\":\"19\",\"visit\":1003,\"order\":3,\"unpaidSum\":29000,\"items\":[]},"
                + "\"Bindings\":{\"visit\":1003,\"order\":3,\"items\":[]}}]}");
        AppexDataController.getInstance().setMode(PaymentDataController.enWorkMode.FastCheck);
        AppexController.getInstance().setRK7OrderInfo(data);
        AppexActivity form = Robolectric.buildActivity(AppexActivity.class).setup().get();
        AppHarness.settle(100);
        assertEquals("290.00", ((TextView) form.findViewById(R.id.sumEdit)).getText().toString());
        // No Appex app is reported as installed, and the form's layout lacks mw_webview, so it is
        // not the main page's layout.
        assertFalse(Config.checkAppexInstalled());
        assertNull(form.findViewById(R.id.mw_webview));
    }
}
