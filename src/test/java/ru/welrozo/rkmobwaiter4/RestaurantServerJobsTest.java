/*
 * Runs the jobs that go to RestaurantServer. These cover the second-stream connection, page
 * commands answered by dataRetrieveSuccess or dataRetrieveFail scripts, and the command gate on
 * the server version. They also cover connect retries, the pinger's shift change, file download,
 * log-page upload, push registration and the fast-food pay queue. Most tests first call
 * connectStream, which starts the service thread on the command and stream ports. It then waits
 * until the bridge reports a connection and DataController has a version above 0.
 */
package ru.welrozo.rkmobwaiter4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.welrozo.rkmobwaiter4.models.LoginInfo;
import ru.welrozo.rkmobwaiter4.net.Command;
import ru.welrozo.rkmobwaiter4.net.NetClient;
import ru.welrozo.rkmobwaiter4.seconddatastream.controllers.DataController;

/** The jobs that run against the restaurant server, through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantServerJobsTest extends JobsTestBase {
    /** The second stream connects; the server's version then lets commands through. */
    private void connectStream() {
        jsi.startServiceThread("127.0.0.1", String.valueOf(cmd), String.valueOf(sds), "3", "5000", 1, 300);
        // Both must hold within 15 s, since a connection alone does not open the command gate.
        assertTrue(AppHarness.await(() -> jsi.isTMSConnected() == 1 && DataController.getTMSVer() > 0, 15000));
    }




    @Test
    public void commandsAreAnsweredOverTheStreamConnection() {
        start("none");
        connectStream();
        // the stream brings the server's messages, each once, and the tables to read again
        assertTrue(AppHarness.await(() -> jsi.getMessages().contains("Стол 5 просит счёт"), 5000));
        // Read again at once, the message is gone: getMessages hands each one over only once.
        assertFalse(jsi.getMessages().contains("Стол 5 просит счёт"));
        assertEquals("{\"refrtoread\":[3,7]}", jsi.getRefrToRead());
        jsi.setLoginInfo(SESSION + ",\"mode\":\"Restaurant\"}");
        // The request ID, here '11', tags the reply script, and the reply JSON arrives inside it
        // as an escaped string, hence the backslashed quotes.
        jsi.retrieveData("127.0.0.1", String.valueOf(cmd), "11", "{\"Query\":{\"what\":326,\"visit\":1001,\"order\":1}}", "5000");
        assertTrue(awaitPage("dataRetrieveSuccess('11'").contains("\\\"unpaidSum\\\":59000"));

        // PayOff comes back enciphered with the session's key and is read
        jsi.retrieveData("127.0.0.1", String.valueOf(cmd), "12", "{\"Query\":{\"what\":310,\"who\":7,\"visit\":1001,\"order\":1,"
                + "\"amount\":9000,\"devID\":\"42\",\"sessionGUID\":\"{1234-5678}\"}}", "5000");
        // 59000 unpaid less the 9000 paid leaves the 50000 the reply reports.
        assertTrue(awaitPage("dataRetrieveSuccess('12'").contains("\\\"sumtopay\\\":50000"));
        // a reply enciphered under another session cannot be read: the page gets code 54321
        jsi.retrieveData("127.0.0.1", String.valueOf(cmd), "13", "{\"Query\":{\"what\":301,\"who\":7}}", "5000");
        assertTrue(awaitPage("dataRetrieveFail('13'").contains("'54321'"));

        jsi.retrieveData("http://127.0.0.1", String.valueOf(http), "14", "{\"Query\":{\"what\":328,\"visit\":1001,\"order\":1}}", "5000");
        assertTrue(awaitPage("dataRetrieveSuccess('14'").contains("\\\"rate\\\":2000"));

        // With the server down, the failure comes at connect, not at a read.
        server.stop();
        jsi.retrieveData("127.0.0.1", String.valueOf(cmd), "15", "{\"Query\":{\"what\":326,\"visit\":1001}}", "5000");
        assertTrue(awaitPage("dataRetrieveFail('15'").contains("R_UnexpectedConnectError"));
    }

    @Test
    public void commandsWaitForTheServersVersion() throws Exception {
        start("none");
        // No stream is connected and the version is forced to 0, so the command must be refused
        // locally with 102.
        DataController.setTMSVer(0);
        String reply = new Command("127.0.0.1", cmd, "{\"Query\":{\"what\":326,\"visit\":1001}}", 5000, false).process().Response;
        assertTrue(reply, reply.contains("\"no\":102"));
        // The prefix "command" matches any command, so the server got none.
        assertFalse(received("command"));
    }

    @Test
    public void aReplyCutShortIsAReceiveError() throws Exception {
        start("none");
        connectStream();
        try (ServerSocket mute = new ServerSocket(0)) {
            // Reads at most 64 bytes of the request and closes without a reply.
            Thread t = new Thread(() -> {
                try (Socket s = mute.accept()) {
                    s.getInputStream().read(new byte[64]);
                } catch (Exception ignored) { }
            });
            t.start();
            jsi.retrieveData("127.0.0.1", String.valueOf(mute.getLocalPort()), "31", "{\"Query\":{\"what\":1}}", "5000");
            // A request sent but never answered is reported as R_ReceiveError, unlike the connect
            // error of the earlier test.
            assertTrue(awaitPage("dataRetrieveFail('31'").contains("R_ReceiveError"));
        }
    }

    @Test
    public void aClientRetriesAfterAFailedConnect() throws Exception {
        start("none");
        int port = AppHarness.freePort();
        // the server comes up while the client is waiting to try again
        NetClient.setTryConnectNumber(5);
        NetClient.setNextTryConnectWait(200);
        java.util.concurrent.CompletableFuture<Integer> read = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                Thread.sleep(300);
                try (ServerSocket later = new ServerSocket(port); Socket s = later.accept()) {
                    return s.getInputStream().read(new byte[4]);
                }
            } catch (Exception e) {
                // Any failure returns -1, which fails the check for 4 bytes.
                return -1;
            }
        });
        new NetClient("127.0.0.1", port).sendDataWithString("{\"Query\":{\"what\":1}}");
        assertEquals(4, (int) read.get());
        // The try settings are static, so they are set to one try again so later tests do not
        // retry.
        NetClient.setTryConnectNumber(1);
    }

    @Test
    public void thePingersShiftChangeClosesTheCommonShift() {
        start("aqsi");
        jsi.setLoginInfo(SESSION + ",\"mode\":\"Restaurant\",\"settings\":{\"AQSI\":{\"Use\":true}}}");
        AppHarness.settle(300);
        // With the version at 0, only the pinger can open the gate, which the command below
        // proves.
        DataController.setTMSVer(0);
        // Started on the UDP port with no stream port.
        jsi.startServiceThread("127.0.0.1", String.valueOf(udp), null, "3", "5000", 1, 300);
        assertTrue(AppHarness.await(() -> jsi.isTMSConnected() == 1 && received("ping"), 15000));
        // the pinger's server version opens the command gate
        jsi.retrieveData("127.0.0.1", String.valueOf(cmd), "51", "{\"Query\":{\"what\":326,\"visit\":1001}}", "5000");
        assertTrue(awaitPage("dataRetrieveSuccess('51'").contains("\\\"no\\\":0"));
        // The server's new shift number 2 reaches the page as closeCommonShift.
        server.setShift(2);
        assertEquals("javascript: MW.Controllers.orderController.closeCommonShift({ShiftNumber:2});",
                awaitPage("closeCommonShift"));
    }

    @Test
    public void aDownloadedFileIsSavedAndPlayed() throws Exception {
        start("none");
        connectStream();
        jsi.LoadAndSaveFile("127.0.0.1", String.valueOf(cmd), "41", "{\"Query\":{\"what\":40,\"file\":\"bell.wav\"}}", "5000", "bell.wav");
        assertTrue(awaitPage("dataRetrieveSuccess('41'").contains("OK"));
        File saved = new File(App.getAppDirectory(), "bell.wav");
        // The saved copy must match stubs/files/bell.wav byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/bell.wav")), Files.readAllBytes(saved.toPath()));
        jsi.playSoundFile("bell.wav", "notify");

        jsi.LoadAndSaveFile("127.0.0.1", String.valueOf(cmd), "42", "{\"Query\":{\"what\":40,\"file\":\"none.wav\"}}", "5000", "none.wav");
        // A missing file still ends in dataRetrieveSuccess, with LOAD_FILE_ERROR in its text.
        assertTrue(awaitPage("dataRetrieveSuccess('42'").contains("LOAD_FILE_ERROR"));
    }

    @Test
    public void theLoginIsKeptAndItsLogPageUploaded() {
        start("none");
        connectStream();
        jsi.setLoginInfo(SESSION + ",\"mode\":\"Restaurant\"}");
        // The first login puts a session-start entry in the log page the page reads.
        assertTrue(AppHarness.await(() -> jsi.getLoginExtInfo().contains("LLOG_START_SESSION"), 5000));
        // the page took that log page; the next session's start is left for the second stream,
        // whose third tick takes it to the server (what 20)
        jsi.setLoginInfo(SESSION + ",\"mode\":\"Restaurant\"}");
        assertTrue(AppHarness.await(() -> received("stream 20 logPage"), 20000));
    }

    @Test
    public void thePushAlarmRegistersTheTokenAndNotifiesInTheBackground() {
        start("none");
        connectStream();
        jsi.activateAlarm("127.0.0.1", cmd, "7", "key1", false, true, "Непрочитано", "");
        AppHarness.refreshPushToken("tok-1");
        // A new token is sent to the server as command 325; the bridge then reports it and flags
        // it as changed with 1.
        assertTrue(AppHarness.await(() -> received("command 325"), 5000));
        assertEquals("tok-1", jsi.fcmToken());
        assertEquals(1, jsi.isTokenChanged());

        // Pausing puts the app in the background, where a push becomes a notification.
        app.pause();
        AppHarness.push("3");
        AppHarness.settle(1500);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The text is the title given to activateAlarm, a colon and the pushed count 3.
        assertEquals("Непрочитано: 3", String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.text")));
        // The last intent the app started is for BringToFront.
        assertEquals(BringToFront.class.getName(), AppHarness.started.get(AppHarness.started.size() - 1).getComponent().getClassName());
    }

    @Test
    public void theFastFoodPayQueueSendsItsPayments() {
        start("none");
        connectStream();
        // before the login there is no queue to wait for
        assertTrue(jsi.checkPayQueueIsEmpty());
        jsi.setLoginInfo(SESSION + ",\"mode\":\"Fastfood\",\"settings\":{\"MOBCASSA\":{\"PayQueueSize\":5}}}");
        AppHarness.settle(500);
        // Even after a fast-food login with PayQueueSize 5, the queue starts empty.
        assertTrue(jsi.checkPayQueueIsEmpty());
        // the queue sends to the server of the page's last command
        jsi.retrieveData("127.0.0.1", String.valueOf(cmd), "61", "{\"Query\":{\"what\":1}}", "5000");
        awaitPage("dataRetrieveSuccess('61'");
        // Visit 1003, order 3 and 29000 paid in cash; the other arguments are passed as given.
        ru.welrozo.rkmobwaiter4.models.PayQueue.addPayItem(1003, 3, 7, 5, 5, 0, 29000, "CASH", 1, "", "", "", "", "2", "77", "");
        assertTrue(AppHarness.await(() -> received("command 310"), 10000));
        // The queue is empty again only after the payment has gone to the server.
        assertTrue(AppHarness.await(jsi::checkPayQueueIsEmpty, 5000));
    }
}
