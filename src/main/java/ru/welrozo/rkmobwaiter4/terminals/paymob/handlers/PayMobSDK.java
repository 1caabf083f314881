/*
 * Holds a PayMobState and the details of one card transaction, which callers set, reset and read
 * through this class. init has an empty body.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.handlers;

import ru.welrozo.rkmobwaiter4.MainActivity;
import ru.welrozo.rkmobwaiter4.terminals.paymob.PayMobState;

public class PayMobSDK {

    private PayMobState _state = new PayMobState();

    /**
     * Fields default to 0 and empty strings, and Clear() restores exactly these values.
     */
    class TransactionInfo
    {
        int TransactionNo = 0;
        String TransactionDate = "";
        String HostResultCode = "";
        String ReceiptNumber = "";

        public TransactionInfo()
        {
        }

        public void Clear()
        {
            TransactionNo = 0;
            TransactionDate = "";
            HostResultCode = "";
            ReceiptNumber = "";
        }

    }

    TransactionInfo _TransactionInfo = new TransactionInfo();


    private static final String TAG = "PayMobSDK";

    public PayMobState getState()
    {
        return _state;
    }

    public PayMobSDK()
    {
    }

    public void init(MainActivity mainactivity, String serverAddress, String login, String pwd) {

    }


    /**
     * Overwrites all four fields at once, so no value from an earlier transaction survives.
     */
    public  void setTransactionInfo(int TransactionNo, String TransactionDate, String HostResultCode, String ReceiptNumber)
    {
        _TransactionInfo.TransactionNo = TransactionNo;
        _TransactionInfo.TransactionDate = TransactionDate;
        _TransactionInfo.HostResultCode = HostResultCode;
        _TransactionInfo.ReceiptNumber = ReceiptNumber;
    }

    public void clearTransactionInfo()
    {
        _TransactionInfo.Clear();
    }

    public int getTransactionNo()
    {
        return _TransactionInfo.TransactionNo;
    }

    /**
     * Returns the stored receipt number as is: empty after Clear(), and null only when null was
     * passed to setTransactionInfo.
     */
    public String getReceiptNumber()
    {
        if (_TransactionInfo.ReceiptNumber != null)
            return _TransactionInfo.ReceiptNumber;
        return null;
    }
}
