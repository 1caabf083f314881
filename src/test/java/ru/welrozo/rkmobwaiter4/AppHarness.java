package ru.welrozo.rkmobwaiter4;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;

import com.google.firebase.iid.ShadowFirebaseInstanceId;

import ru.welrozo.rkmobwaiter4.messaging.FCMInstanceIDService;
import ru.welrozo.rkmobwaiter4.messaging.FCMListenerService;

import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.BasePMCommand;
import standins.CashierApp;
import standins.CashierAppProvider;
import standins.PayMobBox;
import standins.RestaurantServer;
import standins.SberUpos;

/** Starts the app as the device would, with the terminal apps of a choice installed. */
public final class AppHarness {
    public static final String AQSI = "ru.sollazo.cashierworkplace";
    public static final String PAYMOB = "ru.armax.cachboxtoucha90paymob";
    public static final String SBER = "ru.sberbank.uposdroidclient";
    public static final String VTB = "org.lanter.hits";

    /** The cashier-app stand-in, when the aQsi cashier app is installed. */
    public static CashierApp cashier;
    /** The PayMob box stand-in and its port (0: a free one), when the PayMob app is installed. */
    public static PayMobBox payMob;
    public static int payMobPort = 0;
    /** The Sber UPOS stand-in, bound when the Sber app is installed. */
    public static SberUpos sber;
    /** Activities the app started for itself (the stand-ins take theirs). */
    public static final List<Intent> started = new CopyOnWriteArrayList<>();

    private AppHarness() {}

    /** The restaurant server stand-in on these ports, with the orders of stubs/restaurant-orders.json. */
    public static RestaurantServer restaurant(int cmd, int sds, int udp, int http) throws IOException {
        RestaurantServer server = new RestaurantServer(Paths.get("stubs/restaurant-orders.json"), Paths.get("stubs/files"));
        server.start(cmd, sds, udp, http);
        return server;
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static String[] packagesOf(String terminal) {
        switch (terminal) {
            case "none": return new String[0];
            case "aqsi": return new String[]{AQSI};
            case "paymob-sber": return new String[]{PAYMOB, SBER};
            case "paymob-vtb": return new String[]{PAYMOB, VTB};
        }
        throw new IllegalArgumentException("terminal: none | aqsi | paymob-sber | paymob-vtb");
    }

    public static ActivityController<MainActivity> start(String terminal) {
        // the device's media framework: every sound source plays for a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c0ffee0d00d");
        // the user allowed the app location (for the Wi-Fi name) and the camera
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        started.clear();
        cashier = null;
        sber = null;
        if (payMob != null)
            payMob.stop();
        payMob = null;
        for (String name : packagesOf(terminal)) {
            if (name.equals(AQSI)) {
                cashier = new CashierApp();
                ShadowContentResolver.registerProviderInternal("shtrihChiefCashier", new CashierAppProvider(cashier));
                ShadowContentResolver.registerProviderInternal("shtrihUsersBase", new CashierAppProvider(cashier));
            }
            if (name.equals(PAYMOB)) {
                payMob = new PayMobBox();
                try {
                    int port = payMobPort > 0 ? payMobPort : freePort();
                    payMob.start(port);
                    BasePMCommand.setAddr("http://localhost:" + port + "/");
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (name.equals(SBER)) {
                sber = new SberUpos();
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                        new ComponentName(SBER, SBER + ".aidl.UposClientAidlService"), sber);
            }
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(300);
        return controller;
    }

    /** The push service hands the app a new token, as Firebase's token service does. */
    public static void refreshPushToken(String token) {
        ShadowFirebaseInstanceId.token = token;
        Robolectric.buildService(FCMInstanceIDService.class).create().get().onTokenRefresh();
    }

    /** The push service delivers a push with the count of unread messages. */
    public static void push(String unread) {
        Robolectric.buildService(FCMListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("app@push").addData("unreadmsgnumber", unread).build());
    }

    /**
     * Runs a page call as the WebView does, on a bridge thread, while the main looper runs;
     * returns what the call returned.
     */
    public static <T> T onBridge(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "JavaBridge").start();
        long end = System.currentTimeMillis() + 120000;
        while (!task.isDone() && System.currentTimeMillis() < end)
            settle(20);
        // what the call posted to the main thread runs too
        settle(50);
        try {
            return task.get(1, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** The device joins a Wi-Fi network. */
    public static void joinWifi(String ssid, String ip) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        try {
            shadowOf(info).setInetAddress(java.net.InetAddress.getByName(ip));
        } catch (java.net.UnknownHostException e) {
            throw new IllegalArgumentException(ip);
        }
        shadowOf(info).setRssi(-50);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        settle(100);
    }

    /** The scanner hands the app what it read, or nothing when the user cancels. */
    public static void scan(MainActivity main, String text) {
        Intent data = new Intent();
        if (text != null)
            data.putExtra("SCAN_RESULT", text);
        main.onActivityResult(IntentIntegrator.REQUEST_CODE, text == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        settle(100);
    }

    /** A button of a shown alert dialog of either kind, or null. */
    public static Button dialogButton(Dialog d, int which) {
        if (d instanceof androidx.appcompat.app.AlertDialog)
            return ((androidx.appcompat.app.AlertDialog) d).getButton(which);
        if (d instanceof android.app.AlertDialog)
            return ((android.app.AlertDialog) d).getButton(which);
        return null;
    }

    /** Settles until the condition holds or the time is up; tells which. */
    public static boolean await(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            settle(50);
        }
        return true;
    }

    /**
     * Runs the main looper, letting the app's threads work, for about the given time; the intents
     * the app starts go to the stand-in that owns them.
     */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            pump();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pump() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent i;
        while ((i = app.getNextStartedService()) != null)
            if (cashier != null && cashier.handles(i))
                cashier.handle(i);
        while ((i = app.getNextStartedActivity()) != null)
            if (cashier != null && cashier.handles(i))
                cashier.handle(i);
            else
                started.add(i);
    }
}
