package ru.welrozo.rkmobwaiter4;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the device would, with the terminal apps of a choice installed. */
public final class AppHarness {
    public static final String AQSI = "ru.sollazo.cashierworkplace";
    public static final String PAYMOB = "ru.armax.cachboxtoucha90paymob";
    public static final String SBER = "ru.sberbank.uposdroidclient";
    public static final String VTB = "org.lanter.hits";

    private AppHarness() {}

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
        for (String name : packagesOf(terminal)) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(300);
        return controller;
    }

    /** Runs the main looper, letting the app's threads work, for about the given time. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
