/*
 * Connects a page running in a WebView to the native app. The page calls the @JavascriptInterface
 * methods, and native code answers by building javascript: snippets that callJS runs in the same
 * WebView. Data requests become RetrieveDataTask or LoadAndSaveFileTask runs on the AsyncTask
 * thread pool, and their results come back through the ITaskCompleted callbacks as
 * dataRetrieveSuccess or dataRetrieveFail calls on MW.nativeInterface. Payment, printing and shift
 * calls read the fiscal registrar type from MainActivity and forward to the PayMob, aQsi or Appex
 * controller, using LoginInfo settings loaded by setLoginInfo. Connection checks read whichever of
 * ServiceThread or DataThread startServiceThread created.
 */
package ru.welrozo.rkmobwaiter4;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import ru.welrozo.rkmobwaiter4.analytics.SignIn;
import ru.welrozo.rkmobwaiter4.controllers.PaymentDataController;
import ru.welrozo.rkmobwaiter4.interfaces.IFiscRegComproller;
import ru.welrozo.rkmobwaiter4.interfaces.ITaskCompleted;
import ru.welrozo.rkmobwaiter4.interfaces.IWifiStateHandler;
import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.CmdQuery;
import ru.welrozo.rkmobwaiter4.models.DevState;
import ru.welrozo.rkmobwaiter4.models.LocalLog;
import ru.welrozo.rkmobwaiter4.models.LoginExtInfo;
import ru.welrozo.rkmobwaiter4.models.LoginInfo;
import ru.welrozo.rkmobwaiter4.models.PayQueue;
import ru.welrozo.rkmobwaiter4.models.PayTermMessages;
import ru.welrozo.rkmobwaiter4.models.VoidQueue;
import ru.welrozo.rkmobwaiter4.net.NetClient;
import ru.welrozo.rkmobwaiter4.net.Notificator;
import ru.welrozo.rkmobwaiter4.seconddatastream.DataThread;
import ru.welrozo.rkmobwaiter4.seconddatastream.controllers.DataController;
import ru.welrozo.rkmobwaiter4.seconddatastream.models.StoreData;
import ru.welrozo.rkmobwaiter4.terminals.appex.controllers.AppexController;
import ru.welrozo.rkmobwaiter4.terminals.appex.models.AppexOrderInProcessStorage;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.controllers.aQsiController;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.FNCheckReadNumbers;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiOrderInProcessStorage;
import ru.welrozo.rkmobwaiter4.terminals.paymob.controllers.PayMobController;
import ru.welrozo.rkmobwaiter4.terminals.paymob.controllers.PayMobDataExecutor;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.OrderInProcessStorage;
import ru.welrozo.rkmobwaiter4.utilities.Logger;
import ru.welrozo.rkmobwaiter4.utilities.Utilities;

/**
 * Implements ITaskCompleted so the tasks it starts report back to it, and IWifiStateHandler so
 * SSID changes reach the page through onSSIDUpdate.
 */
public class JavaScriptInterface implements ITaskCompleted, IWifiStateHandler {

    /**
     * Every Java-to-page message goes through callJS, which evaluates the snippet in this WebView.
     */
    private WebView webView;
    /**
     * Written by the page through dialogShowed and read by native code through isDialogShowed or
     * changed by setDialogShowed; this class does not act on it itself.
     */
    private boolean isDialogShowed;
    private MainActivity mainActivity;
    /**
     * A Handler built with the no-argument constructor is bound to the looper of the thread that
     * runs this constructor. Methods the page calls run on the WebView's bridge thread, not on
     * that looper, so work that must run there is posted through this handler.
     */
    private Handler interfaceHandler;
    /**
     * One Notificator per instance; the sound and vibration methods below forward to it unchanged.
     */
    private Notificator notificator;
    /**
     * Static and volatile because the page writes it on the bridge thread while getRefrUpdateTime
     * can read it from any thread and without an instance. It starts as an empty string until the
     * page sets it.
     */
    private static volatile String _refrUpdateTime = "";

    /**
     * Only the dialog flag gets an explicit starting value; the design flag starts false from its
     * field declaration.
     */
    JavaScriptInterface(WebView webView, MainActivity mainActivity) {
        this.webView = webView;
        this.isDialogShowed = false;
        this.mainActivity = mainActivity;
        this.interfaceHandler = new Handler();
        this.notificator = new Notificator();
    }

    /**
     * Captures the current TMS and RK connection flags, then starts a RetrieveDataTask with this
     * object as its listener. The result reaches the page later through onTaskCompletedSuccess,
     * onTaskCompletedFail or onTaskCompletedCancel, matched by the task id.
     */
    @JavascriptInterface
    public void retrieveData(String ip, String port, String id, String cmd, String timeout) {
        boolean bTmsConnected = false;
        boolean bRkConnected = false;
        ServiceThread pingerThread = mainActivity.getServiceThread();
        // The ServiceThread is consulted first and the DataThread only when no ServiceThread
        // exists; in the DataThread case the flags come from the DataController singleton. When
        // neither thread exists, both flags stay false.
        if (pingerThread != null)   {
            bTmsConnected = pingerThread.isTmsConnected();
            bRkConnected = pingerThread.isRkConnected();
        } else {
            DataThread pingerThread2 = mainActivity.getSDSThread();
            if (pingerThread2 != null)   {
                bTmsConnected = DataController.getInstance().getTMSConnected();
                bRkConnected = DataController.getInstance().getRK7Connected();
            }
        }
        // port and timeout arrive as strings; a non-numeric value makes parseInt throw here,
        // before any task starts. THREAD_POOL_EXECUTOR lets several requests run in parallel
        // instead of queueing on AsyncTask's serial executor.
        new RetrieveDataTask(ip, Integer.parseInt(port), id, cmd, Integer.parseInt(timeout), this, bTmsConnected, bRkConnected)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same flow as retrieveData, but only the TMS flag is captured, and the extra file argument is
     * handed to LoadAndSaveFileTask, which reports through the same three callbacks.
     */
    @JavascriptInterface
    public void LoadAndSaveFile(String ip, String port, String id, String cmd, String timeout, String file) {
        boolean bTmsConnected = false;
        ServiceThread pingerThread = mainActivity.getServiceThread();
        if (pingerThread != null)   {
            bTmsConnected = pingerThread.isTmsConnected();
        }
        else {
            DataThread pingerThread2 = mainActivity.getSDSThread();
            if (pingerThread2 != null)   {
                bTmsConnected = DataController.getInstance().getTMSConnected();
            }
        }
        new LoadAndSaveFileTask(ip, Integer.parseInt(port), id, cmd, Integer.parseInt(timeout), this, 
                bTmsConnected, file).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Boolean.valueOf yields true only for "true" in any letter case; any other text, or null,
     * clears the flag.
     */
    @JavascriptInterface
    public void dialogShowed(String isShowed) {
        this.isDialogShowed = Boolean.valueOf(isShowed);
    }

    /**
     * Switches between the two connection modes. A positive sdsport selects a DataThread, while
     * anything else selects a ServiceThread on port. The retry settings go to NetClient only when
     * connTimeout parses as a number, and the timeout value itself is not used further.
     */
    @JavascriptInterface
    public void startServiceThread(String ip, String port, String sdsport, String pinginterval, String connTimeout,
                                   final int TryConnectNumber, final int NextTryConnectWait) {
        // Stays 0 when sdsport is null or not a number, because the exception is only printed, and
        // 0 sends the code to the ServiceThread branch.
        int nSDSPort = 0;
        try   {
            if (sdsport != null) {
                nSDSPort = Integer.parseInt(sdsport);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try   {
            if (connTimeout != null) {
                // retry settings are applied only when the timeout is a valid number
                Integer.parseInt(connTimeout);

                NetClient.setTryConnectNumber(TryConnectNumber);
                NetClient.setNextTryConnectWait(NextTryConnectWait);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Both threads are cleared before one is created, so at most one mode is set at a time;
        // every connection check in this class relies on that and looks at the ServiceThread
        // first.
        mainActivity.setServiceThread(null);
        mainActivity.setSDSThread(null);
        // Example: sdsport "5000" starts a DataThread on 5000 with the ping interval; sdsport "0"
        // or "abc" starts a ServiceThread on port. pinginterval must be numeric in both branches
        // or parseInt throws.
        if (nSDSPort > 0) {
            DataThread sdsThread = new DataThread(ip, nSDSPort, Integer.parseInt(pinginterval), mainActivity.getWifiStateChangedReceiver());
            mainActivity.setSDSThread(sdsThread);
        }
        else {
            ServiceThread serviceThread = new ServiceThread(ip, Integer.parseInt(port), Integer.parseInt(pinginterval), mainActivity.getWifiStateChangedReceiver(), this);
            mainActivity.setServiceThread(serviceThread);
        }
    }

    /**
     * The waiter code is forwarded only in ServiceThread mode; in DataThread mode the call does
     * nothing.
     */
    @JavascriptInterface
    public void setServiceThreadInfo( int waiterCode) {
        if(mainActivity.getServiceThread() != null) {
            mainActivity.setServiceThreadInfo(waiterCode);
        }
    }

    /**
     * Kept per instance and false until the page calls selectDesign; checkNewDesign reports it
     * back.
     */
    private boolean _newDesign = false;

    /**
     * Any value other than "0" selects the new design, so "1" and "2" both mean new. The flag is
     * pushed to MainActivity and stored in Config as 1 or 0. A null argument makes equals throw.
     */
    @JavascriptInterface
    public void selectDesign( String sNew){
        _newDesign = !sNew.equals("0");
        mainActivity.setNewDesign(_newDesign);
        Config.setDesigne(_newDesign ? 1 : 0);
    }

    @JavascriptInterface
    public boolean checkNewDesign( ){
        return _newDesign;
    }

    @JavascriptInterface
    public void setRefrUpdateTime( String val){
        _refrUpdateTime = val;
    }

    /**
     * Static accessor so native code can read the last value the page set without holding this
     * bridge object.
     */
    static public String getRefrUpdateTime()   {
        return _refrUpdateTime;
    }

    /**
     * Serializes the refresh ids from StoreData as JSON. Example: [4, 7] gives
     * {"refrtoread":[4,7]}. An empty array gives {"refrtoread":[]}, while a null array gives an
     * empty string instead of JSON.
     */
    @JavascriptInterface
    public String getRefrToRead( ){
        int[] refrQuery = StoreData.getInstance().getRefrToRead();
        if (refrQuery == null)  {
            return "";
        }

        StringBuilder writer = new StringBuilder();
        writer.append("{\"refrtoread\":[");
        boolean notFirstItem = false;
        int len = refrQuery.length;
        for (int i = 0; i < len; i++) {
            // The comma goes before every item except the first, so no trailing comma is produced.
            if (notFirstItem) {
                writer.append("," );
            }
            notFirstItem = true;
            writer.append( String.valueOf(refrQuery[i]));
        }
        writer.append( "]}");
        return writer.toString();
    }

    /**
     * Packs two facts into one number: the Wi-Fi signal level from the receiver, negated when TMS
     * is not connected. Example: level 3 gives 3 when connected and -3 when not. With no pinger
     * thread at all the link counts as connected. A level of 0 gives 0 either way.
     */
    @JavascriptInterface
    public int checkTMSConnection( ){
        int wifiSignalLevel = mainActivity.getWifiStateChangedReceiver().getWifiSignalLevel();
        boolean bConnected = true;

        ServiceThread pingerThread = mainActivity.getServiceThread();
        if (pingerThread != null)   {
            bConnected = pingerThread.isTmsConnected();
        }
        else {
            DataThread pingerThread2 = mainActivity.getSDSThread();
            if (pingerThread2 != null)   {
                bConnected = DataController.getInstance().getTMSConnected();
            }
        }
        return bConnected ? wifiSignalLevel : -wifiSignalLevel;
    }

    /**
     * Returns 1 or 0. Unlike checkTMSConnection, the case with no pinger thread reports 0 here, as
     * disconnected.
     */
    @JavascriptInterface
    public int isTMSConnected() {
        boolean bConnected = true;
        ServiceThread pingerThread = mainActivity.getServiceThread();
        if (pingerThread != null)   {
            bConnected = pingerThread.isTmsConnected();
            return bConnected ? 1 : 0;
        }
        else {
            DataThread pingerThread2 = mainActivity.getSDSThread();
            if (pingerThread2 != null)   {
                bConnected = DataController.getInstance().getTMSConnected();
                return bConnected ? 1 : 0;
            }
        }
        return 0;
    }

    /**
     * Only DataThread mode has an error text from DataController; ServiceThread mode and no thread
     * both return an empty string.
     */
    @JavascriptInterface
    public String getTMSConnectionStateComment() {
        DataThread pingerThread = mainActivity.getSDSThread();
        if (pingerThread != null)   {
            return DataController.getInstance().getTMSConnectionError();
        }
        return "";
    }

    /**
     * Posted to the handler because the bridge thread is not the activity's thread. The same
     * operationId is handed back to the page later through scanningQRCodeResult.
     */
    @JavascriptInterface
    public void startScanningQrCode(final String operationId) {
        this.interfaceHandler.post(() -> mainActivity.startScanningQrCode(operationId));
    }

    /**
     * The four notification methods below pass straight through to the Notificator and return
     * nothing to the page.
     */
    @JavascriptInterface
    public void playNotification(){
        this.notificator.playNotification();
    }

    @JavascriptInterface
    public void vibrate(){
        this.notificator.vibrate();
    }

    @JavascriptInterface
    public void playSound( String sSoundName){
        this.notificator.playSound(sSoundName);
    }

    @JavascriptInterface
    public void playSoundFile( String sFileName, String sDefaultSoundName){
        this.notificator.playSoundFile( sFileName, sDefaultSoundName);
    }

    /**
     * These three checks answer by calling back into the page instead of returning a value, so the
     * page receives the result in MW.nativeInterface.checkDeviceID, checkSSID or checkIP. Each
     * value goes through jsString so it can be placed inside the single-quoted literal.
     */
    @JavascriptInterface
    public void checkDeviceID(){
        interfaceHandler.post(() -> {
            this.callJS(String.format("javascript: MW.nativeInterface.checkDeviceID('%s');", jsString(App.getDeviceID())));
        });
    }

    @JavascriptInterface
    public void checkSSID(){
        interfaceHandler.post(() -> {
            this.callJS(String.format("javascript: MW.nativeInterface.checkSSID('%s');", jsString(mainActivity.getWifiStateChangedReceiver().getSSID())));
        });
    }

    @JavascriptInterface
    public void checkIP(){
        interfaceHandler.post(() -> {
            this.callJS(String.format("javascript: MW.nativeInterface.checkIP('%s');", jsString(mainActivity.getWifiStateChangedReceiver().getWifiIpAddress())));
        });
    }

    /**
     * The boolean is turned into 1 or 0, the form the other numeric checks here also use.
     */
    @JavascriptInterface
    public int checkCameraPermissionGranted(){
       return App.isCameraPermissionGranted() ? 1 : 0;
    }

    /**
     * Echoes the requested code when the matching package check in Config succeeds, and returns -1
     * otherwise. Example: what = 3 with checkaQsiInstalled true returns 3. Codes outside 1 to 4
     * always give -1. Codes 1 to 4 match those returned by getPayTerminalType.
     */
    @JavascriptInterface
    public int checkPackageInstalled(final int what){
        switch (what){
            case 1:
               if(Config.checkSberInstalled()) return what;
                break;
            case 2:
                if(Config.checkVTBInstalled()) return what;
                break;
            case 3:
                if(Config.checkaQsiInstalled()) return what;
                break;
            case 4:
                if(Config.checkAppexInstalled()) return what;
                break;
        }
        return -1;
    }

    /**
     * Runs on a new thread so the page's bridge call returns at once. When LoginInfo.getFromJSON
     * reports success, the method logs the sign-in, starts queues, applies the language and
     * message dictionary, shows any login message, and then sets up the controller for the current
     * fiscal registrar type.
     */
    @JavascriptInterface
    public void setLoginInfo(String sJSON){
        new Thread( () -> {
            // When parsing fails, nothing else runs: no analytics, no log entry and no controller
            // setup.
            if(LoginInfo.getFromJSON(sJSON)){
                LoginInfo loginInfo = LoginInfo.getInstance();

                mainActivity.logEvent(new SignIn(loginInfo));
                if (loginInfo.waiter != null) {
                    // The session-start log and the rights check run on a further thread, so they
                    // may finish after the steps below.
                    new Thread(() -> {
                        LocalLog.add(BaseLogItem.enEventType.LLOG_START_SESSION, loginInfo.waiter.id, loginInfo.waiter.code);
                        if (loginInfo.cando != null) {
                            // Only tobeorderwaiter == 1 counts as having the right; any other
                            // value logs the missing right and shows information item 65. When
                            // cando is null the check is skipped.
                            if (loginInfo.cando.tobeorderwaiter != 1) {
                                LocalLog.add(BaseLogItem.enEventType.LLOG_MSG_NORIGHTTOBEORDERWAITER, loginInfo.waiter.id, loginInfo.waiter.code);
                                mainActivity.showInformation(65);
                            }
                        }
                    }).start();
                }

                // The pay and void queues start only in Fastfood mode and only with a positive
                // PayQueueSize. closeSession stops them, and checkPayQueueIsEmpty reads the same
                // size setting.
                if(loginInfo.mode.equals("Fastfood")){
                    if((loginInfo.settings != null) && (loginInfo.settings.MOBCASSA != null) && (loginInfo.settings.MOBCASSA.PayQueueSize > 0)){
                        PayQueue.startPayQueue();
                        VoidQueue.startVoidQueue();
                    }
                }

                // The locale changes only when both a language name and a country are present;
                // setLocale itself skips the change when the device already matches.
                if(loginInfo.settings != null && loginInfo.settings.LANG != null
                && loginInfo.settings.LANG.name != null
                && loginInfo.settings.LANG.country != null)
                setLocale(loginInfo.settings.LANG.name,loginInfo.settings.LANG.country);

                // The message dictionary needs the language name and its words, but not a country.
                if(loginInfo.settings != null
                        && loginInfo.settings.LANG != null
                        && loginInfo.settings.LANG.name != null
                        && loginInfo.settings.LANG.words != null)
                        PayTermMessages.getInscance().initDict(loginInfo.settings.LANG.name,loginInfo.settings.LANG.words);

                if(loginInfo.message.length() > 0) this.mainActivity.showInformation(loginInfo.message);

                // With no fiscal registrar the method returns here, after the common login steps,
                // so no controller is configured.
                IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
                if( controllerType == IFiscRegComproller.enControllerType.NONE) return;

                if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
                    if((loginInfo.settings != null
                            && loginInfo.settings.PAYMOB != null
                            && loginInfo.settings.PAYMOB.Use)){

                        // The controller copies its settings from LoginInfo; closeTermShift and
                        // the other methods that check getSettings().use depend on this copy. Old
                        // entries of the in-process storage are then removed with the argument 24.
                        PayMobController.getInstance().getSettings().getFromLoginInfo(loginInfo);
                        OrderInProcessStorage payMobOrderInProcessStorage =  PayMobController.getInstance().getOrderInProcessStorage();
                        if(payMobOrderInProcessStorage != null) {
                            payMobOrderInProcessStorage.removeOld(24L);
                        }
                    }
                    // This block depends on Config.getUseQueueForReturn, not on PAYMOB.Use.
                    // Pending void orders are handed to DelReceitesVoidOrders with the waiter id
                    // only when both the list and the waiter exist; closeSession stops the thread
                    // behind it.
                    if(Config.getUseQueueForReturn()){
                        ArrayList<PayMobDataExecutor.DelReceiteVoidOrder> delReceiteVoidOrderArrayList = PayMobController.getInstance().getOrderInProcessStorage().getDelReceitesVoidOrdersGo();
                        if(delReceiteVoidOrderArrayList != null && loginInfo.waiter != null){
                            PayMobDataExecutor.getInstance().DelReceitesVoidOrders(delReceiteVoidOrderArrayList, loginInfo.waiter.id,"");
                        }
                    }
                }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
                    if((loginInfo.settings != null
                            && loginInfo.settings.AQSI != null
                            && loginInfo.settings.AQSI.Use)){

                        aQsiController.getInstance().getSettings().getFromLoginInfo(loginInfo);
                        aQsiOrderInProcessStorage orderInProcessStorage = aQsiOrderInProcessStorage.getInstance();
                        if(orderInProcessStorage != null) {
                            orderInProcessStorage.removeOld(24L);
                        }
                        // A missing waiter or an empty waiter name falls back to the fixed cashier
                        // name "RK7 Cashier".
                        if((loginInfo.waiter == null)||(loginInfo.waiter.name == null)||(loginInfo.waiter.name.length() <= 0)){
                            aQsiController.getInstance().setCashierInfo(MainActivity.mainactivity, "RK7 Cashier");
                        }else{
                            aQsiController.getInstance().setCashierInfo(MainActivity.mainactivity, loginInfo.waiter.name);
                        }
                    }
                }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
                    if((loginInfo.settings != null
                            && loginInfo.settings.APPEX != null
                            && loginInfo.settings.APPEX.Use)){

                        AppexController.getInstance().getSettings().getFromLoginInfo(loginInfo);
                        AppexOrderInProcessStorage orderInProcessStorage = AppexOrderInProcessStorage.getInstance();
                        if(orderInProcessStorage != null) {
                            orderInProcessStorage.removeOld(24L);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Moves the LocalLog page work off the bridge thread; the page gets no result.
     */
    @JavascriptInterface
    public void discardLogin(){
        new Thread( () -> {
            LocalLog.discardSentPage();
        }).start();
    }

    /**
     * Permissive by default. It returns false only when the active controller's Use setting is on
     * and either cando.closecommonshift is not 1 or that controller's UseCloseCommonShift is
     * false. No registrar, Use off, or an exception all return true.
     */
    @JavascriptInterface
    public boolean canCloseCommonShift(){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return true;

        try {
            LoginInfo loginInfo = LoginInfo.getInstance();

            if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
                if((loginInfo.settings != null
                        && loginInfo.settings.PAYMOB != null
                        && loginInfo.settings.PAYMOB.Use)) {
                    return loginInfo != null && loginInfo.cando != null && loginInfo.cando.closecommonshift == 1 && loginInfo.settings.PAYMOB.UseCloseCommonShift;
                }
            }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
                if((loginInfo.settings != null
                        && loginInfo.settings.AQSI != null
                        && loginInfo.settings.AQSI.Use)) {
                    return loginInfo != null && loginInfo.cando != null && loginInfo.cando.closecommonshift == 1 && loginInfo.settings.AQSI.UseCloseCommonShift;
                }
            }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
                if((loginInfo.settings != null
                        && loginInfo.settings.APPEX != null
                        && loginInfo.settings.APPEX.Use)) {
                    return loginInfo != null && loginInfo.cando != null && loginInfo.cando.closecommonshift == 1 && loginInfo.settings.APPEX.UseCloseCommonShift;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Unlike the methods that read LoginInfo, this gate reads the controller's own settings copy,
     * which setLoginInfo fills through getFromLoginInfo. Each controller starts its shift-close
     * thread with MainActivity.
     */
    @JavascriptInterface
    public void closeTermShift(){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return;

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            if( !PayMobController.getInstance().getSettings().use) return;
            PayMobController.startTerminalShiftCloseThread(MainActivity.mainactivity);
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            if( !aQsiController.getInstance().getSettings().use) return;
            aQsiController.startTerminalShiftCloseThread(MainActivity.mainactivity);
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            if( !AppexController.getInstance().getSettings().use) return;
            AppexController.startTerminalShiftCloseThread(MainActivity.mainactivity);
        }
    }

    /**
     * Returns false for no registrar or a controller that is not in use; otherwise the controller
     * decides.
     */
    @JavascriptInterface
    public boolean checkTermShiftAboutToBeClosed(){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return false;

        LoginInfo.getInstance();

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            if( !PayMobController.getInstance().getSettings().use) return false;
            return PayMobController.getInstance().checkShiftIsAboutToBeClosed();
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            if( !aQsiController.getInstance().getSettings().use) return false;
            return aQsiController.getInstance().checkShiftIsAboutToBeClosed();
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            if( !AppexController.getInstance().getSettings().use) return false;
            return AppexController.getInstance().checkShiftIsAboutToBeClosed();
        }
        return false;
    }


    /**
     * The order JSON from the page goes unchanged to the controller's common-shift close thread.
     */
    @JavascriptInterface
    public void afterCommonShiftClosed(final String orderJSON){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return;

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            if( !PayMobController.getInstance().getSettings().use) return;
            PayMobController.startCommonShiftCloseThread(MainActivity.mainactivity, orderJSON);
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            if( !aQsiController.getInstance().getSettings().use) return;
            aQsiController.startCommonShiftCloseThread(MainActivity.mainactivity, orderJSON);
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            if( !AppexController.getInstance().getSettings().use) return;
            AppexController.startCommonShiftCloseThread(MainActivity.mainactivity, orderJSON);
        }
    }

    /**
     * Asks the active controller whether an order from a common-shift close is left unfinished; no
     * registrar or Use off gives false.
     */
    @JavascriptInterface
    public boolean checkExistsUnfinishedCommonShiftOrder(){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return false;

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            if( !PayMobController.getInstance().getSettings().use) return false;
            return PayMobController.checkExistsUnfinishedCommonShiftOrder();
        } if( controllerType == IFiscRegComproller.enControllerType.AQSI){
        if( !aQsiController.getInstance().getSettings().use) return false;
        return aQsiController.checkExistsUnfinishedCommonShiftOrder();
        }
        else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            if( !AppexController.getInstance().getSettings().use) return false;
            return AppexController.checkExistsUnfinishedCommonShiftOrder();
        }
        return false;
    }

    /**
     * Static, and reaches the activity through MainActivity.mainactivity rather than an instance
     * field. Returns an empty string when there is nothing to report.
     */
    @JavascriptInterface
    public static String getUnfinishedOrder( ){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return "";

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            if( !PayMobController.getInstance().getSettings().use) return "";
            return PayMobController.getUnfinishedOrder();
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            if( !aQsiController.getInstance().getSettings().use) return "";
            return aQsiController.getUnfinishedOrder();
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            if( !AppexController.getInstance().getSettings().use) return "";
            return AppexController.getUnfinishedOrder();
        }
        return "";
    }

    /**
     * The close event is logged first. finish() only asks for the activity to close, and
     * System.exit(0) then ends the process at once.
     */
    @JavascriptInterface
    public void finishApp(){
        LocalLog.add(BaseLogItem.enEventType.LLOG_CLOSE_APP, App.getDeviceID());
        this.mainActivity.finish();
        System.exit(0);
    }

    @JavascriptInterface
    public String externalStorageDirectory(){
        return App.getAppDirectory();
    }

    @JavascriptInterface
    public int checkEmulatorMode(){
        return  EmulatorDetector.isEmulator() ? 1 : 0;
    }

    /**
     * All alarm parameters go to MainActivity unchanged; this class keeps no alarm state.
     */
    @JavascriptInterface
    public void activateAlarm( String host, int port, String waiterCode, String apiKey, boolean showMsgOnBckgEnter, boolean msgOnEveryRead, String cntMsgPrefix, String bkgMsg) {
        this.mainActivity.activateAlarm( host, port, waiterCode, apiKey, showMsgOnBckgEnter, msgOnEveryRead, cntMsgPrefix, bkgMsg );
    }

    @JavascriptInterface
    public void deactivateAlarm() {
        this.mainActivity.deactivateAlarm();
    }

    /**
     * The three log methods forward to Logger's static calls.
     */
    @JavascriptInterface
    public void activateLog() {
        Logger.Activate();
    }

    @JavascriptInterface
    public void deactivateLog() {
        Logger.Deactivate();
    }

    @JavascriptInterface
    public void appendLog( String query ) {
        Logger.appendLog( query  );
    }

    /**
     * Posted to the handler so the Crashlytics user id is set on that looper rather than on the
     * bridge thread.
     */
    @JavascriptInterface
    public void setObjectCode( final String objectCode ) {
        interfaceHandler.post(() -> FirebaseCrashlytics.getInstance().setUserId(objectCode));
    }

    @JavascriptInterface
    public String fcmToken( ) {
        return this.mainActivity.fcmToken();
    }


    /**
     * The boolean from MainActivity is turned into 1 or 0.
     */
    @JavascriptInterface
    public int isTokenChanged( ) {
        return this.mainActivity.isTokenChanged() ? 1 : 0;
    }


    /**
     * Not annotated, so the page cannot call it; native code uses it to call
     * MW.nativeInterface.testCall with the text escaped by jsString.
     */
    public void testCall( final String what ) {
        interfaceHandler.post(() -> {
            this.callJS(String.format("javascript: MW.nativeInterface.testCall('%s');", jsString(what)));
        });
    }

    /**
     * Hands the page's connection-quality data to MainActivity. Native code reports a result back
     * through conQualityLogPassed.
     */
    @JavascriptInterface
    public void conQualityLog( final String data ) {
        this.mainActivity.setPingerData( data );
    }

    /**
     * Posted to the handler rather than run directly, so callers on any thread can use it.
     */
    public void conQualityLogPassed( final String res ) {
        interfaceHandler.post(() -> {
            this.callJS(String.format("javascript: MW.nativeInterface.conQualityLogPassed('%s');", jsString(res)));
        });
    }

    /**
     * Opens the payment form of the active controller only when that controller's Use setting in
     * LoginInfo is on; otherwise the call does nothing.
     */
    @JavascriptInterface
    public void callPayOffForm(final String Visit, final String Order, final String waiter, final int seat){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return;

        LoginInfo loginInfo = LoginInfo.getInstance();

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            if((loginInfo.settings != null
                    && loginInfo.settings.PAYMOB != null
                    && loginInfo.settings.PAYMOB.Use)) {
                PayMobController.getInstance().callPayOffForm(Visit, Order, waiter, seat);
            }
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            if((loginInfo.settings != null
                    && loginInfo.settings.AQSI != null
                    && loginInfo.settings.AQSI.Use)) {
                aQsiController.getInstance().callPayOffForm(Visit, Order, waiter, seat);
            }
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            if((loginInfo.settings != null
                    && loginInfo.settings.APPEX != null
                    && loginInfo.settings.APPEX.Use)) {

                // Appex also needs a cashier code and a password. When either is null or empty,
                // message 20 from PayTermMessages is shown and the form is not opened.
                if((loginInfo.settings.APPEX.CashierCode == null)||(loginInfo.settings.APPEX.CashierCode.length() <= 0)
                        ||(loginInfo.settings.APPEX.CashierPassword == null)||(loginInfo.settings.APPEX.CashierPassword.length() <= 0)){
                    mainActivity.showInformation(PayTermMessages.getInscance().getString(20));
                    return;
                }
                AppexController.getInstance().callPayOffForm(Visit, Order, waiter, seat);
            }
        }
    }

    /**
     * Same gating as callPayOffForm: the controller's Use setting, and for Appex the cashier code
     * and password. PayMob uses simplePrintTextOnPaper, and the others use printTextOnPaper.
     */
    @JavascriptInterface
    public void printTextOnPaper( final String textPrint ){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return;

        LoginInfo loginInfo = LoginInfo.getInstance();

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            if((loginInfo.settings != null
                    && loginInfo.settings.PAYMOB != null
                    && loginInfo.settings.PAYMOB.Use)) {
                PayMobController.getInstance().simplePrintTextOnPaper( textPrint );
            }
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            if((loginInfo.settings != null
                    && loginInfo.settings.AQSI != null
                    && loginInfo.settings.AQSI.Use)) {
                aQsiController.getInstance().printTextOnPaper( textPrint );
            }
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            if((controllerType == IFiscRegComproller.enControllerType.APPEX)
                    && (loginInfo.settings != null)
                    && (loginInfo.settings.APPEX != null)
                    && (loginInfo.settings.APPEX.Use)) {
                if((loginInfo.settings.APPEX.CashierCode == null)||(loginInfo.settings.APPEX.CashierCode.length() <= 0)
                        ||(loginInfo.settings.APPEX.CashierPassword == null)||(loginInfo.settings.APPEX.CashierPassword.length() <= 0)){
                    mainActivity.showInformation(PayTermMessages.getInscance().getString(20));
                    return;
                }
                AppexController.getInstance().printTextOnPaper( textPrint);
            }
        }
    }

    /**
     * The data is saved before the Use checks, so the file exists even when no controller acts;
     * newFFOrder deletes it. checkRights goes unchanged to the controller.
     */
    @JavascriptInterface
    public void callFFPayOffForm(final String data, final int checkRights){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return;

        // The page's payment data is written to ffPayData.json through Utilities.SaveString on the
        // bridge thread.
        Utilities.SaveString( data, "ffPayData.json");
        LoginInfo loginInfo = LoginInfo.getInstance();

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            if((loginInfo.settings != null
                    && loginInfo.settings.PAYMOB != null
                    && loginInfo.settings.PAYMOB.Use)) {
                PayMobController.getInstance().callFFPayOffForm(data, checkRights);
            }
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            if((loginInfo.settings != null
                    && loginInfo.settings.AQSI != null
                    && loginInfo.settings.AQSI.Use)) {
                aQsiController.getInstance().callFFPayOrder(data, checkRights);
            }
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            if((controllerType == IFiscRegComproller.enControllerType.APPEX)
                    && (loginInfo.settings != null)
                    && (loginInfo.settings.APPEX != null)
                    && (loginInfo.settings.APPEX.Use)) {
                if((loginInfo.settings.APPEX.CashierCode == null)||(loginInfo.settings.APPEX.CashierCode.length() <= 0)
                        ||(loginInfo.settings.APPEX.CashierPassword == null)||(loginInfo.settings.APPEX.CashierPassword.length() <= 0)){
                    mainActivity.showInformation(PayTermMessages.getInscance().getString(20));
                    return;
                }
                AppexController.getInstance().callFFPayOrder(data, checkRights);
            }
        }
    }

    /**
     * Unlike the form calls, this forwards to the active controller without checking the Use
     * setting.
     */
    @JavascriptInterface
    public void orderPayedOff(final String VisitID, final String OrderID){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return;

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            PayMobController.getInstance().orderPayedOff(VisitID, OrderID);
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            aQsiController.getInstance().orderPayedOff(VisitID, OrderID);
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            AppexController.getInstance().orderPayedOff(VisitID, OrderID);
        }
    }

    /**
     * Only PayMob answers; the aQsi, Appex and no-registrar cases all return false.
     */
    @JavascriptInterface
    public boolean checkCardTransactionExists(final String Visit, final String Order, final String waiter, final int seat){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return false;

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            return PayMobController.getInstance().checkCardTransactionExists(Visit, Order, waiter, seat);
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            return false;
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
        }
        return false;
    }

    /**
     * Returns 0 for no registrar; otherwise the count or flag comes from the active controller
     * without a Use check.
     */
    @JavascriptInterface
    public int checkIncompleteOperationExists(){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return 0;

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            return PayMobController.getInstance().checkIncompleteOperationExists();
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            return aQsiController.getInstance().checkIncompleteOperationExists();
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            return AppexController.getInstance().checkIncompleteOperationExists();
        }
        return 0;
    }

    /**
     * Same as checkIncompleteOperationExists, but limited to the given visit id.
     */
    @JavascriptInterface
    public int checkIncompleteOrderOperationExists( int nVisitID ){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return 0;

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            return PayMobController.getInstance().checkIncompleteOrderOperationExists( nVisitID );
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            return aQsiController.getInstance().checkIncompleteOrderOperationExists( nVisitID );
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            return AppexController.getInstance().checkIncompleteOrderOperationExists( nVisitID );
        }
        return 0;
    }

    /**
     * Logs the refund navigation first when LOG.navigation is on. Example: visit "12", order "3",
     * waiter "5" logs "12/3/5". Then the Use-gated controller call runs.
     */
    @JavascriptInterface
    public void callRefund(final String Visit, final String Order, final String waiter, final int seat){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return;

        if((LoginInfo.getInstance().settings != null) && (LoginInfo.getInstance().settings.LOG != null) && (LoginInfo.getInstance().settings.LOG.navigation)) {
            LocalLog.append(BaseLogItem.enEventType.LLOG_NAV_REFUND, Visit + "/" + Order + "/" + waiter);
        }
        LoginInfo loginInfo = LoginInfo.getInstance();

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            if((loginInfo.settings != null
                    && loginInfo.settings.PAYMOB != null
                    && loginInfo.settings.PAYMOB.Use)) {
                PayMobController.getInstance().callRefund(Visit, Order, waiter, seat);
            }
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            if((loginInfo.settings != null
                    && loginInfo.settings.AQSI != null
                    && loginInfo.settings.AQSI.Use)) {
                // aQsi and Appex receive the seat as text and no waiter, while PayMob receives all
                // four values.
                aQsiController.getInstance().callRefund(Visit, Order, String.valueOf(seat));
            }
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            if((controllerType == IFiscRegComproller.enControllerType.APPEX)
                    && (loginInfo.settings != null)
                    && (loginInfo.settings.APPEX != null)
                    && (loginInfo.settings.APPEX.Use)) {
                if((loginInfo.settings.APPEX.CashierCode == null)||(loginInfo.settings.APPEX.CashierCode.length() <= 0)
                        ||(loginInfo.settings.APPEX.CashierPassword == null)||(loginInfo.settings.APPEX.CashierPassword.length() <= 0)){
                    mainActivity.showInformation(PayTermMessages.getInscance().getString(20));
                    return;
                }
                AppexController.getInstance().callRefund(Visit, Order, String.valueOf(seat));
            }
        }
    }

    /**
     * Forwards to the active controller without any Use check.
     */
    @JavascriptInterface
    public void printPrecheck(final String Order){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return;

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            PayMobController.getInstance().printPrecheck(Order);
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            aQsiController.getInstance().printPrecheck(Order);
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            AppexController.getInstance().printPrecheck(Order);
        }
    }

    /**
     * Returns whether the controller's getUnprintedRK7Order is non-null. No registrar and Appex
     * return true.
     */
    @JavascriptInterface
    public boolean checkPrecheckPrinted(){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return true;

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            return PayMobController.getInstance().getUnprintedRK7Order() != null;
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            return aQsiController.getInstance().getUnprintedRK7Order() != null;
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
        }
        return true;
    }

    /**
     * Returns the active controller's PreCheckBySeats setting when Use is on; every other case
     * returns true.
     */
    @JavascriptInterface
    public boolean checkPrecheckBySeats(){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return true;

        LoginInfo loginInfo = LoginInfo.getInstance();

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            if((loginInfo.settings != null
                    && loginInfo.settings.PAYMOB != null
                    && loginInfo.settings.PAYMOB.Use)) {
                return loginInfo.settings.PAYMOB.PreCheckBySeats;
            }
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            if((loginInfo.settings != null
                    && loginInfo.settings.AQSI != null
                    && loginInfo.settings.AQSI.Use)) {
                return loginInfo.settings.AQSI.PreCheckBySeats;
            }
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            if((loginInfo.settings != null
                    && loginInfo.settings.APPEX != null
                    && loginInfo.settings.APPEX.Use)) {
                return loginInfo.settings.APPEX.PreCheckBySeats;
            }
        }
        return true;
    }

    @JavascriptInterface
    public void deleteCheck(final String VisitID, final String OrderID, final String Seat){

    }

    /**
     * Posted to the handler so MainActivity.test runs on that looper.
     */
    @JavascriptInterface
    public void test( final String str){
        interfaceHandler.post(() -> {
            mainActivity.test(str);
        });
    }

    /**
     * Only PayMob has a currency title here; every other type returns an empty string.
     */
    @JavascriptInterface
    public String getPayMobCurrency(){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return "";

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            return PayMobController.getInstance().getPayCurTitle();
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            return "";
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            return "";
        }
        return "";
    }

    /**
     * Despite the name, it forwards to whichever of the three controllers is active, each through
     * a static finishPayment.
     */
    @JavascriptInterface
    public void finishPayMobPayment( final String sVisit, final String sSeat ) {
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return;

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            PayMobController.finishPayment(sVisit, sSeat);
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            aQsiController.finishPayment(sVisit, sSeat);
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            AppexController.finishPayment(sVisit, sSeat);
        }
    }

    /**
     * The order of checks decides the answer when several packages are installed: aQsi 3 wins over
     * Sber 1, then VTB 2, Appex 4 and PayMob 5. Example: aQsi and Appex both installed gives 3.
     * Nothing installed gives 0.
     */
    @JavascriptInterface
    public int getPayTerminalType(  ) {
        if (Config.checkaQsiInstalled()) return 3;
        if (Config.checkSberInstalled()) return 1;
        if (Config.checkVTBInstalled()) return 2;
        if (Config.checkAppexInstalled()) return 4;
        if (Config.checkPayMobInstalled()) return 5;

        return 0;
    }

    @JavascriptInterface
    public String getPayMobTerminalProblems(){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return "";

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            return PayMobController.getPayMobTerminalProblems();
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            return "";
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
        }
        return "";
    }

    /**
     * PayMob prints through a static call; aQsi and Appex need MainActivity. Each is gated on its
     * Use setting in LoginInfo.
     */
    @JavascriptInterface
    public void printXReport(){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return;

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            LoginInfo loginInfo = LoginInfo.getInstance();
            if((loginInfo.settings != null
                    && loginInfo.settings.PAYMOB != null
                    && loginInfo.settings.PAYMOB.Use)) {
                PayMobController.printXReport();
            }
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            LoginInfo loginInfo = LoginInfo.getInstance();
            if((loginInfo.settings != null
                    && loginInfo.settings.AQSI != null
                    && loginInfo.settings.AQSI.Use)) {
                aQsiController.getInstance().printXReport(MainActivity.mainactivity);
            }
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            LoginInfo loginInfo = LoginInfo.getInstance();
            if((loginInfo.settings != null
                    && loginInfo.settings.APPEX != null
                    && loginInfo.settings.APPEX.Use)) {
                AppexController.getInstance().printXReport(MainActivity.mainactivity);
            }
        }
    }

    /**
     * Logs "docNo/byWhat" when LOG.navigation is on. Example: docNo "77" with byWhat 2 logs
     * "77/2". Then the Use-gated static refund of the active controller runs.
     */
    @JavascriptInterface
    public void refundOrder(final int byWhat, final String docNo, final String PWD){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return;

        if ((LoginInfo.getInstance().settings != null) && (LoginInfo.getInstance().settings.LOG != null) && (LoginInfo.getInstance().settings.LOG.navigation)) {
            LocalLog.append(BaseLogItem.enEventType.LLOG_NAV_REFUND, docNo + "/" + byWhat);
        }

        LoginInfo loginInfo = LoginInfo.getInstance();
        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            if((loginInfo.settings != null
                    && loginInfo.settings.PAYMOB != null
                    && loginInfo.settings.PAYMOB.Use)) {
                PayMobController.refundOrder(byWhat, docNo, PWD);
            }
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            if((loginInfo.settings != null
                    && loginInfo.settings.AQSI != null
                    && loginInfo.settings.AQSI.Use)) {
                aQsiController.refundOrder(byWhat, docNo, PWD);
            }
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            if((loginInfo.settings != null
                    && loginInfo.settings.APPEX != null
                    && loginInfo.settings.APPEX.Use)) {
                AppexController.refundOrder( byWhat, docNo, PWD);
            }
        }
    }

    /**
     * The request is logged only when fClosing is true. The flag is stored in ServiceThread or
     * DataController, whichever mode is active; with no pinger thread it is not stored.
     */
    @JavascriptInterface
    public void setClosingCommonShift( boolean fClosing){
        if( fClosing ){
            LocalLog.append(BaseLogItem.enEventType.LLOG_NAV_CLOSECOMMONSHIFTREQUEST);
        }

        if (mainActivity.getServiceThread() != null)   {
            ServiceThread.setClosingCommonShift(fClosing);
        }
        else if (mainActivity.getSDSThread() != null)   {
            DataController.setClosingCommonShift(fClosing);
        }
    }

    /**
     * Reads the flag from the same place setClosingCommonShift stored it, and returns false when
     * no pinger thread exists. callCloseCommonShift depends on it.
     */
    @JavascriptInterface
    static public boolean getClosingCommonShift(){
        if (MainActivity.mainactivity.getServiceThread() != null) {
            return ServiceThread.getClosingCommonShift();
        } else if (MainActivity.mainactivity.getSDSThread() != null) {
            return DataController.getClosingCommonShift();
        }

        return false;
    }

    /**
     * Only PayMob fetches this information; the other types do nothing.
     */
    @JavascriptInterface
    static public void getOFDInfo( ){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return;

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            PayMobController.getOFDInfo();
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){

        }
    }

    /**
     * Returns 0 without a fiscal registrar; otherwise returns Config.getShift whatever the
     * registrar type.
     */
    @JavascriptInterface
    static public int getShift( ){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return 0;
        return Config.getShift();
    }


    /**
     * Only aQsi with Use on shows the checks; every other type returns without doing anything.
     */
    @JavascriptInterface
    public void showFNChecks( ){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType != IFiscRegComproller.enControllerType.AQSI) {
            return ;
        } else {
            LoginInfo loginInfo = LoginInfo.getInstance();
            if((loginInfo.settings != null
                    && loginInfo.settings.AQSI != null
                    && loginInfo.settings.AQSI.Use)) {
                aQsiController.showFNChecks();
            }
        }
    }

    /**
     * True only for aQsi when FNCheckReadNumbers holds a number above 0.
     */
    @JavascriptInterface
    public boolean canShowFNChecks( ){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType != IFiscRegComproller.enControllerType.AQSI) {
            return false;
        } else {
            return FNCheckReadNumbers.getCurrentNumber() > 0;
        }
    }

    /**
     * evaluateJavascript with a null callback discards any result of the snippet. Callers on the
     * bridge thread post here through interfaceHandler, as the platform expects WebView calls on
     * its own thread.
     */
    private void callJS( final String js ) {
        this.webView.evaluateJavascript(js, null);
    }

    /**
     * Escapes a value so it can sit inside a single-quoted JavaScript literal in the snippets
     * built with String.format. Backslash and both quote kinds get a backslash, and newline and
     * carriage return become \n and \r.
     */
    private static String jsString( final String s ) {
        // A null value becomes the text null, which between the quotes reaches the page as the
        // string 'null', not as JavaScript null.
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // The '<' character is written as the hex escape \x3c, so the page still receives
                // '<' but no raw '<' appears in the snippet text.
                case '<': sb.append("\\x3c"); break;
                // U+2028 and U+2029 count as line terminators in older JavaScript string literals,
                // so they are written as escapes.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Wraps the success call between setTransfer(true) and setTransfer(false). Only the first call
     * checks that MW.nativeInterface and setTransfer exist. The data is trimmed, and null becomes
     * an empty string.
     */
    @Override
    public void onTaskCompletedSuccess( final BaseIdentTask task, final String data ) {
        String sdata = data == null ? "" : data.trim();
        this.callJS("javascript: if(MW.nativeInterface !== undefined && MW.nativeInterface.setTransfer !== undefined ) MW.nativeInterface.setTransfer(true);");
        this.callJS(String.format("javascript: MW.nativeInterface.dataRetrieveSuccess('%s', '%s');", jsString(String.valueOf(task.getId())), jsString(sdata)));
        this.callJS("javascript: MW.nativeInterface.setTransfer(false);");
    }
    /**
     * For a RetrieveDataTask it takes the error text and result code from the task, logs the
     * failure on a separate thread, and may replace the error code. Then it reports
     * dataRetrieveFail to the page with the task id, error, trimmed data and error text.
     */
    @Override
    public void onTaskCompletedFail(final BaseIdentTask task, String error, final String data ) {

        String sErr = "";

        String sdata = data == null ? "" : data.trim();

        try {
            // Other task types skip the logging and keep an empty error text; any exception here
            // is printed and the page is still told.
            if (task instanceof RetrieveDataTask) {
                RetrieveDataTask rdTask = (RetrieveDataTask)task;
                String sQuery = rdTask.cmd;
                sErr = rdTask.res.errText;
                RetrieveDataTask.TaskResult rdRes = rdTask.res.Code;
                // The log thread parses the task's command as CmdQuery JSON; a parse failure is
                // printed and nothing is logged.
                new Thread(() -> {
                    try {
                        int what = 0;
                        String who = "";
                        String devID = "" ;
                        String cliver = "";
                        String SessionGUID = "";
                        Gson gson = new Gson();

                        CmdQuery cmdQuery = gson.fromJson(sQuery, CmdQuery.class);
                        what = cmdQuery.Query.what;
                        who = cmdQuery.Query.who;
                        devID = cmdQuery.Query.devID;
                        cliver = cmdQuery.Query.cliver;
                        SessionGUID = cmdQuery.Query.sessionGUID;

                        BaseLogItem.enEventType eventType = BaseLogItem.enEventType.UNDEF;
                        // Maps the task result to a log event; any result not listed is logged as
                        // UNDEF.
                        switch (rdRes) {
                            case R_ConnectError: eventType = BaseLogItem.enEventType.TMS_NOCONNECTION;
                                break;
                            case R_UnexpectedConnectError: eventType = BaseLogItem.enEventType.TMS_UNEXPCONNECTIONERROR;
                                break;
                            case R_ReceiveError: eventType = BaseLogItem.enEventType.TMS_QUERYERROR;
                                break;
                            case R_RkConnectError: eventType = BaseLogItem.enEventType.TMS_NORK7CONNECTION;
                                break;
                            case R_WrongEncryption: eventType = BaseLogItem.enEventType.TMS_WRONCMDENCRYPTION;
                                break;
                            default:
                                break;
                        }

                        // The fields are written as a JSON fragment without braces. Example: what
                        // 5 and who "w1" give "what":5, "who":"w1" followed by dev, cliver and
                        // session.
                        LocalLog.add(  eventType,
                                String.format("\"what\":%d, \"who\":\"%s\", \"dev\":\"%s\", \"cliver\":\"%s\", \"session\":\"%s\"", what, who, devID, cliver, SessionGUID)
                        );
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();

                // special error code reported to the page for a wrongly encrypted command
                if (rdRes == RetrieveDataTask.TaskResult.R_WrongEncryption) {
                    error = "54321";
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        this.callJS("javascript: if(MW.nativeInterface !== undefined && MW.nativeInterface.setTransfer !== undefined ) MW.nativeInterface.setTransfer(true);");
        // The fourth argument carries the task's errText, which is empty for tasks other than
        // RetrieveDataTask.
        this.callJS(String.format("javascript: MW.nativeInterface.dataRetrieveFail('%s', '%s', '%s', '%s');", jsString(String.valueOf(task.getId())), jsString(error), jsString(sdata), jsString(sErr)));
        this.callJS("javascript: MW.nativeInterface.setTransfer(false);");
    }
    /**
     * A cancel is reported through the same dataRetrieveFail as a failure, with the cancel text as
     * the error and an empty fourth argument.
     */
    @Override
    public void onTaskCompletedCancel(final BaseIdentTask task, final String cancel, final String data ) {
        String sdata = data == null ? "" : data.trim();
        this.callJS("javascript: if(MW.nativeInterface !== undefined && MW.nativeInterface.setTransfer !== undefined ) MW.nativeInterface.setTransfer(true);");
        this.callJS(String.format("javascript: MW.nativeInterface.dataRetrieveFail('%s', '%s', '%s', '%s');", jsString(String.valueOf(task.getId())), jsString(cancel), jsString(sdata), ""));
        this.callJS("javascript: MW.nativeInterface.setTransfer(false);");
    }

    /**
     * UUID.randomUUID gives a random 36-character string, which the page can use as an id.
     */
    @JavascriptInterface
    public String genGUID( ) {
       return UUID.randomUUID().toString();
    }

    /**
     * Reprints through the active controller only when its Use setting is on; PayMob uses a static
     * call and the others use their instance.
     */
    @JavascriptInterface
    public void printSeqNumAgain(){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return;

        LoginInfo loginInfo = LoginInfo.getInstance();

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            if((loginInfo.settings != null
                    && loginInfo.settings.PAYMOB != null
                    && loginInfo.settings.PAYMOB.Use)) {
                PayMobController.printSeqNumAgain();
            }
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            if((loginInfo.settings != null
                    && loginInfo.settings.AQSI != null
                    && loginInfo.settings.AQSI.Use)) {
                aQsiController.getInstance().printSeqNumAgain();
            }
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            if((loginInfo.settings != null
                    && loginInfo.settings.APPEX != null
                    && loginInfo.settings.APPEX.Use)) {
                AppexController.getInstance().printSeqNumAgain();
            }
        }
    }


    @JavascriptInterface
    public String getAppVer(  ){
       return Utilities.getAppVer();
    }

    /**
     * Gives the page a device label: "paymob", "aqsi" or "appex" for the registrar type, and
     * "android" otherwise.
     */
    @JavascriptInterface
    public String getDevType(  ){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE) return "android";

        LoginInfo.getInstance();

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            return "paymob";
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            return "aqsi";
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            return "appex";
        }

        return "android";
    }

    /**
     * The controllers receive true only when a ServiceThread exists, so DataThread mode passes
     * false. Without a controller type, the answer is LoginExtInfo built from the LocalLog page,
     * or the text "null" when that fails.
     */
    @JavascriptInterface
    public String getLoginExtInfo(){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        boolean tmsConnected = ( mainActivity.getServiceThread() != null );

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            return PayMobController.getInstance().getLoginExtInfo(tmsConnected);
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            return aQsiController.getInstance().getLoginExtInfo(tmsConnected);
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            return AppexController.getInstance().getLoginExtInfo(tmsConnected);
        }

        try {
            LoginExtInfo loginExt = new LoginExtInfo(LocalLog.getLogPage());
            return loginExt.toJSON();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "null";
    }

    /**
     * Only PayMob and aQsi are told; Appex and no registrar do nothing.
     */
    @JavascriptInterface
    public void unfinishedFinished(){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            PayMobController.getInstance().unfinishedFinished();
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            aQsiController.getInstance().unfinishedFinished();
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
        }
    }


    /**
     * Asks the active controller whether the visit has a terminal transaction; no registrar gives
     * false.
     */
    @JavascriptInterface
    public boolean checkOrderHasPayTermTransaction(final String Visit){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();

        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            return PayMobController.getInstance().checkOrderPayTermTransaction(Visit);
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            return aQsiController.getInstance().checkOrderPayTermTransaction(Visit);
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            return AppexController.getInstance().checkOrderPayTermTransaction(Visit);
        }
        return false;
    }

    /**
     * Stops the pay and void queues and logs the session close with waiter id, code and session
     * GUID. For PayMob the void-order thread started at login is stopped first.
     */
    @JavascriptInterface
    public void closeSession(){

        LoginInfo loginInfo = LoginInfo.getInstance();

        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.NONE){
            PayQueue.stopPayQueue();
            VoidQueue.stopVoidQueue();

            if(loginInfo.waiter != null) {
                LocalLog.append(BaseLogItem.enEventType.LLOG_CLOSE_SESSION, loginInfo.waiter.id, loginInfo.waiter.code, loginInfo.sessionGUID);
                // The code is logged before being reset to 0, so the close entry still carries the
                // waiter's code.
                if(loginInfo.waiter.code > 0) loginInfo.waiter.code = 0;
            }
            return;
        }else if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            PayMobDataExecutor.getInstance().stopDelReceitesVoidOrdersThread();
        }
        PayQueue.stopPayQueue();
        VoidQueue.stopVoidQueue();

        if(loginInfo.waiter != null) {
            LocalLog.append(BaseLogItem.enEventType.LLOG_CLOSE_SESSION, loginInfo.waiter.id, loginInfo.waiter.code, loginInfo.sessionGUID);
            if(loginInfo.waiter.code > 0) loginInfo.waiter.code = 0;
        }
    }

    /**
     * Builds {"lang":..,"country":..,"aver":..} from the first locale of the default LocaleList on
     * Android N and later, or from Locale.getDefault before that. aver is Build.VERSION.RELEASE,
     * or empty if reading it fails.
     */
    @JavascriptInterface
    public String getLocaleString(){
        String language;
        String country;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            language = LocaleList.getDefault().get(0).getLanguage();
            country = LocaleList.getDefault().get(0).getCountry();
        }else {
            language = Locale.getDefault().getLanguage();
            country = Locale.getDefault().getCountry();
        }

        String aver;
        try {
            aver = String.valueOf(android.os.Build.VERSION.RELEASE);
        } catch (Exception e) {
            e.printStackTrace();
            aver = "";
        }

        return "{\"lang\":\"" + language + "\",\"country\":\"" + country + "\",\"aver\":\"" + aver + "\"}";
    }

    /**
     * Reads the current language and country the same way as getLocaleString, then changes the
     * locale only when they differ from the requested values.
     */
    @JavascriptInterface
    public void setLocale(String lang,String country){
        String language;
        String stCountry;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            language = LocaleList.getDefault().get(0).getLanguage();
            stCountry = LocaleList.getDefault().get(0).getCountry();
        }else {
            language = Locale.getDefault().getLanguage();
            stCountry = Locale.getDefault().getCountry();
        }

        Locale locale;
        // An empty country means only the language is compared. Example: current en/US with
        // ("en","") keeps the locale, ("en","GB") changes it, and ("ru","") switches to a Russian
        // locale with no country. A null country makes length throw.
        if(!language.equals(lang) || ((country.length() != 0) && !stCountry.equals(country))){
            locale = new Locale(lang,country);
            Locale.setDefault(locale);
            Configuration conf = new Configuration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                conf.setLocale(locale);
            } else {
                conf.locale = locale;
            }
            // The new Configuration carries only the locale and is applied to the application
            // context's resources.
            App.getAppContext().getResources().updateConfiguration(conf, App.getAppContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * True when the queue is not configured, its size is 0 or less, or PayQueue holds no items;
     * false only when a configured queue has items waiting.
     */
    @JavascriptInterface
    public boolean checkPayQueueIsEmpty(){
        LoginInfo loginInfo = LoginInfo.getInstance();
        if(loginInfo.settings == null || loginInfo.settings.MOBCASSA == null){
            return true;
        }
        if(loginInfo.settings.MOBCASSA.PayQueueSize <= 0){
            return true;
        }
        if(PayQueue.queueSize() == 0){
            return true;
        }
        return false;
    }

    /**
     * The page's method name differs from the controllers' getCurOrderState; both return the same
     * text. No registrar gives an empty string.
     */
    @JavascriptInterface
    public String getCutOrderState(){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            return PayMobController.getInstance().getCurOrderState();
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            return aQsiController.getInstance().getCurOrderState();
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){
            return AppexController.getInstance().getCurOrderState();
        }
        return "";
    }

    /**
     * Always reads DataController, whichever connection mode is active.
     */
    @JavascriptInterface
    public String getMessages(){
        return DataController.getInstance().getMessages();
    }

    @JavascriptInterface
    public int getOSVer( ){
        return Utilities.getAPIVerison();
    }

    /**
     * The EXTLIC parameter is refreshed from Config before DevState is serialized, so the reply
     * matches the current licence flag.
     */
    @JavascriptInterface
    public String getDeviceState( ) {
        if(Config.getExtLicence()){
            DevState.setParam(DevState.enParamType.EXTLIC, "true");
        }else{
            DevState.setParam(DevState.enParamType.EXTLIC, "false");
        }
        return "{\"devState\":" + DevState.toJSON() + "}";
    }

    @JavascriptInterface
    public void setExtLicence( boolean ExtLic ) {
        Config.setExtLicence( ExtLic );
    }

    @JavascriptInterface
    public String getAppVersion(  ) {
        return Config.getAppVersion();
    }

    /**
     * runOnUiThread is used because the bridge thread cannot show a dialog.
     */
    @JavascriptInterface
    public void showMessage(final String title, final String msg){
        mainActivity.runOnUiThread(() -> Utilities.showInfoDialog(MainActivity.mainactivity, title, msg));
    }

    /**
     * Only aQsi tracks unprinted checks; PayMob, Appex and no registrar return 0.
     */
    @JavascriptInterface
    public int getNotPrintedChecksCount(  ){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            return 0;
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            return aQsiController.getInstance().getNotPrintedChecksCount();
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){

        }
        return 0;
    }

    /**
     * Same split as getNotPrintedChecksCount; only aQsi returns a list, and the rest return an
     * empty string.
     */
    @JavascriptInterface
    public String getNotPrintedChecks( ){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();
        if( controllerType == IFiscRegComproller.enControllerType.PAYMOB){
            return "";
        }else if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            return aQsiController.getInstance().getNotPrintedChecks();
        }else if( controllerType == IFiscRegComproller.enControllerType.APPEX){

        }
        return "";
    }

    /**
     * Only aQsi prints by id; every other type ignores the call.
     */
    @JavascriptInterface
    public void printCheckById( final String id ){
        IFiscRegComproller.enControllerType controllerType = MainActivity.mainactivity.getFiscRegType();

        if( controllerType == IFiscRegComproller.enControllerType.AQSI){
            aQsiController.getInstance().printCheckById(id);
        }
    }

    /**
     * Wraps a message into lines of about maxCharCountPerLine and joins them with markup. Every
     * line except the first gets brPrefix in front, and every line gets brSuffix after it. A null
     * prefix defaults to "<br>", and a null suffix to an empty string.
     */
    @JavascriptInterface
    public String splitMsg(String msg, int maxCharCountPerLine, String brPrefix, String brSuffix){
        // A message shorter than the limit comes back unchanged, so a message exactly at the limit
        // is still wrapped.
        if(msg.length() < maxCharCountPerLine) return msg;

        if(brPrefix == null) brPrefix = "<br>";
        if(brSuffix == null) brSuffix = "";

        StringBuilder rslt = new StringBuilder();


        // Example: "Hello world" with limit 10 gives the lines "Hello " and "world", joined as
        // "Hello <br>world".
        String[] ss = wordWrap(msg, maxCharCountPerLine);
        for (int i = 0; i < ss.length; i ++){
            if(i == 0){
                if(brSuffix.length() > 0){
                    rslt.append(ss[i] + brSuffix);
                }else {
                    rslt.append(ss[i]);
                }
            }else {
                if(brSuffix.length() > 0){
                    rslt.append(brPrefix + ss[i] + brSuffix);
                }else {
                    rslt.append(brPrefix + ss[i]);
                }
            }
        }
        return rslt.toString();
    }

    /**
     * Native side of the dialog: asks the page to hide it. The page reports its state back through
     * dialogShowed.
     */
    public void hideDialog() {
        this.callJS("javascript: MW.nativeInterface.hideDialog();");
    }

    public boolean isDialogShowed() {
        return isDialogShowed;
    }

    public void setDialogShowed(boolean dialogShowed) {
        isDialogShowed = dialogShowed;
    }

    /**
     * Replies to startScanningQrCode with the same operation id and the scan result, both escaped.
     */
    public void scanningQRCodeResult(String OperationId, String Res) {
        this.callJS(String.format("javascript: MW.nativeInterface.scanningQRCodeResult('%s', '%s');", jsString(OperationId), jsString(Res)));
    }

    /**
     * Called when the Wi-Fi receiver reports a new SSID; the if(MW) guard skips the call while the
     * page has not defined MW.
     */
    @Override
    public void onSSIDUpdate(String ssid) {
        this.callJS(String.format("javascript: if(MW) MW.nativeInterface.checkSSID('%s');", jsString(ssid)));
    }

    /**
     * The two lifecycle notices are only forwarded to the page, guarded by if(MW).
     */
    public void activityStopped(){
        this.callJS("javascript: if(MW) MW.nativeInterface.activityStopped();");
    }

    public void activityResumed(){
        this.callJS("javascript: if(MW) MW.nativeInterface.activityResumed();");
    }

    @JavascriptInterface
    public void showToast(final String msg){
        mainActivity.showInformation(msg);
    }

    /**
     * Tells the order controller to pay off with the given cash value and a fixed second argument
     * of true.
     */
    public void payOff(String cash){
        this.callJS( String.format("javascript: if(MW) MW.Controllers.orderController.payOff('%s',true);", jsString(cash)) );
    }

    /**
     * Locale.US keeps the seat number in ASCII digits whatever the device locale is.
     */
    public void payOffSeat(int seat, String cash){
        this.callJS( String.format(Locale.US,"javascript: if(MW) MW.Controllers.orderController.payOffSeat(%d, '%s');", seat, jsString(cash)) );
    }

    /**
     * Starting a new fast-food order removes the ffPayData.json saved by callFFPayOffForm, on a
     * background thread.
     */
    public void newFFOrder(){
        this.callJS( "javascript: if(MW) MW.Controllers.orderController.newOrder();" );
        new Thread( ()-> Utilities.DeleteFile( "ffPayData.json") ).start();
    }

    public void newFFReturnToOrder(){
        this.callJS( "javascript: if(MW) MW.Controllers.orderController.returnToOrder();" );
    }

    public void payoffFFError( String text){
        this.callJS( String.format("javascript: if(MW) MW.Controllers.orderController.payoffFFError('%s');", jsString(text)) );
    }

    public void activateMsgTimer(){
        this.callJS( "javascript: if(MW) MW.Controllers.msgController.activate();" );
    }

    public void showLoading(){
        this.callJS( "javascript: if(MW) MW.Controllers.orderController.showLoading();" );
    }

    public void hideLoading(){
        this.callJS( "javascript: if(MW) MW.Controllers.orderController.hideLoading();" );
    }

    /**
     * Always tells the page to close the common shift with the given number. For aQsi in
     * Restaurant mode it also closes the terminal shift on a new thread, but only while the
     * closing flag is set.
     */
    public void callCloseCommonShift(int shiftNum) {
        LoginInfo loginInfo = LoginInfo.getInstance();
        this.interfaceHandler.post(() -> {
            this.callJS( String.format(Locale.US, "javascript: MW.Controllers.orderController.closeCommonShift({ShiftNumber:%d});", shiftNum ));
        });
        if( MainActivity.mainactivity.getFiscRegType() == IFiscRegComproller.enControllerType.AQSI) {
            // The mode text is mapped to a work mode first: "Fastfood" is FastCheck and any other
            // text is Restaurant, so only non-Fastfood logins reach the terminal close.
            if ((loginInfo.mode.equals("Fastfood") ? PaymentDataController.enWorkMode.FastCheck : PaymentDataController.enWorkMode.Restaurant) == PaymentDataController.enWorkMode.Restaurant) {
                if (getClosingCommonShift()) {
                    new Thread(() -> {
                        aQsiController.getInstance().closeTermShift(MainActivity.mainactivity);
                    }).start();
                }
            }
        }
    }

    public void showOFDState(String msg) {
        this.callJS( String.format("javascript: if(MW) MW.Controllers.authController.showOFDState('%s');", jsString(msg) ));
    }

    /**
     * Cuts a message into pieces at the delimiter characters, splits any piece that is too long,
     * then greedily joins pieces into lines shorter than charMax.
     */
    private static String[] wordWrap(String str, int charMax){
        // The lookahead and lookbehind match the empty positions before and after each delimiter
        // character, such as space or newline, so each delimiter stays as a piece of its own.
        ArrayList<String> partLst = Utilities.splitAndKeep(str, "(?=[!,?,.+,-,' ','\\n'])|(?<=[!,?,.+,-,' ','\\n'])",0);
        ArrayList<String> rLst = new ArrayList<String>();

        int nStart = 0;
        // A non-empty first piece opens the first line and is not passed through the cutting loop
        // below.
        if(partLst.get(0).length() > 0){
            rLst.add(partLst.get(0));
            nStart = 1;
        }

        // parts that are too long are cut; the remainder is checked again on the next pass
        for(int i = nStart; i < partLst.size(); i++){
            String s;
            // A piece of charMax or more is cut: the first charMax characters are inserted at i
            // and the rest replaces the next slot, which the loop checks next. Example: charMax 5
            // and "abcdefghijkl" become "abcde", "fghij" and "kl".
            if(partLst.get(i).length() >= charMax){
                s = partLst.get(i);
                String f = s.substring(0,charMax);
                String l = s.substring(charMax,s.length());
                partLst.add(i,f);
                partLst.set(i + 1,l);
            }
        }

        // A piece joins the last line while the combined length stays below charMax; otherwise it
        // starts a new line. Example with charMax 10: "Hello" plus " " gives "Hello " (6), but
        // adding "world" would make 11, so "world" starts a new line.
        for(int i = nStart; i < partLst.size(); i++){
            if(!rLst.isEmpty() && partLst.get(i).length() + rLst.get(rLst.size()-1).length() < charMax){
                String s = rLst.get(rLst.size()-1) + partLst.get(i);
                rLst.set(rLst.size()-1,s);
                continue;
            }
            rLst.add(partLst.get(i));
        }

        return rLst.toArray(new String[rLst.size()]);
    }

    @JavascriptInterface
    public void shownMessage(int msgType, int selected, String msg) {

    }

}
