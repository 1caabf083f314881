package ru.welrozo.rkmobwaiter4.terminals.paymob;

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
import ru.welrozo.rkmobwaiter4.R;
import ru.welrozo.rkmobwaiter4.controllers.PaymentDataController;
import ru.welrozo.rkmobwaiter4.interfaces.IFiscRegComproller;
import ru.welrozo.rkmobwaiter4.interfaces.IPaymentActivity;
import ru.welrozo.rkmobwaiter4.interfaces.IShowInformation;
import ru.welrozo.rkmobwaiter4.models.PayTermMessages;
import ru.welrozo.rkmobwaiter4.Config;
import ru.welrozo.rkmobwaiter4.terminals.models.TerminalOrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.paymob.controllers.PayMobController;
import ru.welrozo.rkmobwaiter4.terminals.paymob.controllers.PayMobDataExecutor;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.OrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.OrderInProcessStorage;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.PMOrder;

/**
 * The PayMob payment form, on AppexActivity's layout: shows the sum due, takes cash with change or
 * pays by card (the Sber app, or VTB through the PayMob box), and takes a phone or e-mail for the
 * e-receipt.
 */
public class PayMobActivity extends AppCompatActivity implements IShowInformation, IPaymentActivity
{
    static PayMobActivity _PayMobActivity = null;
    private static volatile boolean _opened = false;
    // Set while the form is being opened, so a second call does not open another.
    private static volatile boolean _openStarted = false;

    private long _visit = 0;
    private int _order = 0;
    private int _seat = 0;
    private long _who = 0;
    private int _checkRights = 0;
    private int _phoneemailid = -1; // 0 телефон 1 почта
    private boolean _paymentstarted = false;

    public static boolean getOpened() { return _opened; }

    public static boolean getOpenStarted() { return _openStarted; }

    public static void setOpenStarted() { _openStarted = true; }

    public static void turnOffOpenStarted() { _openStarted = false; }

    public static void ClosePayMobActivity() {
        if (_PayMobActivity != null && _opened)
            _PayMobActivity.runOnUiThread(() -> _PayMobActivity.close(RESULT_OK));
    }

    @Override
    public Activity self() { return this; }

    @Override
    public Activity getActivity() { return this; }

    @Override
    public void showActivity() {
        Intent intent = new Intent(this, PayMobActivity.class);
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

        _PayMobActivity = this;
        PayMobController.getInstance().setCallFromForm(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            _who = extras.getLong("who");
            _visit = extras.getLong("visit");
            _order = extras.getInt("order");
            _seat = extras.getInt("seat");
            _checkRights = extras.getInt("checkRights");
        }

        ((TextView) findViewById(R.id.sumEdit)).setText("...");
        findViewById(R.id.loadDataProgressBar).setVisibility(View.VISIBLE);
        if (PayMobDataExecutor.getInstance().getMode() == PaymentDataController.enWorkMode.Restaurant)
            findViewById(R.id.returnbutton).setVisibility(View.GONE);
        else
            ((Button) findViewById(R.id.exitbutton)).setText(R.string.pma_button_new);
        if (!PayMobController.getInstance().getSettings().usecash) {
            for (int id : new int[]{R.id.cashbutton, R.id.editSum, R.id.sumLabelRecv, R.id.sumLabelChange, R.id.changeEdit})
                findViewById(id).setVisibility(View.GONE);
        }
        if (!PayMobController.getInstance().getSettings().usecard)
            findViewById(R.id.cardbutton).setVisibility(View.GONE);

        EditText sumEdit = findViewById(R.id.editSum);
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
            if (_phoneemailid == 0 && !Patterns.PHONE.matcher(s).matches()) {
                showInformation(18);
                return false;
            }
            if (_phoneemailid == 1 && !Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                showInformation(19);
                return false;
            }
            PMOrder order = PayMobDataExecutor.getInstance().getPMOrder();
            if (order != null)
                order.setPhoneEmail(s);
            return true;
        });
        RadioGroup radioGroup = findViewById(R.id.email_phone);
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            editMail.setEnabled(true);
            _phoneemailid = group.indexOfChild(findViewById(checkedId));
        });

        loadOrder();
        _opened = true;
        _openStarted = false;
    }

    /**
     * Amounts are kept in hundredths: "150.5" against 120.00 due gives 30.50 change.
     */
    private void setCashSum(String s) {
        TextView changeEdit = findViewById(R.id.changeEdit);
        PMOrder order = PayMobDataExecutor.getInstance().getPMOrder();
        if (order == null)
            return;
        if (s.length() == 0) {
            showInformation(14);
            changeEdit.setText("0.00");
            return;
        }
        long sum;
        try {
            sum = Math.round(Double.parseDouble(s) * 100);
        } catch (NumberFormatException e) {
            showInformation(15);
            return;
        }
        order.setPayCashSum(0);
        if (sum < order.getAmount()) {
            showInformation(16);
            changeEdit.setText("");
            return;
        }
        order.setPayCashSum((int) sum);
        changeEdit.setText(String.format("%.2f", (sum - order.getAmount()) / 100.0));
    }

    /**
     * Reuses the stored order of this visit and seat, else loads it from the restaurant server (a
     * fast check from the data it came with), and shows its sum; the sum stays "..." on failure.
     */
    private void loadOrder() {
        new Thread(() -> {
            PayMobDataExecutor dc = PayMobDataExecutor.getInstance();
            OrderInProcessStorage oips = PayMobController.getInstance().getOrderInProcessStorage();
            OrderInProcess oip = oips.getInfo(_visit, _seat);
            boolean loaded;
            if (oip != null && oip.state != TerminalOrderInProcess.enOrderState.NONE && oip.CalcOrder2 != null && oip.Bindings != null) {
                dc.setCalcOrder2AndBindings(_seat, oip.CalcOrder2, oip.Bindings);
                loaded = true;
            } else {
                loaded = dc.getMode() == PaymentDataController.enWorkMode.Restaurant
                        ? dc.loadRK7OrderInfo(_who, _visit, _order, _seat)
                        : dc.setRK7OrderInfoFromFastCheckData(PayMobController.getInstance().getRK7OrderInfo_FastCheckData());
                // the record of the order in process keeps what was loaded
                if (loaded && oip != null) {
                    oip.CalcOrder2 = dc.getCalcOrder2();
                    oip.CalcOrder2.seat = _seat;
                    oip.Bindings = dc.getBindings();
                    oips.update();
                }
            }
            PMOrder order = loaded ? dc.getPMOrder() : null;
            runOnUiThread(() -> {
                findViewById(R.id.loadDataProgressBar).setVisibility(View.INVISIBLE);
                if (order != null)
                    ((TextView) findViewById(R.id.sumEdit)).setText(String.format("%.2f", order.getOrderSum() / 100.0));
                else
                    showInformation(dc.getErrorMsg());
            });
        }).start();
    }

    private void close(int result) {
        setResult(result);
        finish();
        _opened = false;
    }

    /**
     * A fast check is voided before the form closes; a void that fails keeps the form open.
     */
    private void leaveForm(boolean bNewOrder) {
        if (!_opened) return;
        PayMobDataExecutor dc = PayMobDataExecutor.getInstance();
        if (dc.getMode() != PaymentDataController.enWorkMode.FastCheck) {
            close(RESULT_OK);
            return;
        }
        new Thread(() -> {
            if (dc.voidOrder(false, false)) {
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
     * Bit 0 of the rights blocks payment (message 63). The terminal work runs off the UI thread,
     * and the form closes back to the page; the controller tells the user of a refused payment.
     */
    private void pay(boolean bCash) {
        if ((_checkRights & 1) > 0) {
            IFiscRegComproller.showErrorMessageDialog(PayTermMessages.getInscance().getString(63), this, null);
            return;
        }
        PMOrder order = PayMobDataExecutor.getInstance().getPMOrder();
        if (order == null || _paymentstarted) {
            showInformation(17);
            return;
        }
        _paymentstarted = true;
        order.setPayCash(bCash);
        // cash, and a VTB card paid through the box, go straight to the fiscal check; a Sber card
        // is paid at the bank app first, whose slip then starts the fiscal check
        if (bCash || Config.checkVTBInstalled())
            PayMobController.getInstance().callPrintFiscCheck();
        else
            new Thread(() -> MainActivity.mainactivity.payWithCard()).start();
        close(RESULT_CANCELED);
        MainActivity.mainactivity.showActivity();
    }
}
