/*
 * Base for the job tests. Before each test it takes four ports from AppHarness and starts
 * RestaurantServer on them. After each test it waits for the app's threads, tears the activity
 * down and stops the server. Subclasses call start to launch MainActivity for a terminal and
 * loggedIn to sign the page in. bridge, pageCall, awaitPage and received then drive the bridge and
 * read back the scripts sent to the page and the lines the server got.
 */
package ru.welrozo.rkmobwaiter4;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import ru.welrozo.rkmobwaiter4.models.LoginInfo;
import ru.welrozo.rkmobwaiter4.net.Command;
import ru.welrozo.rkmobwaiter4.seconddatastream.controllers.DataController;
import standins.RestaurantServer;

/** The restaurant server stand-in on free ports and the app started as the device would. */
public abstract class JobsTestBase {
    /**
     * Left without its closing brace: loggedIn and the tests append the mode, and settings when
     * given, and then close the object themselves.
     */
    protected static final String SESSION = "{\"sessionGUID\":\"{1234-5678}\",\"devID\":\"42\","
            + "\"waiter\":{\"id\":5,\"code\":7,\"name\":\"Anna\"},\"cando\":{\"closecommonshift\":1,\"tobeorderwaiter\":1}";
    /** The page's fast-food check for visit 1003 (a burger), with its CalcOrder2 and bindings. */
    protected static final String FAST_CHECK = "{\"orders\":[{\"visit\":1003,\"order\":3,\"waiter\":7,\"CalcOrder2\":{\"seqnum\":\"19\","
            + "\"visit\":1003,\"order\":3,\"orderSum\":29000,\"unpaidSum\":29000,\"items\":[{\"id\":105,\"code\":105,\"name\":\"Бургер\","
            + "\"price\":29000,\"qnt\":1000,\"amount\":29000,\"cnt\":1,\"dignum\":3,\"what\":1,\"line_guid\":\"1003-0\",\"items\":[]}]},"
            + "\"Bindings\":{\"visit\":1003,\"order\":3,\"items\":[{\"line_guid\":\"1003-0\",\"amount\":29000,\"quantity\":1000,"
            + "\"taxes\":[{\"rate\":2000,\"amount\":4833}]}]}}]}";
    protected RestaurantServer server;
    protected int cmd, sds, udp, http;
    protected ActivityController<MainActivity> app;
    protected JavaScriptInterface jsi;

    @Before
    public void startServer() throws Exception {
        cmd = AppHarness.freePort();
        sds = AppHarness.freePort();
        udp = AppHarness.freePort();
        http = AppHarness.freePort();
        server = AppHarness.restaurant(cmd, sds, udp, http);
    }

    @After
    public void stopAll() {
        // the app's threads of this test finish before the next test starts another app
        AppHarness.settle(1000);
        // app stays null when a test never calls start, so there is no activity to tear down.
        if (app != null)
            app.pause().stop().destroy();
        server.stop();
    }

    protected void start(String terminal) {
        // The login, device ID and recorded scripts are static and outlive a test, so they are
        // reset before each app start.
        LoginInfo.setInstance(null);
        Config.setDevID("");
        ShadowRecordingWebView.scripts.clear();
        app = AppHarness.start(terminal);
        jsi = app.get().javaScriptIntarface;
    }

    /** The page has logged in and talked to the server, whose version the app knows. */
    protected void loggedIn(String mode, String settings) throws Exception {
        // With the server version at 0, a Command is answered with code 102 and never sent, as
        // commandsWaitForTheServersVersion shows; setting the version first lets the page's
        // commands through.
        DataController.getInstance().setTMSVersion(RestaurantServer.TMS_VERSION);
        new Command("127.0.0.1", cmd, "{\"Query\":{\"what\":0}}", 5000, false);
        bridge(() -> { jsi.setLoginInfo(SESSION + ",\"mode\":\"" + mode + "\",\"settings\":" + settings + "}"); return null; });
        assertTrue(AppHarness.await(() -> LoginInfo.getInstance().waiter != null, 5000));
        AppHarness.settle(300);
    }

    protected static <T> T bridge(java.util.concurrent.Callable<T> call) throws Exception {
        return AppHarness.onBridge(call);
    }

    /**
     * Returns the earliest recorded script containing part, or null; scripts are kept in the order
     * they were sent.
     */
    protected static String pageCall(String part) {
        for (String s : ShadowRecordingWebView.scripts)
            if (s.contains(part))
                return s;
        return null;
    }

    protected String awaitPage(String part) {
        assertTrue(part, AppHarness.await(() -> pageCall(part) != null, 15000));
        return pageCall(part);
    }

    /**
     * A prefix match: received("command") is true for any command, and "command 31" would also
     * match "command 310".
     */
    protected boolean received(String prefix) {
        for (String s : server.received)
            if (s.startsWith(prefix))
                return true;
        return false;
    }
}
