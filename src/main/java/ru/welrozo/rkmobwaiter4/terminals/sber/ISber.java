/*
 * Lets a host class talk to the terminal vendor's AIDL client service: the host supplies an Info
 * state holder and the underscore-prefixed hooks, and the default methods do the rest. SberInit
 * builds a ServiceConnection that, on connect, wraps the binder, registers a callback listener via
 * registerAdapter and marks services available, and on disconnect clears the interface and logs
 * the loss. Listener callbacks forward receipt, completion, error and reconciliation events to the
 * host's hooks. setSberResDoc, setSberResRRN and setUnknownCardInSberResDoc fill the shared
 * CheckRes, which also sets the payment card title.
 */
package ru.welrozo.rkmobwaiter4.terminals.sber;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import ru.sberbank.uposdroidclient.UposClientAidlInterface;
import ru.sberbank.uposdroidclient.UposClientCallbackListener;
import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.LogItem;
import ru.welrozo.rkmobwaiter4.net.RemoteLog;

public interface ISber {
    /**
     * Every default method reads and writes through _Info(), so state persists only if the host
     * returns the same Info instance on each call.
     */
    class Info {
        boolean SberServicesAvailable = false;
        volatile ServiceConnection serviceConnection = null;
        volatile UposClientAidlInterface uposClientAidlInterface = null;
        volatile CheckRes checkRes = new CheckRes();
        volatile String payCurTitle = "";
    };

    Info _Info();

    void _setSberServicesAvailable(final boolean b);

    void _onPrintCheck(final String check,int copies);

    void _onTransactionCompleted(String rrn);

    void _onTransactionError(int i, String error);

    void _onReconciliationCompleted();

    default void setSberServicesAvailable(final boolean b){
        _Info().SberServicesAvailable = b;
    }
    default boolean getSberServicesAvailable(){
        return _Info().SberServicesAvailable;
    }



    default CheckRes getCheckRes(){
        return _Info().checkRes;
    }


    default String getPayCurTitle(){
        return _Info().payCurTitle;
    }


    default void setPayCurTitle(final String sTitle){
        _Info().payCurTitle = sTitle;
    }





    /**
     * Only creates and stores the ServiceConnection; the host must still pass it to an Android
     * bind call for these callbacks to fire. Does nothing when _Info() is null.
     */
    default void SberInit() {

        if(_Info()==null){return;}
        _Info().serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                // The interface must be stored before registerAdapter runs, because that method
                // dereferences it.
                _Info().uposClientAidlInterface = UposClientAidlInterface.Stub.asInterface(service);
                registerAdapter();
                _setSberServicesAvailable(true);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                _Info().uposClientAidlInterface = null;
                _setSberServicesAvailable(false);
                // send to server
                new Thread(() -> {
                    // The event is built and sent on a new thread so the connection callback
                    // returns without waiting for RemoteLog.addEvent.
                    LogItem item2 = new LogItem(BaseLogItem.enEventType.SBERSERVICES_CONNECTIONLOST,
                            "Sber connection lost");
                    RemoteLog.addEvent(item2);
                }).start();
            }
        };
    }

    /**
     * Registers one listener whose methods forward to the host hooks through ISber.this; as AIDL
     * callbacks they arrive on binder threads, not the main thread. Any failure, including a null
     * interface, is printed and swallowed, so the host is not told that registration failed.
     */
    default void registerAdapter() {

        if(_Info()==null){return;}
        try {
            _Info().uposClientAidlInterface.registerUposClientCallbackListener(new UposClientCallbackListener.Stub() {
                @Override
                public void onPrintCheck(final String check, int copies) {
                    ISber.this._onPrintCheck(check,copies);
                }

                @Override
                public void onTransactionCompleted(String rrn) {
                    ISber.this._onTransactionCompleted(rrn);
                }

                @Override
                public void onReconciliationCompleted() {
                    ISber.this._onReconciliationCompleted();
                }

                @Override
                public void onTransactionError(int i, String error) {
                    ISber.this._onTransactionError(i, error);
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Null when there is no Info, before the service connects, or after it disconnects.
     */
    default UposClientAidlInterface getUposClientAidlInterface(){
        if(_Info()==null
           || _Info().uposClientAidlInterface==null
        ){ return null; }
        return _Info().uposClientAidlInterface;
    }

    default ServiceConnection getServiceConnection(){
        if(_Info()==null
           || _Info().serviceConnection==null
           ){ return null; }
        return _Info().serviceConnection;
    }

    /**
     * Finds the receipt header (KEY_CHECK, else KEY_RECONCILIATION) and hands checkRes the text
     * from the start of that line onward; e.g. "ab\n" followed by KEY_CHECK finds index 3, steps
     * back to the newline at 2 and keeps from 3. When neither key occurs nothing changes, so the
     * previous receipt stays in place.
     */
    default void setSberResDoc(String check) {
        int i = check.indexOf(CheckRes.KEY_CHECK);
        if(i<0){
            i = check.indexOf(CheckRes.KEY_RECONCILIATION);
        }
        if(i>=0){
            // step back to the start of the line holding the key
            for(;;){
                char ch = check.charAt(i);
                // Stopping at index 0 as well keeps the whole text when the header is on the first
                // line.
                if(ch=='\n'
                   || i<=0
                   ){
                    if(ch=='\n'){
                        i++;
                    }
                    String sDoc = check.substring(i);
                    _Info().checkRes.setDocument(sDoc);
                    setPayCurTitleFromCheckRes(_Info().checkRes);
                    break;
                }
                i--;
            }
        }
    }

    /**
     * Titles are the key labels with the trailing colon cut off, e.g. substring(0,7) of "Maestro:"
     * gives "Maestro"; the first present card in this order wins, and the title stays unchanged
     * when none is found.
     */
    default void setPayCurTitleFromCheckRes(CheckRes checkRes) {
        if(checkRes.getParam(CheckRes.KEY_MAESTRO)!=null){
            setPayCurTitle(CheckRes.KEY_MAESTRO.substring(0,7));
        }
        else if(checkRes.getParam(CheckRes.KEY_VISACREDIT)!=null){
            setPayCurTitle(CheckRes.KEY_VISACREDIT.substring(0,11));
        }
        else if(checkRes.getParam(CheckRes.KEY_MIRCLASSIC)!=null){
            setPayCurTitle(CheckRes.KEY_MIRCLASSIC.substring(0,15));
        }
        else if( checkRes.getParam(CheckRes.KEY_MASTERCARD)!=null){
            setPayCurTitle(CheckRes.KEY_MASTERCARD.substring(0,10));
        }
        else if(checkRes.getParam(CheckRes.KEY_UNKNOWNCARD)!=null){
            setPayCurTitle(CheckRes.KEY_UNKNOWNCARD.substring(0,12));
        }
    }

    /**
     * Needs a document already set in checkRes; otherwise setRRN returns false and the rrn is
     * dropped without notice.
     */
    default void setSberResRRN(String rrn) {
        _Info().checkRes.setRRN(rrn);
    }

    /**
     * Adds the unknown-card label when none of the four known card labels was parsed, so a later
     * setPayCurTitleFromCheckRes picks "Unknown Card". Requires a document already set in
     * checkRes, since getKeys() is null before that.
     */
    default boolean setUnknownCardInSberResDoc(){
        if(_Info()==null){return false;}
        if(_Info().checkRes.getParam(CheckRes.KEY_MAESTRO)==null
           && _Info().checkRes.getParam(CheckRes.KEY_VISACREDIT)==null
           && _Info().checkRes.getParam(CheckRes.KEY_MIRCLASSIC)==null
           && _Info().checkRes.getParam(CheckRes.KEY_MASTERCARD)==null
           ){
            _Info().checkRes.getKeys().put(CheckRes.KEY_UNKNOWNCARD," ");
            return true;
        }
        return false;
    }
}
