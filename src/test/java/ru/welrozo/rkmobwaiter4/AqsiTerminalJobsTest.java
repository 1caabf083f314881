/*
 * Drives the payment-terminal flow end to end under Robolectric. Each test logs in with the AQSI
 * settings and calls the page bridge (jsi) to open the payment form or start a job. It then
 * presses the form's buttons and checks four things: the requests and cheques the CashierApp
 * object recorded, the script sent back to the page, the server commands, and the order state held
 * in aQsiOrderInProcessStorage. The helpers depend on a fixed order: payForm returns only after
 * the form shows its sum, and lastCheque waits for a printreceipt request before it reads the
 * newest cheque.
 */
package ru.welrozo.rkmobwaiter4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.sollazo.commons.models.Cheque;
import ru.sollazo.commons.rmk.enums.ChequeType;
import ru.sollazo.commons.rmk.enums.PaymentMethod;
import ru.sollazo.commons.rmk.enums.TaxType;
import ru.welrozo.rkmobwaiter4.net.Command;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.aQsiActivity;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.aQsiFNChecksActivity;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.controllers.aQsiDataController;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiOrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiOrderInProcessStorage;
import ru.welrozo.rkmobwaiter4.terminals.models.TerminalOrderInProcess.enOrderState;
import ru.welrozo.rkmobwaiter4.utilities.ParamsStorage;
import standins.CashierApp;

/** The terminal jobs with the aQsi cashier app, through the bridge and the payment form. */
@RunWith(RobolectricTestRunner.class)
public class AqsiTerminalJobsTest extends JobsTestBase {
    /**
     * Settings JSON handed to loggedIn by every test except theStartReadsTheRegistersSerial; it
     * turns on card, cash, cash return and common shift close, which the tests then exercise.
     */
    private static final String AQSI = "{\"AQSI\":{\"Use\":true,\"UseCard\":true,\"UseCash\":true,\"UseCashReturn\":true,"
            + "\"UseCloseCommonShift\":true},\"MOBCASSA\":{\"PayQueueSize\":0,\"CheckSecBeforeShiftEnd\":180}}";
    /**
     * Object taken from AppHarness after start; it records each request the app sends
     * (getReceived) and the cheques printed (getCheques), and its setters change what the app
     * reads afterwards.
     */
    private CashierApp cashier;

    @Before
    public void startAqsi() throws Exception {
        // Both objects are singletons that outlive a test, and several tests reuse visit 1001, so
        // without clearing them getInfo(1001, 0) could return an order left by an earlier test.
        aQsiOrderInProcessStorage.getInstance().Items.clear();
        aQsiDataController.getInstance().Clear();
        start("aqsi");
        cashier = AppHarness.cashier;
    }

    /** The payment form the app opened, built and shown. */
    private Activity form(Class<? extends Activity> cls) {
        // Polls for up to 5 s until the most recently started intent targets cls; an earlier
        // intent for the same class in the list does not count.
        assertTrue(AppHarness.await(() -> !AppHarness.started.isEmpty()
                && AppHarness.started.get(AppHarness.started.size() - 1).getComponent().getClassName().equals(cls.getName()), 5000));
        Intent intent = AppHarness.started.get(AppHarness.started.size() - 1);
        // Robolectric only records started intents without creating the activity, so it is built
        // here from that same intent; settle then lets its startup work run.
        Activity form = Robolectric.buildActivity(cls, intent).setup().get();
        AppHarness.settle(300);
        return form;
    }

    /**
     * Seat 0 pays the whole order: 590.00 here against 240.00 for seat 2 in
     * aSeatIsPaidByItsOwnSum.
     */
    private aQsiActivity payForm(String visit, String order) throws Exception {
        return payForm(visit, order, 0);
    }

    private aQsiActivity payForm(String visit, String order, int seat) throws Exception {
        bridge(() -> { jsi.callPayOffForm(visit, order, "7", seat); return null; });
        aQsiActivity form = (aQsiActivity) form(aQsiActivity.class);
        // The sum field holds "..." until the order sum arrives, so callers that read sumEdit
        // right after payForm see the loaded value.
        assertTrue(AppHarness.await(() -> !((TextView) form.findViewById(R.id.sumEdit)).getText().toString().equals("..."), 5000));
        return form;
    }

    /**
     * Any earlier printreceipt satisfies this wait, so later calls return at once; that is why the
     * refund tests wait for FINISHED before calling it. reduce((a, b) -> b) keeps the last cheque
     * in the map's iteration order.
     */
    private Cheque lastCheque() throws Exception {
        assertTrue(AppHarness.await(() -> cashier.getReceived().contains("printreceipt"), 5000));
        return cashier.getCheques().values().stream().reduce((a, b) -> b).get();
    }

    /**
     * Cash payment shared by several tests, for visit 1001, order 1: the sum is 590.00, 600 is
     * typed, the change is 10.00 (600 - 590), and payOff gets 59000, the sum in hundredths.
     */
    private void payRestaurantOrderByCash() throws Exception {
        aQsiActivity form = payForm("1001", "1");
        assertEquals("590.00", ((TextView) form.findViewById(R.id.sumEdit)).getText().toString());
        EditText received = form.findViewById(R.id.editSum);
        received.setText("600");
        // The Enter key press is what makes the form compute the change from the typed amount, so
        // the change is asserted directly afterwards.
        received.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("10.00", ((TextView) form.findViewById(R.id.changeEdit)).getText().toString());
        form.findViewById(R.id.cashbutton).performClick();
        assertEquals("javascript: if(MW) MW.Controllers.orderController.payOff('59000',true);", awaitPage("payOff("));
    }

    @Test
    public void theStartReadsTheRegistersSerial() {
        // No login is needed: within 5 s of start the device ID equals the register's
        // FACTORY_NUMBER.
        assertTrue(AppHarness.await(() -> Config.getDevID().equals(CashierApp.FACTORY_NUMBER), 5000));
    }

    @Test
    public void aRestaurantOrderIsPaidByCash() throws Exception {
        loggedIn("Restaurant", AQSI);
        payRestaurantOrderByCash();
        Cheque cheque = lastCheque();
        assertEquals(590.0, cheque.getAmount(), 0.001);
        assertEquals(2, cheque.getContent().getPositions().size());
        assertEquals(PaymentMethod.CASH.getId(), cheque.getContent().getCheckClose().getPayments().get(0).getType());
        // After printing, the order sits at FISC_CHECK_PRINTED; it moves to RK7_PAYD only once the
        // page reports the payoff below.
        assertEquals(enOrderState.FISC_CHECK_PRINTED, aQsiOrderInProcessStorage.getInstance().getInfo(1001, 0).state);

        // the page pays the order off at the server; a second call finds the check printed
        bridge(() -> { jsi.orderPayedOff("1001", "1"); return null; });
        assertTrue(AppHarness.await(() -> aQsiOrderInProcessStorage.getInstance().getInfo(1001, 0).state == enOrderState.RK7_PAYD, 5000));
    }

    @Test
    public void aRestaurantOrderIsPaidByCardWithItsTaxRates() throws Exception {
        loggedIn("Restaurant", AQSI);
        aQsiActivity form = payForm("1002", "2");
        form.findViewById(R.id.cardbutton).performClick();
        // The card pays 510.00 for order 2, and the page receives it as 51000.
        assertEquals("javascript: if(MW) MW.Controllers.orderController.payOff('51000',true);", awaitPage("payOff("));
        Cheque cheque = lastCheque();
        assertEquals(PaymentMethod.CARD.getId(), cheque.getContent().getCheckClose().getPayments().get(0).getType());
        // Position taxes follow the order's item order: the first item is at 10%, the second at
        // 20%.
        assertEquals(TaxType.TAX_10.getId(), cheque.getContent().getPositions().get(0).getTax());
        assertEquals(TaxType.TAX_20.getId(), cheque.getContent().getPositions().get(1).getTax());
        aQsiOrderInProcess oip = aQsiOrderInProcessStorage.getInstance().getInfo(1002, 0);
        // The stored order keeps the fiscal document number and the acquiring slip number; the
        // slip number is the key for the refund below.
        assertEquals(String.valueOf(cheque.getDocumentNumber()), oip.A_fd);
        String slip = cheque.getContent().getCheckClose().getPayments().get(0).getAcquiringData().getSlipNumber();
        assertEquals(slip, oip.A_slipNumber);
        // after the card payment the back, home and menu keys are enabled again
        for (String key : new String[] {"enable_back", "enable_home", "enable_menu"})
            assertTrue(key, shadowOf(app.get()).getBroadcastIntents().stream().anyMatch(i -> i.getBooleanExtra(key, false)));

        // the page's PayOff at the server, then the card payment is refunded by its slip number
        new Command("127.0.0.1", cmd, "{\"Query\":{\"what\":310,\"who\":7,\"visit\":1002,\"order\":2,\"amount\":51000,"
                + "\"devID\":\"42\",\"sessionGUID\":\"{1234-5678}\"}}", 5000, false).process();
        // The payoff report follows the server command, as the page would send it, and settle lets
        // it finish before the refund starts.
        bridge(() -> { jsi.orderPayedOff("1002", "2"); return null; });
        AppHarness.settle(300);
        // A first argument of 1 pairs with a slip number; aPaidOrderIsRefundedByItsFdNumber passes
        // 2 with an FD number.
        bridge(() -> { jsi.refundOrder(1, slip, "1234"); return null; });
        assertTrue(AppHarness.await(() -> aQsiOrderInProcessStorage.getInstance().getInfo(1002, 0).state == enOrderState.FINISHED, 10000));
        assertEquals(ChequeType.REFUND.getId(), (int) lastCheque().getContent().getType());
        // The single START_ACQUIRING_OPERATION is the one from the payment, so the card refund
        // sends no such request of its own.
        assertTrue(cashier.getReceived().toString(), cashier.getReceived().stream().filter("START_ACQUIRING_OPERATION"::equals).count() == 1);
    }

    @Test
    public void aSeatIsPaidByItsOwnSum() throws Exception {
        loggedIn("Restaurant", AQSI);
        // Seat 2 of order 1001/1 shows only that seat's 240.00, and the page gets payOffSeat with
        // the seat number and 24000 instead of payOff.
        aQsiActivity form = payForm("1001", "1", 2);
        assertEquals("240.00", ((TextView) form.findViewById(R.id.sumEdit)).getText().toString());
        form.findViewById(R.id.cashbutton).performClick();
        assertEquals("javascript: if(MW) MW.Controllers.orderController.payOffSeat(2, '24000');", awaitPage("payOffSeat("));
        Cheque cheque = lastCheque();
        // The seat's cheque carries only that seat's single item.
        assertEquals(1, cheque.getContent().getPositions().size());
        assertEquals("Чай", cheque.getContent().getPositions().get(0).getText());
    }

    @Test
    public void aFastFoodCheckIsPaidOffAtTheServer() throws Exception {
        loggedIn("Fastfood", AQSI);
        // A fast-food payment is opened from FAST_CHECK instead of a visit and order, and its
        // 290.00 sum comes from that check.
        bridge(() -> { jsi.callFFPayOffForm(FAST_CHECK, 0); return null; });
        aQsiActivity form = (aQsiActivity) form(aQsiActivity.class);
        assertEquals("290.00", ((TextView) form.findViewById(R.id.sumEdit)).getText().toString());
        form.findViewById(R.id.cashbutton).performClick();
        // After the cash payment the page is told to start a new order, and command 310 has
        // reached the server.
        awaitPage("orderController.newOrder()");
        assertTrue(received("command 310"));
        // after a restart the check's stored number is printed again
        AppHarness.settle(300);
        // Nulling the static _Storage field drops the cached ParamsStorage object, so the reprint
        // cannot rely on the in-memory copy kept during payment.
        ReflectionHelpers.setStaticField(ParamsStorage.class, "_Storage", null);
        // The count is taken before the call, so the wait below needs a new PRINT_NON_FISCAL_DATA
        // rather than one left from the payment.
        long printed = cashier.getReceived().stream().filter("PRINT_NON_FISCAL_DATA"::equals).count();
        bridge(() -> { jsi.printSeqNumAgain(); return null; });
        assertTrue(AppHarness.await(() -> cashier.getReceived().stream().filter("PRINT_NON_FISCAL_DATA"::equals).count() > printed, 5000));
    }

    @Test
    public void aPaidOrderIsRefundedByItsFdNumber() throws Exception {
        loggedIn("Restaurant", AQSI);
        payRestaurantOrderByCash();
        // The sale cheque's document number becomes the refund key below.
        int fd = lastCheque().getDocumentNumber();
        // the page's PayOff at the server
        new Command("127.0.0.1", cmd, "{\"Query\":{\"what\":310,\"who\":7,\"visit\":1001,\"order\":1,\"amount\":59000,"
                + "\"devID\":\"42\",\"sessionGUID\":\"{1234-5678}\"}}", 5000, false).process();
        bridge(() -> { jsi.orderPayedOff("1001", "1"); return null; });
        AppHarness.settle(300);

        bridge(() -> { jsi.refundOrder(2, String.valueOf(fd), "1234"); return null; });
        assertTrue(AppHarness.await(() -> aQsiOrderInProcessStorage.getInstance().getInfo(1001, 0).state == enOrderState.FINISHED, 10000));
        // Command 333 is checked once FINISHED is reached, while 330 may arrive later, so only 330
        // is awaited.
        assertTrue(received("command 333"));
        Cheque refund = lastCheque();
        assertEquals(ChequeType.REFUND.getId(), (int) refund.getContent().getType());
        // The refund repeats the full 590.00 of the sale.
        assertEquals(590.0, refund.getAmount(), 0.001);
        assertTrue(AppHarness.await(() -> received("command 330"), 5000));

        // a number no receipt has is refused
        bridge(() -> { jsi.refundOrder(2, "999", "1234"); return null; });
        // An FD number that no stored receipt has produces a toast containing "не найден" and no
        // refund.
        assertTrue(AppHarness.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("не найден"), 5000));
    }

    @Test
    public void reportsTextsAndPrechecksArePrinted() throws Exception {
        loggedIn("Restaurant", AQSI);
        // The X report goes out as its own PRINT_X_REPORT request, so only the text and the
        // precheck make up the two PRINT_NON_FISCAL_DATA requests awaited below.
        bridge(() -> { jsi.printXReport(); jsi.printTextOnPaper("Стол 5"); return null; });
        bridge(() -> {
            // sumtopay 59000 is order 1001's 590.00 in hundredths.
            jsi.printPrecheck("{\"visit\":1001,\"order\":1,\"name\":\"Стол 5\",\"sumtopay\":59000,\"items\":[{\"name\":\"Борщ\","
                    + "\"qnt\":1000,\"price\":35000,\"cnt\":1,\"flag\":\"\",\"items\":[]}]}");
            return null;
        });
        assertTrue(cashier.getReceived().toString(),
                AppHarness.await(() -> cashier.getReceived().stream().filter("PRINT_NON_FISCAL_DATA"::equals).count() == 2, 5000));
        assertTrue(cashier.getReceived().contains("PRINT_X_REPORT"));
        // no precheck is left waiting to be printed again
        assertFalse(jsi.checkPrecheckPrinted());
    }

    @Test
    public void theShiftIsReconciledAndClosedAndItsEndIsWatched() throws Exception {
        loggedIn("Restaurant", AQSI);
        payRestaurantOrderByCash();
        // an hour before the 24 hours run out the shift is not about to close; a minute before it is
        assertFalse(bridge(() -> jsi.checkTermShiftAboutToBeClosed()));
        cashier.setShiftOpenedAt(System.currentTimeMillis() - CashierApp.DAY_MILLIS + 60000);
        assertTrue(bridge(() -> jsi.checkTermShiftAboutToBeClosed()));

        bridge(() -> { jsi.closeTermShift(); return null; });
        // Closing the shift must also send ACQUIRING_RECONCILIATION, and none of the recorded
        // requests may start with "refused".
        assertTrue(AppHarness.await(() -> cashier.getReceived().contains("SHIFT_CLOSE"), 10000));
        assertTrue(cashier.getReceived().contains("ACQUIRING_RECONCILIATION"));
        assertFalse(cashier.getReceived().stream().anyMatch(r -> r.startsWith("refused")));
    }

    @Test
    public void storedReceiptsAreListedAndReprinted() throws Exception {
        loggedIn("Restaurant", AQSI);
        payRestaurantOrderByCash();
        Cheque cheque = lastCheque();
        bridge(() -> { jsi.showFNChecks(); return null; });
        Activity list = form(aQsiFNChecksActivity.class);
        ListView view = list.findViewById(R.id.fnchecks_list);
        // One paid order leaves exactly one stored receipt, and its row shows that receipt's
        // document number.
        assertTrue(AppHarness.await(() -> view.getAdapter().getCount() == 1, 5000));
        assertEquals(String.valueOf(cheque.getDocumentNumber()),
                ((TextView) view.getAdapter().getView(0, null, view).findViewById(R.id.textView_documentIndex_val)).getText().toString());

        // The reprint is requested by the cheque's id, not by its document number.
        bridge(() -> { jsi.printCheckById(cheque.getId()); return null; });
        assertTrue(AppHarness.await(() -> cashier.getReceived().contains("ACTION_PRINT_CHECK_FROM_BASE"), 5000));
    }

    @Test
    public void withoutAnActiveCashierThePaymentIsRefused() throws Exception {
        loggedIn("Restaurant", AQSI);
        cashier.setActiveCashier(null);
        aQsiActivity form = payForm("1004", "4");
        form.findViewById(R.id.cashbutton).performClick();
        assertTrue(AppHarness.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Кассир не найден"), 5000));
        // This fails only if a receipt was printed and payOff was also sent to the page.
        assertFalse(cashier.getReceived().contains("printreceipt") && pageCall("payOff(") != null);
    }
}
