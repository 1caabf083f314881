package ru.welrozo.rkmobwaiter4.terminals.paymob;

import android.os.Bundle;

import ru.welrozo.rkmobwaiter4.Config;
import ru.welrozo.rkmobwaiter4.MainActivity;
import ru.welrozo.rkmobwaiter4.PaymentSettings;
import ru.welrozo.rkmobwaiter4.controllers.PaymentDataController;
import ru.welrozo.rkmobwaiter4.models.FastCheckData;
import ru.welrozo.rkmobwaiter4.terminals.TerminalPaymentActivity;
import ru.welrozo.rkmobwaiter4.terminals.models.TerminalOrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.paymob.controllers.PayMobController;
import ru.welrozo.rkmobwaiter4.terminals.paymob.controllers.PayMobDataExecutor;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.PMOrder;

/**
 * The PayMob payment form: pays by card through the Sber app, or VTB through the PayMob box; the
 * controller tells the user of a refused payment.
 */
public class PayMobActivity extends TerminalPaymentActivity<PMOrder>
{
    static PayMobActivity _PayMobActivity = null;
    // Set while the form is being opened, so a second call does not open another.
    private static volatile boolean _openStarted = false;

    public static boolean getOpenStarted() { return _openStarted; }

    public static void setOpenStarted() { _openStarted = true; }

    public static void turnOffOpenStarted() { _openStarted = false; }

    public static void ClosePayMobActivity() {
        if (_PayMobActivity != null && _opened)
            _PayMobActivity.runOnUiThread(() -> _PayMobActivity.close(RESULT_OK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        _PayMobActivity = this;
        PayMobController.getInstance().setCallFromForm(true);
        super.onCreate(savedInstanceState);
        _openStarted = false;
    }

    @Override
    protected PaymentDataController dataController() { return PayMobDataExecutor.getInstance(); }

    @Override
    protected PaymentSettings settings() { return PayMobController.getInstance().getSettings(); }

    @Override
    protected PMOrder paymentOrder() { return PayMobDataExecutor.getInstance().getPMOrder(); }

    @Override
    protected FastCheckData.CMDData fastCheckData() { return PayMobController.getInstance().getRK7OrderInfo_FastCheckData(); }

    @Override
    protected TerminalOrderInProcess storedOrder(long visit, int seat) { return PayMobController.getInstance().getOrderInProcessStorage().getInfo(visit, seat); }

    @Override
    protected void saveStoredOrders() { PayMobController.getInstance().getOrderInProcessStorage().update(); }

    @Override
    protected boolean voidOrder() { return PayMobDataExecutor.getInstance().voidOrder(false, false); }

    /**
     * Cash, and a VTB card paid through the box, go straight to the fiscal check; a Sber card is
     * paid at the bank app first, whose slip then starts the fiscal check.
     */
    @Override
    protected void startPayment(PMOrder order, boolean bCash) {
        if (bCash || Config.checkVTBInstalled())
            PayMobController.getInstance().callPrintFiscCheck();
        else
            new Thread(() -> MainActivity.mainactivity.payWithCard()).start();
    }
}
