/*
 * Opens PayMobActivity for one PMAction. The intent is filled with waiter, visit, order, seat and
 * checkRights values, chosen by the PayMobDataExecutor work mode. The activity is started on the
 * UI thread. The action is marked Done once the activity is launched or skipped, so a waiting
 * PMActions moves on without waiting for the form to close.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob;

import android.content.Intent;

import ru.welrozo.rkmobwaiter4.MainActivity;
import ru.welrozo.rkmobwaiter4.controllers.PaymentDataController;
import ru.welrozo.rkmobwaiter4.models.CallPayData;
import ru.welrozo.rkmobwaiter4.models.FastCheckData;
import ru.welrozo.rkmobwaiter4.terminals.paymob.controllers.PayMobDataExecutor;

public class PMAOpenPayForm implements DoPMAction {
    private PMAction _action = null;
    /**
     * The rights value given to the constructor; it is passed to the activity unchanged as the
     * "checkRights" extra.
     */
    private int _checkRights = 0;

    public PMAOpenPayForm(int checkRights){
        _checkRights = checkRights;
    }
    @Override
    public void callAction(PMAction pmAction) {
        _action = pmAction;
        // The work is posted to the UI thread, so callAction returns at once. The caller sees
        // completion only through _action.Done().
        MainActivity.mainactivity
            .runOnUiThread(() -> {
                final Intent intent = new Intent(MainActivity.mainactivity, PayMobActivity.class);
                CallPayData callpaydata = (CallPayData) _action.getData();
                if (PayMobDataExecutor.getInstance().getMode() == PaymentDataController.enWorkMode.Restaurant) {
                        intent.putExtra("who", callpaydata.who);
                        intent.putExtra("visit", callpaydata.visit);
                        intent.putExtra("order", callpaydata.order);
                        intent.putExtra("seat", callpaydata.seat);
                        intent.putExtra("checkRights", _checkRights);
                } else {
                    if (PayMobDataExecutor.getInstance().getMode() == PaymentDataController.enWorkMode.FastCheck) {
                        FastCheckData.CMDOrder cmdorder = null;
                        if (callpaydata != null && callpaydata.ffdata != null) {
                            // Only the first FastCheck order is used. If the orders array is
                            // empty, cmdorder stays null and the action finishes without opening
                            // the form.
                            if (callpaydata.ffdata.orders.length > 0)
                                cmdorder = callpaydata.ffdata.orders[0];
                            if (cmdorder == null) {
                                _action.Done();
                                return;
                            }
                            intent.putExtra("who", cmdorder.waiter);
                            intent.putExtra("visit", cmdorder.visit);
                            intent.putExtra("order", cmdorder.order);
                            intent.putExtra("seat", 0);
                            intent.putExtra("checkRights", _checkRights);
                        }else{
                            // With no FastCheck payload, the waiter, visit and order come from the
                            // shared PayMobDataExecutor, and seat is always 0.
                            PayMobDataExecutor dataExecutor = PayMobDataExecutor.getInstance();
                            intent.putExtra("who", dataExecutor.getWaiter());
                            intent.putExtra("visit", dataExecutor.getVisit());
                            intent.putExtra("order", dataExecutor.getOrder());
                            intent.putExtra("seat", 0);
                            intent.putExtra("checkRights", _checkRights);
                        }
                    } else {
                        // In any mode other than Restaurant or FastCheck, no activity is started,
                        // but Done is still called so the sequence goes on.
                        _action.Done();
                        return;
                    }
                }
                // 8888 is the request code that MainActivity gets back in its activity result.
                MainActivity.mainactivity.startActivityForResult(intent, 8888);
                _action.Done();
            });
    }

    @Override
    public DoPMAction getExecutor() {
        return this;
    }
}
