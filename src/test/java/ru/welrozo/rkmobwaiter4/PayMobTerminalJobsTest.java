/*
 * Drives the PayMob payment jobs end to end. The page's bridge calls ask for the pay form, and the
 * test builds PayMobActivity from the intent the app started. It clicks cash or card and answers
 * the printed-check dialog. It then checks the script sent to the page, the order kept in
 * PayMobController's storage, and the requests PayMobBox and the bank app received. Each test logs
 * in with the PAYMOB settings after clearing the executor, the open flag and the stored orders, so
 * lookups see only that test's payments.
 */
package ru.welrozo.rkmobwaiter4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.welrozo.rkmobwaiter4.models.PayTermMessages;
import ru.welrozo.rkmobwaiter4.terminals.models.TerminalOrderInProcess.enOrderState;
import ru.welrozo.rkmobwaiter4.terminals.paymob.PayMobActivity;
import ru.welrozo.rkmobwaiter4.terminals.paymob.controllers.PayMobController;
import ru.welrozo.rkmobwaiter4.terminals.paymob.controllers.PayMobDataExecutor;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.OrderInProcess;
import standins.PayMobBox;

/** The terminal jobs with the PayMob box and the Sber or VTB bank app, through the bridge and the form. */
@RunWith(RobolectricTestRunner.class)
public class PayMobTerminalJobsTest extends JobsTestBase {
    /**
     * CheckSecBeforeShiftEnd is the 180 that aShiftOverADayOldIsClosedBeforeThePayment formats
     * into its notice.
     */
    private static final String PAYMOB = "{\"PAYMOB\":{\"Use\":true,\"UseCard\":true,\"UseCash\":true,\"UseCashReturn\":true,"
            + "\"UseCloseCommonShift\":true,\"ShowToasts\":true},\"MOBCASSA\":{\"PayQueueSize\":0,\"CheckSecBeforeShiftEnd\":180}}";

    @Before
    public void clearState() {
        // The executor and the form's open flag are shared across tests and would otherwise carry
        // over from an earlier one.
        PayMobDataExecutor.getInstance().Clear();
        PayMobActivity.turnOffOpenStarted();
    }

    private void startWith(String terminal) throws Exception {
        start(terminal);
        // Cleared after the start and before the login, so getInfo finds only orders paid in this
        // test.
        PayMobController.getInstance().getOrderInProcessStorage().Items.clear();
        loggedIn("Restaurant", PAYMOB);
    }

    private PayMobActivity payForm(String visit, String order) throws Exception {
        return payForm(visit, order, 0);
    }

    /**
     * The form is built here from the last intent in AppHarness.started once that intent targets
     * PayMobActivity. It is returned only after its sum field has left the "..." placeholder, so
     * clicks act on a loaded sum.
     */
    private PayMobActivity payForm(String visit, String order, int seat) throws Exception {
        bridge(() -> { jsi.callPayOffForm(visit, order, "7", seat); return null; });
        assertTrue(AppHarness.await(() -> !AppHarness.started.isEmpty() && AppHarness.started.get(AppHarness.started.size() - 1)
                .getComponent().getClassName().equals(PayMobActivity.class.getName()), 5000));
        Intent intent = AppHarness.started.get(AppHarness.started.size() - 1);
        PayMobActivity form = Robolectric.buildActivity(PayMobActivity.class, intent).setup().get();
        assertTrue(AppHarness.await(() -> !((TextView) form.findViewById(R.id.sumEdit)).getText().toString().equals("..."), 5000));
        return form;
    }

    /** The dialog asking whether the check came out, answered with the given button. */
    private void answerCheckPrinted(int which) {
        // Waits up to 10 s for a showing dialog that already has the wanted button, clicks it,
        // then settles 300 ms so the answer is acted on.
        assertTrue(AppHarness.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppHarness.dialogButton(ShadowDialog.getLatestDialog(), which) != null, 10000));
        AppHarness.dialogButton(ShadowDialog.getLatestDialog(), which).performClick();
        AppHarness.settle(300);
    }

    private boolean boxReceived(String prefix) {
        // A prefix match over what AppHarness.payMob recorded, such as fiscalcheck.json.
        return AppHarness.payMob.received.stream().anyMatch(r -> r.startsWith(prefix));
    }

    /**
     * Pays by card from a fresh pay form and accepts the printed check. The page must then get
     * payOff with the sum in hundredths and true, e.g. '51000' for visit 1002.
     */
    private void payByCard(String visit, String order, String sum) throws Exception {
        Activity form = payForm(visit, order);
        form.findViewById(R.id.cardbutton).performClick();
        answerCheckPrinted(DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript: if(MW) MW.Controllers.orderController.payOff('" + sum + "',true);", awaitPage("payOff("));
    }

    @Test
    public void theStartReadsTheBoxSerial() throws Exception {
        startWith("paymob-sber");
        assertTrue(AppHarness.await(() -> Config.getDevID().equals(PayMobBox.SERIAL), 5000));
    }

    @Test
    public void aRestaurantOrderIsPaidByCash() throws Exception {
        startWith("paymob-sber");
        Activity form = payForm("1001", "1");
        form.findViewById(R.id.cashbutton).performClick();
        answerCheckPrinted(DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript: if(MW) MW.Controllers.orderController.payOff('59000',true);", awaitPage("payOff("));
        // Looked up by visit 1001 and 0; the order number 1 passed to the form is kept on the
        // record.
        OrderInProcess oip = PayMobController.getInstance().getOrderInProcessStorage().getInfo(1001, 0);
        assertEquals(enOrderState.FISC_CHECK_PRINTED, oip.state);
        assertEquals(1, oip.order);
    }

    @Test
    public void aSberCardPaymentIsFiscalizedAfterItsSlip() throws Exception {
        startWith("paymob-sber");
        payByCard("1002", "2", "51000");
        // The bank app gets the same 51000 the page is paid, and its print is reported complete.
        assertTrue(AppHarness.sber.received.contains("startPayment 51000"));
        assertTrue(AppHarness.sber.received.contains("printCompleted true"));
        OrderInProcess oip = PayMobController.getInstance().getOrderInProcessStorage().getInfo(1002, 0);
        assertEquals("E): ****1234", oip.cardTail);
        assertEquals("****1234", oip.cardnum);
        // the slip's number is read from its first line
        assertEquals(1, oip.slipNum);
        assertTrue(boxReceived("fiscalcheck.json"));
    }

    @Test
    public void aDeclinedCardIsNotFiscalized() throws Exception {
        startWith("paymob-sber");
        AppHarness.sber.declineNext = true;
        Activity form = payForm("1002", "2");
        form.findViewById(R.id.cardbutton).performClick();
        // Either message counts as the refusal: string 12 of PayTermMessages, or a toast carrying
        // the bank's error text; up to 10 s is allowed.
        assertTrue(AppHarness.await(() -> PayTermMessages.getInscance().getString(12).equals(ShadowToast.getTextOfLatestToast())
                || String.valueOf(ShadowToast.getTextOfLatestToast()).contains("error: Отказ банка"), 10000));
        // The extra 500 ms gives a late fiscal check time to reach the box before its absence is
        // checked.
        AppHarness.settle(500);
        assertFalse(boxReceived("fiscalcheck.json"));
    }

    @Test
    public void aVtbCardIsPaidThroughTheBox() throws Exception {
        startWith("paymob-vtb");
        payByCard("1002", "2", "51000");
        OrderInProcess oip = PayMobController.getInstance().getOrderInProcessStorage().getInfo(1002, 0);
        // The payment through the box fills rrn and curTitle; the rrn is printed if the check
        // fails.
        assertTrue(oip.rrn, oip.rrn.startsWith("5000000"));
        assertEquals("VISA", oip.curTitle);
    }

    @Test
    public void anEarlierCardPaymentIsRefundedToItsCard() throws Exception {
        startWith("paymob-sber");
        payByCard("1002", "2", "51000");
        // The first order is paid on the server (what 310 for 51000) and closed on the page, as a
        // normal payment ends.
        new ru.welrozo.rkmobwaiter4.net.Command("127.0.0.1", cmd, "{\"Query\":{\"what\":310,\"who\":7,\"visit\":1002,\"order\":2,"
                + "\"amount\":51000,\"devID\":\"42\",\"sessionGUID\":\"{1234-5678}\"}}", 5000, false).process();
        bridge(() -> { jsi.orderPayedOff("1002", "2"); return null; });
        AppHarness.settle(300);
        // Dialogs and scripts are cleared so the second payByCard waits on its own dialog and
        // payOff, not the first one's.
        ShadowDialog.reset();
        ShadowRecordingWebView.scripts.clear();
        payByCard("1004", "4", "37000");
        OrderInProcess refunded = PayMobController.getInstance().getOrderInProcessStorage().getInfo(1002, 0);
        OrderInProcess later = PayMobController.getInstance().getOrderInProcessStorage().getInfo(1004, 0);
        // The check count before the refund, so exactly one more check is looked for below.
        int checks = (int) AppHarness.payMob.received.stream().filter("fiscalcheck.json"::equals).count();
        bridge(() -> { jsi.callRefund("1002", "2", "7", 0); return null; });
        // refunded was fetched before the refund, so the storage must update that same object; the
        // refund goes to the bank with that order's rrn.
        assertTrue(AppHarness.await(() -> AppHarness.sber.received.contains("startRefund 51000 rrn " + refunded.rrn), 10000));
        // the return check is the refunded order's own
        assertTrue(AppHarness.await(() -> AppHarness.payMob.received.stream().filter("fiscalcheck.json"::equals).count() == checks + 1, 10000));
        assertTrue(AppHarness.await(() -> refunded.retDocNumber > 0, 5000));
        // The later payment keeps retDocNumber 0, so the return document is not put on the last
        // card payment.
        assertEquals(0, later.retDocNumber);
    }

    @Test
    public void aFastFoodCheckAfterASeatPaymentIsConfirmed() throws Exception {
        startWith("paymob-sber");
        // Seat 2 of visit 1001: the form shows 240.00 while the page gets '24000', the same amount
        // in hundredths.
        Activity seat = payForm("1001", "1", 2);
        assertEquals("240.00", ((TextView) seat.findViewById(R.id.sumEdit)).getText().toString());
        seat.findViewById(R.id.cashbutton).performClick();
        answerCheckPrinted(DialogInterface.BUTTON_POSITIVE);
        awaitPage("payOffSeat(2, '24000')");
        // Ends the seat payment on the page's side before the login switches to fast food.
        bridge(() -> { jsi.finishPayMobPayment("1001", "2"); return null; });

        ShadowDialog.reset();
        loggedIn("Fastfood", PAYMOB);
        // a check paid at the RK7 cash desk only prints its number, and the form still opens for the next one
        long printed = AppHarness.payMob.received.stream().filter("printtext.json"::equals).count();
        // The flag is put into the first order by rewriting the start of the orders array.
        bridge(() -> { jsi.callFFPayOffForm(FAST_CHECK.replace("[{\"visit\"", "[{\"payOnRK7Cash\":true,\"visit\""), 0); return null; });
        assertTrue(AppHarness.await(() -> AppHarness.payMob.received.stream().filter("printtext.json"::equals).count() > printed, 5000));
        awaitPage("orderController.newOrder()");
        ShadowRecordingWebView.scripts.clear();
        // A new form shows up as one more entry in AppHarness.started.
        int forms = AppHarness.started.size();
        bridge(() -> { jsi.callFFPayOffForm(FAST_CHECK, 0); return null; });
        assertTrue(AppHarness.await(() -> AppHarness.started.size() > forms, 5000));
        PayMobActivity form = Robolectric.buildActivity(PayMobActivity.class, AppHarness.started.get(AppHarness.started.size() - 1)).setup().get();
        AppHarness.settle(300);
        form.findViewById(R.id.cashbutton).performClick();
        answerCheckPrinted(DialogInterface.BUTTON_POSITIVE);
        awaitPage("orderController.newOrder()");
        // The fast-food cash payment reaches the server as a command 310.
        assertTrue(received("command 310"));
    }

    @Test
    public void reportsTextsPrechecksAndTheShiftClose() throws Exception {
        startWith("paymob-sber");
        bridge(() -> {
            jsi.printXReport();
            jsi.printTextOnPaper("Стол 5");
            jsi.printPrecheck("{\"visit\":1001,\"order\":1,\"name\":\"Стол 5\",\"sumtopay\":59000,\"items\":[{\"name\":\"Борщ\","
                    + "\"qnt\":1000,\"price\":35000,\"cnt\":1,\"flag\":\"\",\"items\":[]}]}");
            // a name too long to share the header line with the guest count
            jsi.printPrecheck("{\"visit\":1001,\"order\":1,\"name\":\"Стол 12, зал у окна\",\"sumtopay\":59000,\"items\":[{\"name\":\"Борщ\","
                    + "\"qnt\":1000,\"price\":35000,\"cnt\":1,\"flag\":\"\",\"items\":[]}]}");
            return null;
        });
        // One text and two prechecks give at least three printtext.json requests; the X report is
        // looked for by prefix.
        assertTrue(AppHarness.await(() -> boxReceived("xreport.json") && AppHarness.payMob.received.stream().filter("printtext.json"::equals).count() >= 3, 5000));

        // a closed shift cannot be closed (the box answers 102); an open one is
        Activity form = payForm("1001", "1");
        form.findViewById(R.id.cashbutton).performClick();
        answerCheckPrinted(DialogInterface.BUTTON_POSITIVE);
        bridge(() -> { jsi.closeTermShift(); return null; });
        assertTrue(AppHarness.await(() -> boxReceived("cycleclose.json"), 10000));
    }

    @Test
    public void aShiftOverADayOldIsClosedBeforeThePayment() throws Exception {
        startWith("paymob-sber");
        Activity first = payForm("1001", "1");
        first.findViewById(R.id.cashbutton).performClick();
        answerCheckPrinted(DialogInterface.BUTTON_POSITIVE);
        // 25 × 3600 × 1000 ms is 25 hours, past a day.
        AppHarness.payMob.ageShift(25 * 3600 * 1000L);
        // no time is left in the shift: the user is told to close it, no form opens, the page is not paid
        int forms = AppHarness.started.size();
        bridge(() -> { jsi.callPayOffForm("1004", "4", "7", 0); return null; });
        // Message 78 takes the 180 seconds of CheckSecBeforeShiftEnd from PAYMOB.
        String notice = String.format(PayTermMessages.getInscance().getString(78), 180);
        assertTrue(AppHarness.await(() -> notice.equals(ShadowToast.getTextOfLatestToast()), 15000));
        // No intent was started, so the count taken before the call is unchanged.
        assertEquals(forms, AppHarness.started.size());
        assertEquals(null, pageCall("payOff('37000'"));
    }

    @Test
    public void theLastCheckIsPrintedAgainWhenItDidNotComeOut() throws Exception {
        startWith("paymob-sber");
        Activity form = payForm("1001", "1");
        form.findViewById(R.id.cashbutton).performClick();
        // Saying the check did not come out makes the app ask the box for fiscaldoc.json. The same
        // question then comes again, and a yes pays the page.
        answerCheckPrinted(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppHarness.await(() -> boxReceived("fiscaldoc.json"), 10000));
        answerCheckPrinted(DialogInterface.BUTTON_POSITIVE);
        awaitPage("payOff('59000'");
    }

    @Test
    public void aStoppedBoxRefusesThePaymentWithAMessage() throws Exception {
        startWith("paymob-sber");
        Activity form = payForm("1001", "1");
        // The box stops after the form has loaded its sum, so only the payment itself meets the
        // stopped box.
        AppHarness.payMob.stop();
        form.findViewById(R.id.cashbutton).performClick();
        String lost = PayTermMessages.getInscance().getString(9);
        // Any shown dialog counts, not only the latest, if its message view holds string 9.
        assertTrue(AppHarness.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d ->
                d.findViewById(android.R.id.message) != null
                        && lost.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())), 10000));
        assertEquals(null, pageCall("payOff("));
    }
}
