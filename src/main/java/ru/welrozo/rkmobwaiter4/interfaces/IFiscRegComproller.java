/*
 * Declares what a payment-terminal controller must provide (payments, refunds, printing,
 * reconciliation, shift and order-state queries), with the enControllerType values naming the
 * controller kinds. init takes the IShowInformation caller. The static helpers need no controller
 * instance: one shows an error dialog, one checks the logged-in shift's timing against its length,
 * and one sleeps.
 */
package ru.welrozo.rkmobwaiter4.interfaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Date;

import ru.welrozo.rkmobwaiter4.models.LoginInfo;
import ru.welrozo.rkmobwaiter4.models.PayTermMessages;

public interface IFiscRegComproller {

    public enum enControllerType { NONE, PAYMOB, AQSI, APPEX };

    void startReconciliation();

    void CloseActivity();

    String getCurOrderState();

    int getActivityID();

    void init(IShowInformation caller);

    static void sleep(int msec) {
        try {
            Thread.sleep( msec );
        }
        catch (InterruptedException e) {}
    }

    /* Функция вывода сообщения об ошибке в диалоговом окне с кнопкой "ОК" */
    static String showErrorMessageDialog(final String errMsg, final Activity activity, IShowInformation showInformation)
    {
        // An empty result means the dialog was built and shown. Otherwise the exception text is
        // returned, so callers test the string instead of catching.
        String err = "";
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder( activity );

            builder.setTitle( PayTermMessages.getInscance().getString(58) )
                    .setMessage(errMsg);

            builder.setPositiveButton( "OK", (DialogInterface di, int i) -> {
                di.dismiss();
            } );

            // Back presses and taps outside cannot dismiss the dialog, so only OK closes it.
            builder.setCancelable( false );

            builder.show();
        }
        catch (Exception e) {
            err = e.toString();
        }

        return err;
    }

    boolean checkOrderPayTermTransaction(final String orderIdent);

    static boolean checkRK7ShiftIsAboutToBeClosed()
    {
        LoginInfo loginInfo = LoginInfo.getInstance();
        // Without login info or a shift start date the answer is false.
        if (loginInfo != null && loginInfo.getShiftShDate() != null)
        {
            Date shiftShDate = loginInfo.getShiftShDate();
            Date curDate = new Date();

            long millis = curDate.getTime() - shiftShDate.getTime();
            // Shift length is scaled by 60,000 to milliseconds, so it is read as minutes with a
            // five-minute margin. For example, a length of 720 gives 715 × 60,000 = 42,900,000 ms,
            // and any elapsed time at or above that counts as closing.
            if (millis >= (loginInfo.getShiftLen()-5) * 1000 * 60)
            {
                return true; // Смена закрывается
            }
        }
        return false;
    }

    boolean payWithCard();

    // Вызов платежа
    void callPayOrder(final String orderIdent, final String currency, final String sum, int amount);

    void callRefund(final String orderIdent, final String sum, final String price);

    // Вызов FF-платежа
    void callFFPayOrder(final String payload, int paymentType);

    void callRefundLast(final String orderIdent, final String sum, final String price);

    int getShift();

    void printTextOnPaper(final String str2Print);

    void fiscPrintOk(final String orderIdent);


    void callDeleteCheck();

    String getLoginExtInfo(boolean bUseDebug);

}
