/*
 * Stand-in for the Sber UPOS client's AIDL callback interface (not served by any registry): what
 * the bank app reports back to the app. Stub is a local binder the app subclasses.
 */
package ru.sberbank.uposdroidclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface UposClientCallbackListener extends IInterface {
    void onPrintCheck(String check, int copies) throws RemoteException;

    void onTransactionCompleted(String rrn) throws RemoteException;

    void onReconciliationCompleted() throws RemoteException;

    void onTransactionError(int errorCode, String error) throws RemoteException;

    abstract class Stub extends Binder implements UposClientCallbackListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
