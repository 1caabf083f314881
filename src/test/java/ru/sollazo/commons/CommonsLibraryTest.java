package ru.sollazo.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.sollazo.commons.exception.ActiveCashierNotFoundException;
import ru.sollazo.commons.exception.ShiftAlreadyOpenException;
import ru.sollazo.commons.models.AcquiringData;
import ru.sollazo.commons.models.Cheque;
import ru.sollazo.commons.models.ChequePosition;
import ru.sollazo.commons.models.ChequeProcessingParams;
import ru.sollazo.commons.models.ParamsChequePrint;
import ru.sollazo.commons.models.ParamsShiftClose;
import ru.sollazo.commons.models.ParamsShiftOpen;
import ru.sollazo.commons.models.Payment;
import ru.sollazo.commons.models.shifts.Reconciliation;
import ru.sollazo.commons.receivers.AqsiDataResultReceiver;
import ru.sollazo.commons.receivers.AqsiResultReceiver;
import ru.sollazo.commons.reflect.FsTag;
import ru.sollazo.commons.reflect.FsTagValidator;
import ru.sollazo.commons.reflect.ValidationException;
import ru.sollazo.commons.rmk.AqsiAcquiring;
import ru.sollazo.commons.rmk.AqsiRMK;
import ru.sollazo.commons.rmk.enums.ChequeType;
import ru.sollazo.commons.rmk.enums.PaymentMethod;
import ru.sollazo.commons.rmk.enums.TaxType;
import ru.sollazo.commons.rmk.enums.Transaction;
import ru.welrozo.rkmobwaiter4.AppHarness;
import standins.CashierApp;

/** The library's public calls against the cashier-app stand-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommonsLibraryTest {
    private Context context;
    private CashierApp cashier;

    @Before
    public void startCashierApp() {
        context = AppHarness.start("aqsi").get();
        cashier = AppHarness.cashier;
    }

    /** What reached a callback: the result, or the error. */
    private static class Outcome<T extends Serializable> implements AqsiDataResultReceiver.AqsiCallback<T>, AqsiResultReceiver.ResultReceiverCallBack {
        /**
         * Holds whichever callback fired last. It starts null and await treats null as no answer
         * yet, so a success that delivers a null result looks like silence and fails after five
         * seconds.
         */
        final AtomicReference<Object> value = new AtomicReference<>();
        ArrayList<Throwable> warnings;

        @Override public void onError(Exception exception) { value.set(exception); }
        @Override public void onSuccess(T result, ArrayList<Throwable> errorList) { warnings = errorList; value.set(result); }
        @Override public void onSuccess(String data) { value.set(data); }

        Object await() {
            // Waits five seconds at most, settling the looper every 50 ms in between.
            assertTrue("no answer", AppHarness.await(() -> value.get() != null, 5000));
            return value.get();
        }
    }

    private static ArrayList<ChequePosition> positions() {
        // The only position; the sale below expects a total of 300.0 from it, that is 2 × 150.
        ArrayList<ChequePosition> list = new ArrayList<>();
        list.add(new ChequePosition(2.0, 150.0, 150.0, "Кофе", TaxType.TAX_20.getId()));
        return list;
    }

    @Test
    public void receiptsAreFiscalizedAndPrintFailuresComeAsWarnings() {
        ChequeProcessingParams params = new ChequeProcessingParams();
        params.setPaymentMethod(PaymentMethod.CASH.getId());
        Outcome<Cheque> sale = new Outcome<>();
        AqsiRMK.processCheque(context, positions(), sale, params);
        // A cash sale with printing working: the cheque comes back with the 300.0 total, type
        // INPUT and no warnings.
        Cheque cheque = (Cheque) sale.await();
        assertEquals(300.0, cheque.getAmount(), 0.001);
        assertEquals(ChequeType.INPUT.getId(), (int) cheque.getContent().getType());
        assertNull(sale.warnings);

        // With paper out the refund is still fiscalized and returned; the print failure travels
        // only as a warning, whose text getWarningList yields.
        cashier.setPaperOut(true);
        ArrayList<Payment> cash = new ArrayList<>();
        cash.add(new Payment(PaymentMethod.CASH.getId(), 300.0, 0.0, null, null, null, 0, null, null));
        Outcome<ParamsChequePrint> background = new Outcome<>();
        AqsiRMK.INSTANCE.processChequeNoUi(context, positions(), background, ChequeType.REFUND.getId(), cash, null, null, null, null, null);
        ParamsChequePrint refund = (ParamsChequePrint) background.await();
        // The refund is the next fiscal document after the sale, so its number is the sale's plus
        // one, given as a string.
        assertEquals(String.valueOf(cheque.getDocumentNumber() + 1), refund.getFd());
        assertEquals("Нет бумаги. Печать невозможна", ExtensionsKt.getWarningList(background.warnings));

        // the cashier's and the client's INN travel under their own keys
        AtomicReference<Intent> sent = new AtomicReference<>();
        // The wrapper records the intent instead of starting the service, and it returns a
        // non-null component so the call sees the start as done.
        AqsiRMK.saveChequeToFn(new ContextWrapper(context) {
            @Override public ComponentName startService(Intent service) { sent.set(service); return new ComponentName(context, "fn"); }
        }, ChequeType.INPUT.getId(), positions(), cash, 0, null, "500100732259", null, false, null, "7707083893");
        assertEquals("500100732259", sent.get().getStringExtra(AqsiRMK.ARG_CASHIER_INN));
        assertEquals("7707083893", sent.get().getStringExtra(AqsiRMK.ARG_CLIEN_INN));
    }

    @Test
    public void theShiftOpensOnceAndCloses() {
        Outcome<ParamsShiftOpen> open = new Outcome<>();
        AqsiRMK.shiftOpen(context, open);
        assertEquals("1", ((ParamsShiftOpen) open.await()).getDayNumber());
        Outcome<ParamsShiftOpen> again = new Outcome<>();
        AqsiRMK.shiftOpen(context, again);
        assertTrue(again.await() instanceof ShiftAlreadyOpenException);
        Outcome<ParamsShiftClose> close = new Outcome<>();
        AqsiRMK.shiftClose(context, close, true);
        assertEquals("1", ((ParamsShiftClose) close.await()).getDayNumber());
    }

    @Test
    public void reportsAndTablesReachTheRegister() {
        Outcome<Serializable> x = new Outcome<>();
        AqsiRMK.printXReport(context, x);
        assertTrue(String.valueOf(x.await()).startsWith("X-отчёт"));
        Outcome<Serializable> write = new Outcome<>();
        // A value written to a cell reads back unchanged through the same three indices. Changing
        // the second index to 2 addresses a cell never written, which comes back as an error.
        AqsiRMK.INSTANCE.writeTable(context, 14, 1, 3, "100", write);
        write.await();
        Outcome<String> read = new Outcome<>();
        AqsiRMK.INSTANCE.readTable(context, 14, 1, 3, read);
        assertEquals("100", read.await());
        Outcome<String> unset = new Outcome<>();
        AqsiRMK.INSTANCE.readTable(context, 14, 2, 3, unset);
        assertTrue(unset.await() instanceof Exception);
    }

    @Test
    public void acquiringPaysRefundsOnlyKnownOperationsAndReconciles() {
        Outcome<AcquiringData> purchase = new Outcome<>();
        // The amount goes in as 15000 and the result reports 150.0, a factor of 100 between the
        // two.
        AqsiAcquiring.startAcquiringOperation(context, 15000L, Transaction.PURCHASE.getValue(), null, null, null, purchase);
        assertEquals(150.0, ((AcquiringData) purchase.await()).getAmount(), 0.001);
        // the register only refunds card operations it made
        Outcome<AcquiringData> refund = new Outcome<>();
        // The fourth argument names an operation the register never made, so the refund is refused
        // through onError.
        AqsiAcquiring.startAcquiringOperation(context, 15000L, Transaction.REFUND.getValue(), 999L, null, null, refund);
        assertTrue(refund.await() instanceof Exception);
        Outcome<Reconciliation> reconciliation = new Outcome<>();
        AqsiAcquiring.reconciliation(context, reconciliation);
        assertTrue(((Reconciliation) reconciliation.await()).getSlip().startsWith("Сверка итогов"));
    }

    @Test
    public void withoutAnActiveCashierNoReceiptIsAsked() {
        cashier.setActiveCashier(null);
        Outcome<Cheque> sale = new Outcome<>();
        AqsiRMK.processCheque(context, positions(), sale, null);
        assertTrue(sale.await() instanceof ActiveCashierNotFoundException);
        assertTrue(cashier.getReceived().stream().noneMatch("printreceipt"::equals));
    }

    @Test
    public void taxesInnsAndDatesFollowTheRules() throws Exception {
        // VAT included in the price: 120 × 1 at 20/120 is 20, 110 × 2 at 10/110 is 20
        assertEquals(20.0, TaxType.TAX_20.calculateTax(120.0, 1.0), 0.0001);
        assertEquals(20.0, TaxType.TAX_10.calculateTax(110.0, 2.0), 0.0001);

        // The rules come from the FsTag annotation on transformSupplierInn, so this checks the
        // same annotation the library applies.
        FsTag innTag = ChequePosition.class.getMethod("transformSupplierInn").getAnnotation(FsTag.class);
        FsTagValidator validator = new FsTagValidator();
        // A 10-digit INN padded with two spaces to 12 characters passes, and so does a 12-digit
        // one.
        validator.validate(innTag, "7707083893  ");
        validator.validate(innTag, "500100732259");
        try {
            validator.validate(innTag, "7707083894  ");
            fail("a wrong check digit passed");
        } catch (Exception expected) {
            assertTrue(expected instanceof ValidationException);
        }

        // Only the month matters here; its name comes back in the genitive form.
        Calendar september = Calendar.getInstance();
        september.set(2026, Calendar.SEPTEMBER, 1);
        assertEquals("сентября", TimeExtKt.getMonthName(september, context));
        assertEquals("17.12.2026", ExtensionsKt.dateToView("2026-12-17"));
        // dateToView turns year-month-day with dashes into day.month.year with dots, and toNextDay
        // rolls over both the month and the year.
        assertEquals("01.01.2027", ExtensionsKt.toNextDay("31.12.2026"));
    }
}
