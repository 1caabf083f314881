/*
 * Stand-in for the Sber UPOS client's AIDL interface (not served by any registry): the calls the
 * app makes on the bank app's bound service. Stub is a local binder, as AIDL makes it for a
 * service in the same process; the UPOS stand-in extends it.
 */
package ru.sberbank.uposdroidclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface UposClientAidlInterface extends IInterface {
    String DESCRIPTOR = "ru.sberbank.uposdroidclient.UposClientAidlInterface";

    void registerUposClientCallbackListener(UposClientCallbackListener listener) throws RemoteException;

    void startPayment(String amount, String currency, boolean printSlip) throws RemoteException;

    void startRefund(String amount, String currency, boolean printSlip, String rrn) throws RemoteException;

    void startReconciliation(boolean printSlip) throws RemoteException;

    void printCompleted(boolean success) throws RemoteException;

    abstract class Stub extends Binder implements UposClientAidlInterface {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static UposClientAidlInterface asInterface(IBinder binder) {
            if (binder == null)
                return null;
            return (UposClientAidlInterface) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
