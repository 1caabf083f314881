/*
 * Coordinates payment-terminal operations for an order and keeps a local record of each one in
 * step with them. After a parent-class call pays, voids or deletes a receipt, it updates or
 * removes the matching entry in AppexOrderInProcessStorage and persists it. Outcomes are logged on
 * short background threads through RemoteLog, so the caller does not wait for logging. Failures in
 * the bookkeeping step fill the shared _error and return false. Every path after the parent call
 * ends with Clear(), which also drops the cached AppexOrder, so getAppexOrder() rebuilds from
 * whatever _CalcOrder2 and _Bindings hold next.
 */
package ru.welrozo.rkmobwaiter4.terminals.appex.controllers;

import ru.welrozo.rkmobwaiter4.controllers.PaymentDataController;
import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.DeleteReceiptData;
import ru.welrozo.rkmobwaiter4.models.LogItem;
import ru.welrozo.rkmobwaiter4.models.LoginInfo;
import ru.welrozo.rkmobwaiter4.net.RemoteLog;
import ru.welrozo.rkmobwaiter4.rk7commands.DeleteReceiptCmd;
import ru.welrozo.rkmobwaiter4.rk7commands.PayOffCmd;
import ru.welrozo.rkmobwaiter4.terminals.appex.models.AppexOrder;
import ru.welrozo.rkmobwaiter4.terminals.appex.models.AppexOrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.appex.models.AppexOrderInProcessStorage;
import ru.welrozo.rkmobwaiter4.terminals.models.TerminalOrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.Query;

public class AppexDataController extends PaymentDataController {
    /**
     * Created eagerly; the private constructor leaves getInstance() as the only way to reach it.
     */
    private static volatile AppexDataController _Instance = new AppexDataController();
    /**
     * Built lazily by getAppexOrder() and reset to null by Clear().
     */
    private AppexOrder _AppexOrder = null;

    public static AppexDataController getInstance(){
        return _Instance;
    }

    private AppexDataController() {
    }

    /**
     * Resets inherited state first, then the cached order, so a later getAppexOrder() starts from
     * fresh data.
     */
    public void Clear() {
        super.Clear();
        _AppexOrder = null;
    }

    /**
     * Returns "" for an empty type string and "20" for any other, so "18" and "0" both give "20".
     * A null argument throws on length().
     */
    public static String getTaxRate(String ndsType) {
        String ndsRate = "20";

        if (ndsType.length() == 0) return "";

        return ndsRate;
    }

    /**
     * Pays either through the queued parent call or the direct one, and fiscnum and rrn reach only
     * the queued variant. On the direct path it returns true only when the payment succeeded and
     * the storage update did not throw.
     */
    public boolean fastcheckPayOffOrder(long who, long visit, long order, int seat, int orderSum, String currency,
                                        String owner, String cardnum, String accountident, String authcode, String authtype,
                                        String fiscnum, String rrn)
    {

        LoginInfo linfo = LoginInfo.getInstance();
        int queuedepth = 0;

        // Without MOBCASSA settings the depth stays 0 and the direct path is used.
        if (linfo.settings.MOBCASSA != null) queuedepth = linfo.settings.MOBCASSA.PayQueueSize;

        if (queuedepth > 0) {
            boolean ret = _fastcheckQueuePayOffOrder(who, visit, order, seat, orderSum, currency, 0, owner, cardnum,
                    accountident, authcode, authtype, fiscnum, rrn);
            // The queued path returns the parent result without touching the order storage.
            Clear();
            return ret;
        }

        Query.Payment payments = new Query.Payment();

        payments.amount = orderSum;
        payments.currency = currency;
        payments.accountident = accountident;
        payments.authcode = authcode;
        payments.authtype = authtype;
        payments.cardnum = cardnum;
        payments.owner = owner;

        // The same orderSum goes both as the call argument and inside the payment record.
        PayOffCmd.Data Res = _fastcheckPayOffOrder(who, visit, order, seat, orderSum, currency, 0, payments);

        if (Res == null) return false;

        // Успешная операция
        // Сохраняем:
        // номер чека 1 - в стораж заказов
        try {
            AppexOrderInProcessStorage appexStorage = AppexOrderInProcessStorage.getInstance();
            // The entry is keyed by the visit of the loaded calculated order and the given seat.
            // When no entry exists, the payment still counts as successful.
            AppexOrderInProcess appexOrder = appexStorage.getInfo(_CalcOrder2.visit, seat);

            if (appexOrder != null) {
                appexOrder.checkNum = Res.checknum;

                final String fMsg = "PayOff " + Res.checknum;

                new Thread(
                        () -> { RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_OK, fMsg));	}
                ).start();

                // Writes the whole storage to disk so the receipt number survives a restart.
                appexStorage.update();
            }

        }
        catch (Exception e) {
            // Only exceptions from the storage step land here, after the payment itself has gone
            // through.
            _error.comment = e.toString();
            _error.error = enErrors.TerminalDataProcessError;

            final String errComment = _error.comment;

            new Thread(
                    () -> { RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, -1, errComment));	}
            ).start();

            Clear();
            return false;
        }

        Clear();
        return true;
    }

    /**
     * Voids through the parent class, then deletes the storage entry keyed by the inherited _visit
     * and _seat, so both must still hold the voided order's values when this is called.
     */
    public boolean voidOrder(boolean isSrv, boolean isBadReceipt)
    {
        if (!_voidOrder(isSrv, isBadReceipt)) return false;

        // Успешная операция

        try {
            // Убираем данные заказа из стоража
            AppexOrderInProcessStorage appexStorage = AppexOrderInProcessStorage.getInstance();
            AppexOrderInProcess appexOrder = appexStorage.getInfo(_visit, _seat);

            // removeInfo drops every entry with this visit and seat, not only the one found here.
            if (appexOrder != null) appexStorage.removeInfo(_visit, _seat);

        }
        catch (Exception e) {
            _error.comment = e.toString();
            _error.error = enErrors.TerminalDataProcessError;

            final String errComment = _error.comment;

            new Thread(
                    () -> { RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, -1, errComment));	}
            ).start();

            Clear();
            return false;
        }

        Clear();
        return true;
    }

    /**
     * Deletes the receipt through the parent call, then marks the storage entry for this visit at
     * seat 0 as cancelled and stores the returned receipt number in it.
     */
    public boolean deleteReceipt(long who, long visit, int order, String password) {
        DeleteReceiptCmd.Res Res = _deleteReceipt(who, visit, order, password);

        if (Res == null) return false;

        try {
            AppexOrderInProcessStorage appexStorage = AppexOrderInProcessStorage.getInstance();
            AppexOrderInProcess appexOrder = appexStorage.getInfo(visit, 0);

            if (appexOrder != null) {
                // The state changes in memory before the data check, so on the failure branch
                // below the entry stays marked cancelled but is not saved.
                appexOrder.state = TerminalOrderInProcess.enOrderState.RK7_PAYD_CANCELD;
                DeleteReceiptData data = Res != null ? Res.Data : null;

                if (data == null) {
                    _error.comment = "Данные отмены чека в RK7 не были получены";
                    _error.error = enErrors.TerminalDataProcessError;

                    new Thread(
                            () -> { RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR,
                                    "Данные отмены чека в RK7 не были получены"));	}
                    ).start();

                    Clear();
                    return false;
                }

                // checkNum now holds the cancellation receipt number in place of the payment one.
                appexOrder.checkNum = data.receipt;

                final String fMsg = "Delete Receipt " + data.receipt;

                new Thread(
                        () -> { RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_OK, fMsg));	}
                ).start();

                appexStorage.update();
            }
        }
        catch (Exception e) {
            _error.comment = e.toString();
            _error.error = enErrors.TerminalDataProcessError;

            final String errComment = _error.comment;

            new Thread(
                    () -> { RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, -1, errComment));	}
            ).start();

            Clear();
            return false;
        }

        Clear();
        return true;
    }

    /**
     * Returns null with RK7WrongJSON set when no calculated order or bindings are loaded.
     * Otherwise it builds the order once and returns that same instance until Clear().
     */
    public AppexOrder getAppexOrder() {
        if (_CalcOrder2 == null || _Bindings == null) {
            _error.error = enErrors.RK7WrongJSON;
            _error.comment = getErrorComment(_error.error);

            return null;
        }

        if (_AppexOrder != null) return _AppexOrder;

        _AppexOrder = new AppexOrder(_CalcOrder2.visit, _CalcOrder2.order, _CalcOrder2.seqnum, _seat, _waiter);

        // Fills items, sum and seat from the inherited data; the constructor alone leaves the item
        // list empty.
        _AppexOrder.useCalcOrder2AndBindings(_seat, _CalcOrder2, _Bindings);

        return _AppexOrder;
    }
}
