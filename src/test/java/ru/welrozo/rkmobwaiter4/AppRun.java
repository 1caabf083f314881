package ru.welrozo.rkmobwaiter4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.sollazo.commons.sample.AqsiRMKSamples;
import standins.CashierApp;
import standins.RestaurantServer;

/**
 * The program's start under Robolectric (./run): launches MainActivity with the terminal apps of
 * -Drun.terminal installed and plays the page's part from standard input, one line a call:
 * "bridgeMethod [json args]", "click idName" (or a shown dialog's button text), "type idName text",
 * "wait ms", and for the
 * restaurant server stand-in "shift n" (its common shift closed, the next one numbered n);
 * "pause", "resume", "back" on the app; "token t" and "push n" from the push service; "cashier
 * in|out" at the aQsi register; "paper out|in" at the aQsi register or the PayMob box; "card
 * decline" at the Sber terminal; "paymob stop" and "paymob h" (its shift opened h hours ago) at the
 * PayMob box; "scan text|cancel" at the QR scanner; "wifi ssid ip"
 * for the network the device joins.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    static final int CMD_PORT = 7001, SDS_PORT = 7002, UDP_PORT = 7003, HTTP_PORT = 7080;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private RestaurantServer restaurant;
    /**
     * Each counts the entries of one list already printed; report prints from there to the end and
     * advances the counter, so every event appears once.
     */
    private int restaurantSeen, cashierSeen, payMobSeen, sberSeen, startedSeen;
    /**
     * A screen line is printed only when the front activity's text differs from this one.
     */
    private String lastScreen = "";
    private Activity front;
    private int scripts, toasts, dialogs;
    /**
     * Keyed by identity, so each posted Notification object is printed once, even though report
     * lists all notifications every time.
     */
    private final java.util.Set<Notification> notified = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    @Test
    public void run() throws Exception {
        restaurant = AppHarness.restaurant(CMD_PORT, SDS_PORT, UDP_PORT, HTTP_PORT);
        System.out.println("restaurant server stand-in: 127.0.0.1 command " + CMD_PORT + ", stream " + SDS_PORT
                + ", pinger " + UDP_PORT + ", http " + HTTP_PORT);
        AppHarness.payMobPort = 8088;
        controller = AppHarness.start(System.getProperty("run.terminal", "none"));
        main = controller.get();
        if (AppHarness.payMob != null)
            System.out.println("PayMob box stand-in: http://localhost:" + AppHarness.payMobPort + "/");
        front = main;
        System.out.println("started: " + main.getFiscRegType());
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            try {
                // A front activity that has finished hands control back to MainActivity before the
                // step runs.
                if (front.isFinishing())
                    front = main;
                step(line);
            } catch (Exception e) {
                // Errors never stop the run. The cause is printed when there is one; for bridge
                // calls that is the app's own exception rather than the reflection wrapper.
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
            // Every line, even a failed one, gets 1.5 seconds of looper time before its effects
            // are reported.
            AppHarness.settle(1500);
            report();
            String shown = screen(front);
            if (front != main && !shown.equals(lastScreen))
                System.out.println("screen " + front.getClass().getSimpleName() + ": " + shown);
            lastScreen = shown;
        }
    }

    private void step(String line) throws Exception {
        // Splits into at most three parts, so the text after "type idName" keeps its spaces.
        String[] parts = line.split("\\s+", 3);
        switch (parts[0]) {
            case "pause":
                controller.pause();
                return;
            case "resume":
                controller.resume();
                return;
            case "back":
                front.onBackPressed();
                return;
            case "token":
                AppHarness.refreshPushToken(parts[1]);
                return;
            case "push":
                AppHarness.push(parts[1]);
                return;
            case "scan":
                // The scan result goes to MainActivity, so a front activity over it is finished
                // first. substring(5) keeps the whole text after "scan ", spaces included, and
                // "cancel" becomes a cancelled scan.
                if (front != main)
                    front.finish();
                AppHarness.scan(main, parts[1].equals("cancel") ? null : line.substring(5));
                return;
            case "wifi":
                AppHarness.joinWifi(parts[1], parts[2]);
                return;
            case "card":
                AppHarness.sber.declineNext = parts[1].equals("decline");
                return;
            case "paymob":
                if (parts[1].equals("stop"))
                    AppHarness.payMob.stop();
                else
                    AppHarness.payMob.ageShift(Long.parseLong(parts[1]) * 3600 * 1000);
                return;
            case "paper":
                if (AppHarness.cashier != null)
                    AppHarness.cashier.setPaperOut(parts[1].equals("out"));
                if (AppHarness.payMob != null)
                    AppHarness.payMob.paperOut = parts[1].equals("out");
                return;
            case "sample":
                sample(parts[1]);
                return;
            case "cashier":
                AppHarness.cashier.setActiveCashier(parts[1].equals("in") ? CashierApp.CASHIER_ID : null);
                return;
            case "shift":
                restaurant.setShift(Integer.parseInt(parts[1]));
                return;
            case "wait":
                AppHarness.settle(Long.parseLong(parts[1]));
                return;
            case "click":
                // A shown dialog wins: its positive, then its negative, button is clicked when the
                // button text equals everything after "click ", spaces included. Only when neither
                // matches is the word taken as a view id on the front activity.
                Dialog dialog = ShadowDialog.getLatestDialog();
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                    Button b = AppHarness.dialogButton(dialog, which);
                    if (dialog != null && dialog.isShowing() && b != null && b.getText().toString().equals(line.substring(6))) {
                        b.performClick();
                        return;
                    }
                }
                view(parts[1]).performClick();
                return;
            case "type":
                EditText edit = (EditText) view(parts[1]);
                // A missing text clears the field; the Enter key-down that follows runs the
                // field's key handling as after typing.
                edit.setText(parts.length > 2 ? parts[2] : "");
                edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                return;
        }
        // Any other first word is a bridge method. The rest of the line must be one JSON array, or
        // empty for no arguments: "foo [3, \"x\"]" calls foo with two arguments.
        String args = line.substring(parts[0].length()).trim();
        JsonArray values = args.isEmpty() ? new JsonArray() : JsonParser.parseString(args).getAsJsonArray();
        // The call runs on a separate thread while onBridge keeps the main looper running, as a
        // page call would.
        Object result = AppHarness.onBridge(() -> call(main.javaScriptIntarface, parts[0], values));
        System.out.println("returned: " + result);
    }

    /** A sample of the commons library called from the activity, its other arguments left at their defaults. */
    private void sample(String name) throws Exception {
        for (Method m : AqsiRMKSamples.class.getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == 1) {
                m.invoke(new AqsiRMKSamples(), main);
                return;
            }
        // The name$default method takes the instance, the activity, the sample's other parameters,
        // an int mask of the parameters to default, and a last argument left null; every parameter
        // in between gets false or null.
        for (Method m : AqsiRMKSamples.class.getDeclaredMethods())
            if (m.getName().equals(name + "$default")) {
                Class<?>[] types = m.getParameterTypes();
                Object[] values = new Object[types.length];
                values[0] = new AqsiRMKSamples();
                values[1] = main;
                for (int i = 2; i < types.length - 2; i++)
                    values[i] = types[i] == boolean.class ? false : null;
                // The mask sets one bit per sample parameter except bit 0, which is the activity.
                // With seven parameter types the sample has four: (1 << 4) - 1 = 15, and clearing
                // bit 0 gives 14.
                values[types.length - 2] = ((1 << (types.length - 3)) - 1) & ~1;
                m.invoke(null, values);
                return;
            }
        throw new NoSuchMethodException(name);
    }

    private View view(String idName) {
        Context c = front;
        // The id name is looked up in the front activity's package; an unknown name gives id 0,
        // finds no view, and ends in the exception below.
        int id = c.getResources().getIdentifier(idName, "id", c.getPackageName());
        View v = front.findViewById(id);
        if (v == null)
            throw new IllegalArgumentException("no view " + idName + " on " + front.getClass().getSimpleName());
        return v;
    }

    /**
     * Takes the first public method of the target with this name and argument count, converting
     * each JSON argument to its parameter type.
     */
    static Object call(Object target, String name, JsonArray args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.size())
                continue;
            Object[] values = new Object[args.size()];
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < values.length; i++)
                values[i] = convert(args.get(i), types[i]);
            return m.invoke(target, values);
        }
        throw new NoSuchMethodException(name + " with " + args.size() + " arguments");
    }

    /**
     * JSON null becomes null, and numbers and booleans follow the parameter type. Any other
     * primitive is passed as its string, and arrays or objects as their JSON text, so [1,2]
     * reaches a String parameter as "[1,2]".
     */
    private static Object convert(JsonElement e, Class<?> type) {
        if (e.isJsonNull()) return null;
        if (type == int.class || type == Integer.class) return e.getAsInt();
        if (type == long.class || type == Long.class) return e.getAsLong();
        if (type == boolean.class || type == Boolean.class) return e.getAsBoolean();
        if (type == double.class || type == Double.class) return e.getAsDouble();
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The texts an activity shows, list rows included, "|" between them. */
    static String screen(Activity a) {
        // Texts are collected depth-first, in view order, from the content view down.
        StringBuilder sb = new StringBuilder();
        texts(a.findViewById(android.R.id.content), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        // A view that is not visible hides its whole subtree.
        if (v == null || v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
        // List rows are built from the adapter with no recycled view, so rows off screen are
        // included; the else keeps an AdapterView's own children from being walked as well.
        if (v instanceof android.widget.AdapterView) {
            android.widget.Adapter adapter = ((android.widget.AdapterView<?>) v).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                texts(adapter.getView(i, null, (android.view.ViewGroup) v), sb);
        } else if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                texts(((android.view.ViewGroup) v).getChildAt(i), sb);
    }

    /** Prints what the app showed since the last report, and brings up activities it started. */
    private void report() {
        while (restaurantSeen < restaurant.received.size())
            System.out.println("restaurant server received: " + restaurant.received.get(restaurantSeen++));
        while (scripts < ShadowRecordingWebView.scripts.size())
            System.out.println("page: " + ShadowRecordingWebView.scripts.get(scripts++));
        java.util.List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        while (toasts < shown.size()) {
            // The toast's text is read from the text field of its shadow.
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts++)), "text"));
        }
        java.util.List<Dialog> ds = ShadowDialog.getShownDialogs();
        while (dialogs < ds.size()) {
            Dialog d = ds.get(dialogs++);
            TextView msg = d.findViewById(android.R.id.message);
            StringBuilder buttons = new StringBuilder();
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = AppHarness.dialogButton(d, which);
                if (button != null && button.getText().length() > 0)
                    buttons.append(" [").append(button.getText()).append("]");
            }
            System.out.println("dialog: " + shadowOf(d).getTitle() + " | " + (msg == null ? "" : msg.getText()) + buttons);
        }
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        java.util.List<Notification> ns = shadowOf(nm).getAllNotifications();
        for (Notification n : ns)
            if (notified.add(n))
                System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        while (cashierSeen < (AppHarness.cashier == null ? 0 : AppHarness.cashier.getReceived().size()))
            System.out.println("cashier app received: " + AppHarness.cashier.getReceived().get(cashierSeen++));
        while (payMobSeen < (AppHarness.payMob == null ? 0 : AppHarness.payMob.received.size()))
            System.out.println("PayMob box received: " + AppHarness.payMob.received.get(payMobSeen++));
        while (sberSeen < (AppHarness.sber == null ? 0 : AppHarness.sber.received.size()))
            System.out.println("Sber app received: " + AppHarness.sber.received.get(sberSeen++));
        while (startedSeen < AppHarness.started.size()) {
            Intent started = AppHarness.started.get(startedSeen++);
            System.out.println("activity: " + started);
            // Only activities of this app's own package are built; the others are just printed.
            if (started.getComponent() == null || !started.getComponent().getPackageName().equals(BuildConfig.APPLICATION_ID))
                continue;
            try {
                Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                if (cls == MainActivity.class)
                    continue;
                // The started intent is handed to the new activity, which becomes front for the
                // next lines.
                front = Robolectric.buildActivity(cls, started).setup().get();
                AppHarness.settle(300);
            } catch (ReflectiveOperationException | RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
    }
}
