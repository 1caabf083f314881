/*
 * Binds the generic payment form to aQsi: each hook returns the aQsi data controller, the aQsi
 * controller's settings or fast-check data, or the aQsi in-process storage. A static reference to
 * the last created form lets CloseaQsiActivity close it from any thread through runOnUiThread.
 * startPayment records the order in process, then on a worker thread prints the fiscal check for
 * cash or starts a card payment, and shows the controller's error text through MainActivity when
 * that fails.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi;

import android.os.Bundle;

import ru.welrozo.rkmobwaiter4.MainActivity;
import ru.welrozo.rkmobwaiter4.PaymentSettings;
import ru.welrozo.rkmobwaiter4.controllers.PaymentDataController;
import ru.welrozo.rkmobwaiter4.models.FastCheckData;
import ru.welrozo.rkmobwaiter4.terminals.TerminalPaymentActivity;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.controllers.aQsiController;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.controllers.aQsiDataController;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiOrder;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiOrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiOrderInProcessStorage;
import ru.welrozo.rkmobwaiter4.terminals.models.TerminalOrderInProcess;

/**
 * The aQsi payment form: pays by card on the terminal, and a refused payment is told to the user.
 */
public class aQsiActivity extends TerminalPaymentActivity<aQsiOrder>
{
    /**
     * Holds the latest form and is not cleared on close; the _opened check keeps a closed form
     * from being closed again.
     */
    static aQsiActivity _aQsiActivity = null;

    public static void CloseaQsiActivity() {
        if (_aQsiActivity != null && _opened)
            _aQsiActivity.runOnUiThread(() -> _aQsiActivity.close(RESULT_OK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate, so the static reference and the controller point at this form
        // before loadOrder starts.
        _aQsiActivity = this;
        aQsiController.getInstance().setPaymentActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected PaymentDataController dataController() { return aQsiDataController.getInstance(); }

    @Override
    protected PaymentSettings settings() { return aQsiController.getInstance().getSettings(); }

    @Override
    protected aQsiOrder paymentOrder() { return aQsiDataController.getInstance().getaQsiOrder(); }

    @Override
    protected FastCheckData.CMDData fastCheckData() { return aQsiController.getInstance().getRK7OrderInfo_FastCheckData(); }

    @Override
    protected TerminalOrderInProcess storedOrder(long visit, int seat) { return aQsiOrderInProcessStorage.getInstance().getInfo(visit, seat); }

    @Override
    protected void saveStoredOrders() { aQsiOrderInProcessStorage.getInstance().update(); }

    @Override
    protected boolean voidOrder() { return aQsiDataController.getInstance().voidOrder(false, false); }

    /**
     * The record of the order in process, made when missing, with the payment's title and, when
     * given, its state.
     */
    private aQsiOrderInProcess orderInProcess(aQsiOrder order, String title, TerminalOrderInProcess.enOrderState state) {
        aQsiDataController dc = aQsiDataController.getInstance();
        aQsiOrderInProcessStorage oips = aQsiOrderInProcessStorage.getInstance();
        // The record is added only once, with the current calculated order and bindings; later
        // calls only change its title and state.
        if (oips.getInfo(order.getVisit(), order.getSeat()) == null)
            oips.add(order.getVisit(), order.getOrder(), 0, order.getSeat(), order.getWaiter(),
                    Integer.parseInt(order.getSeqNum()), "", dc.getCalcOrder2(), dc.getBindings());
        aQsiOrderInProcess oip = oips.getInfo(order.getVisit(), order.getSeat());
        oip.curTitle = title;
        // A null state keeps whatever state the record already has, as a card payment does.
        if (state != null)
            oip.state = state;
        oips.update();
        return oip;
    }

    @Override
    protected void startPayment(aQsiOrder order, boolean bCash) {
        aQsiController ctl = aQsiController.getInstance();
        new Thread(() -> {
            boolean done;
            if (bCash) {
                ctl.setPayCurTitle("CASH");
                // Cash is marked CASH_RECEIVED before the fiscal check prints, so the record shows
                // the cash was taken even when printing then fails.
                orderInProcess(order, "CASH", TerminalOrderInProcess.enOrderState.CASH_RECEIVED);
                done = ctl.printFiscCheck(order, this);
            } else {
                // A card payment clears the title and leaves the state unchanged.
                orderInProcess(order, "", null);
                done = ctl.payWithCard();
            }
            // MainActivity shows the error because this form closed as soon as the payment
            // started.
            if (!done)
                MainActivity.mainactivity.showInformation(ctl.getErrorText());
        }).start();
    }
}
