/*
 * Subclasses supply the data controller, settings, order, stored in-process records and how to
 * void and start a payment, and this class drives the screen with them. onCreate reads waiter,
 * visit, order, seat and rights from the intent extras, hides controls by mode and settings, wires
 * the cash-sum and phone/e-mail fields, then loads the order on a worker thread and shows its sum
 * on the UI thread. Leaving voids a fast check first. Paying hands the order to the subclass,
 * closes the form and brings MainActivity forward. The static _opened flag tells other code
 * whether a form is open.
 */
package ru.welrozo.rkmobwaiter4.terminals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.welrozo.rkmobwaiter4.MainActivity;
import ru.welrozo.rkmobwaiter4.PaymentSettings;
import ru.welrozo.rkmobwaiter4.R;
import ru.welrozo.rkmobwaiter4.controllers.PaymentDataController;
import ru.welrozo.rkmobwaiter4.interfaces.IFiscRegComproller;
import ru.welrozo.rkmobwaiter4.interfaces.IPaymentActivity;
import ru.welrozo.rkmobwaiter4.interfaces.IPaymentOrder;
import ru.welrozo.rkmobwaiter4.interfaces.IShowInformation;
import ru.welrozo.rkmobwaiter4.models.FastCheckData;
import ru.welrozo.rkmobwaiter4.models.PayTermMessages;
import ru.welrozo.rkmobwaiter4.terminals.models.TerminalOrderInProcess;

/**
 * The payment form of a terminal, on AppexActivity's layout: shows the sum due, takes cash with
 * change or pays by card, and takes a phone or e-mail for the e-receipt. Each terminal's form
 * gives its controllers and how it starts a payment.
 */
public abstract class TerminalPaymentActivity<O extends IPaymentOrder> extends AppCompatActivity implements IShowInformation, IPaymentActivity
{
    /**
     * Static and volatile so other classes and threads can read it; set at the end of onCreate and
     * cleared in close.
     */
    protected static volatile boolean _opened = false;

    private long _visit = 0;
    private int _order = 0;
    private int _seat = 0;
    private long _who = 0;
    private int _checkRights = 0;
    private int _phoneemailid = -1; // 0 телефон 1 почта
    /**
     * Set when a payment starts and never reset in this form, so a second tap on cash or card gets
     * message 17 instead of a second payment.
     */
    private boolean _paymentstarted = false;

    public static boolean getOpened() { return _opened; }

    protected abstract PaymentDataController dataController();

    protected abstract PaymentSettings settings();

    /** The order loaded by the data controller, or null. */
    protected abstract O paymentOrder();

    protected abstract FastCheckData.CMDData fastCheckData();

    /** The stored record of the order in process for this visit and seat, or null. */
    protected abstract TerminalOrderInProcess storedOrder(long visit, int seat);

    protected abstract void saveStoredOrders();

    /** Voids the fast check before the form closes. */
    protected abstract boolean voidOrder();

    /** Starts paying the order, by cash or by card, off the UI thread. */
    protected abstract void startPayment(O order, boolean bCash);

    @Override
    public Activity self() { return this; }

    @Override
    public Activity getActivity() { return this; }

    /**
     * Starts this same concrete form class with REORDER_TO_FRONT, so a running instance in the
     * task is brought forward instead of a new one being made.
     */
    @Override
    public void showActivity() {
        Intent intent = new Intent(this, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    public void setSberServicesAvailable(boolean bAvailable) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a_qsi);
        setColors();

        // Without extras every id stays 0, and loadOrder then looks up visit 0, seat 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            _who = extras.getLong("who");
            _visit = extras.getLong("visit");
            _order = extras.getInt("order");
            _seat = extras.getInt("seat");
            _checkRights = extras.getInt("checkRights");
        }

        ((TextView) findViewById(R.id.sumEdit)).setText("...");
        // The sum shows "..." and the spinner runs until loadOrder's worker reports back.
        findViewById(R.id.loadDataProgressBar).setVisibility(View.VISIBLE);
        // Restaurant mode has no return to the order; other modes relabel exit as a new-order
        // button, which leaveForm(true) carries out.
        if (dataController().getMode() == PaymentDataController.enWorkMode.Restaurant)
            findViewById(R.id.returnbutton).setVisibility(View.GONE);
        else
            ((Button) findViewById(R.id.exitbutton)).setText(R.string.pma_button_new);
        // Each payment method's controls are hidden when the settings turn that method off.
        if (!settings().usecash) {
            for (int id : new int[]{R.id.cashbutton, R.id.editSum, R.id.sumLabelRecv, R.id.sumLabelChange, R.id.changeEdit})
                findViewById(id).setVisibility(View.GONE);
        }
        if (!settings().usecard)
            findViewById(R.id.cardbutton).setVisibility(View.GONE);

        EditText sumEdit = findViewById(R.id.editSum);
        // Only ENTER on key-down is handled; every other key falls through to the field.
        sumEdit.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_ENTER)
                return false;
            setCashSum(sumEdit.getText().toString().trim());
            return true;
        });

        EditText editMail = findViewById(R.id.editEmail);
        editMail.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_ENTER)
                return false;
            String s = editMail.getText().toString();
            // A value that fails the Android phone or e-mail pattern is rejected with message 18
            // or 19 and not stored; with no radio choice yet (-1) neither check applies and any
            // text is stored.
            if (_phoneemailid == 0 && !Patterns.PHONE.matcher(s).matches()) {
                showInformation(18);
                return false;
            }
            if (_phoneemailid == 1 && !Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                showInformation(19);
                return false;
            }
            O order = paymentOrder();
            if (order != null)
                order.setPhoneEmail(s);
            return true;
        });
        RadioGroup radioGroup = findViewById(R.id.email_phone);
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            editMail.setEnabled(true);
            // The position of the checked button within the group, not its view id, picks the
            // check.
            _phoneemailid = group.indexOfChild(findViewById(checkedId));
        });

        loadOrder();
        _opened = true;
    }

    /**
     * Amounts are kept in hundredths: "150.5" against 120.00 due gives 30.50 change.
     */
    private void setCashSum(String s) {
        TextView changeEdit = findViewById(R.id.changeEdit);
        O order = paymentOrder();
        if (order == null)
            return;
        if (s.length() == 0) {
            showInformation(14);
            changeEdit.setText("0.00");
            return;
        }
        long sum;
        try {
            // Rounding keeps binary fractions from losing a cent: "0.29" times 100 is
            // 28.999999999999996, which rounds to 29 where truncation would give 28.
            sum = Math.round(Double.parseDouble(s) * 100);
        } catch (NumberFormatException e) {
            showInformation(15);
            return;
        }
        // Cleared first, so an entry that turns out too small leaves no earlier cash sum on the
        // order.
        order.setPayCashSum(0);
        // The cash must cover getAmount, not the order sum shown at the top.
        if (sum < order.getAmount()) {
            showInformation(16);
            changeEdit.setText("");
            return;
        }
        // Stored in hundredths; e.g. 15050 against an amount of 12000 shows change of 30.50.
        order.setPayCashSum((int) sum);
        changeEdit.setText(String.format("%.2f", (sum - order.getAmount()) / 100.0));
    }

    /**
     * Reuses the stored order of this visit and seat, else loads it from the restaurant server (a
     * fast check from the data it came with), and shows its sum; the sum stays "..." on failure.
     */
    private void loadOrder() {
        new Thread(() -> {
            PaymentDataController dc = dataController();
            TerminalOrderInProcess oip = storedOrder(_visit, _seat);
            boolean loaded;
            // A stored record is reused only when it has left state NONE and holds both the
            // calculated order and the bindings; anything less loads the order afresh.
            if (oip != null && oip.state != TerminalOrderInProcess.enOrderState.NONE && oip.CalcOrder2 != null && oip.Bindings != null) {
                dc.setCalcOrder2AndBindings(_seat, oip.CalcOrder2, oip.Bindings);
                loaded = true;
            } else {
                // Restaurant mode asks the server by waiter, visit, order and seat; other modes
                // build the order from the fast-check data.
                loaded = dc.getMode() == PaymentDataController.enWorkMode.Restaurant
                        ? dc.loadRK7OrderInfo(_who, _visit, _order, _seat)
                        : dc.setRK7OrderInfoFromFastCheckData(fastCheckData());
                // the record of the order in process keeps what was loaded
                if (loaded && oip != null) {
                    oip.CalcOrder2 = dc.getCalcOrder2();
                    // The seat is set on the calculated order kept in the record, so it matches
                    // the seat the record is filed under.
                    oip.CalcOrder2.seat = _seat;
                    oip.Bindings = dc.getBindings();
                    saveStoredOrders();
                }
            }
            // A failed load and a null order both end in the controller's error message on the UI
            // thread, and the sum stays "...".
            O order = loaded ? paymentOrder() : null;
            runOnUiThread(() -> {
                findViewById(R.id.loadDataProgressBar).setVisibility(View.INVISIBLE);
                if (order != null)
                    ((TextView) findViewById(R.id.sumEdit)).setText(String.format("%.2f", order.getOrderSum() / 100.0));
                else
                    showInformation(dc.getErrorMsg());
            });
        }).start();
    }

    protected void close(int result) {
        setResult(result);
        finish();
        // Cleared only after finish, so getOpened and CloseaQsiActivity stop treating the form as
        // open.
        _opened = false;
    }

    /**
     * A fast check is voided before the form closes; a void that fails keeps the form open.
     */
    private void leaveForm(boolean bNewOrder) {
        // A form already closed ignores further taps.
        if (!_opened) return;
        PaymentDataController dc = dataController();
        // Only fast checks are voided; every other mode closes at once.
        if (dc.getMode() != PaymentDataController.enWorkMode.FastCheck) {
            close(RESULT_OK);
            return;
        }
        new Thread(() -> {
            // voidOrder runs on the worker; on success MainActivity starts a new order or returns
            // to the current one before the form closes on the UI thread.
            if (voidOrder()) {
                if (bNewOrder) MainActivity.mainactivity.callFFNewOrder();
                else MainActivity.mainactivity.callFFReturnToOrder();
                runOnUiThread(() -> close(RESULT_OK));
            } else
                showInformation(dc.getErrorMsg());
        }).start();
    }

    public void onExit(View view) { leaveForm(true); }

    public void onReturn(View view) { leaveForm(false); }

    public void onCash(View view) { pay(true); }

    public void onCard(View view) { pay(false); }

    /**
     * Bit 0 of the rights blocks payment (message 63). The terminal's payment is started, and the
     * form closes back to the page.
     */
    private void pay(boolean bCash) {
        // Rights 1 or 3 have bit 0 set and block; rights 2 passes.
        if ((_checkRights & 1) > 0) {
            IFiscRegComproller.showErrorMessageDialog(PayTermMessages.getInscance().getString(63), this, null);
            return;
        }
        O order = paymentOrder();
        if (order == null || _paymentstarted) {
            showInformation(17);
            return;
        }
        // Set before the payment starts, so any later tap on this form is refused even while the
        // payment is still running.
        _paymentstarted = true;
        order.setPayCash(bCash);
        startPayment(order, bCash);
        // The payment goes on in its own thread after the form closes with RESULT_CANCELED.
        close(RESULT_CANCELED);
        MainActivity.mainactivity.showActivity();
    }
}
