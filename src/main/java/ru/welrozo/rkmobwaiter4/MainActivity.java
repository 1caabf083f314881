/*
 * Hosts the app's full-screen WebView UI and connects it to native services. onCreate loads one of
 * four bundled HTML pages, chosen by build type and a stored design preference. It exposes a
 * JavaScriptInterface to the page, registers screen, FCM and Wi-Fi receivers, and picks at most
 * one fiscal or payment controller from the installed terminal apps. Page-driven calls reach the
 * activity through the static mainactivity field; they are either delegated to that controller or
 * posted back to the page on the UI thread. Activity results are routed by request code to this
 * activity, the controller or the QR scanner, and lifecycle callbacks are forwarded to the page,
 * the service thread and the FCM receiver.
 */
package ru.welrozo.rkmobwaiter4;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ru.welrozo.rkmobwaiter4.analytics.Analytics;
import ru.welrozo.rkmobwaiter4.analytics.AnalyticsEvent;
import ru.welrozo.rkmobwaiter4.analytics.AppOpened;
import ru.welrozo.rkmobwaiter4.analytics.ErrorShowed;
import ru.welrozo.rkmobwaiter4.analytics.FiscPrintOk;
import ru.welrozo.rkmobwaiter4.analytics.ToastShowed;
import ru.welrozo.rkmobwaiter4.interfaces.IFiscRegComproller;
import ru.welrozo.rkmobwaiter4.interfaces.IShowInformation;
import ru.welrozo.rkmobwaiter4.messaging.FCMReceiver;
import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.LocalLog;
import ru.welrozo.rkmobwaiter4.models.PayTermMessages;
import ru.welrozo.rkmobwaiter4.net.HTTPClient;
import ru.welrozo.rkmobwaiter4.net.Notificator;
import ru.welrozo.rkmobwaiter4.net.WifiStateChangedReceiver;
import ru.welrozo.rkmobwaiter4.seconddatastream.DataThread;
import ru.welrozo.rkmobwaiter4.terminals.appex.controllers.AppexController;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands.DevStateAQKCmd;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.controllers.aQsiController;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiDevState;
import ru.welrozo.rkmobwaiter4.terminals.paymob.controllers.PayMobController;
import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.CashBoxStatusPMCmd;
import ru.welrozo.rkmobwaiter4.utilities.Battery;
import ru.welrozo.rkmobwaiter4.utilities.Utilities;

public class MainActivity extends AppCompatActivity implements IShowInformation {
    /**
     * Request code this activity answers to in onActivityResult. It is checked before the
     * controller's own ID, so a controller must use a different value or its branch is never
     * reached.
     */
    public static final int MainActivityID = 101010;

    /**
     * Background worker managed through setServiceThread; null when none is set. It is paused and
     * resumed with the activity and stopped in onDestroy.
     */
    private ServiceThread serviceThread = null;
    /**
     * Second data-stream worker, managed by setSDSThread under the same start and stop rules as
     * serviceThread.
     */
    private DataThread threadSDS = null;
    private View mDecorView;
    /**
     * Operation ID of the QR scan in progress. startScanningQrCode sets it, and it is sent back to
     * the page with the scan result and then reset to an empty string.
     */
    private String scanOperationId;

    /**
     * Shows the URL in a modal dialog holding a WebView with JavaScript and DOM storage on and
     * zoom off. Links clicked inside stay in that WebView: shouldOverrideUrlLoading loads them
     * itself and returns true. onActivityResult uses it for one kind of scanned verification link.
     */
    public void showURLInDialogWEBView(final String link) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("QR check:");


        View viewInflated = LayoutInflater.from(this).inflate(R.layout.weblayout, null);

        WebView wv = viewInflated.findViewById(R.id.webview);
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportZoom(false);
        wv.loadUrl(link);
        wv.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        builder.setView(viewInflated);

        // Set up the buttons
        builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Writes a local-log entry each time the display turns off or on. onCreate registers it for
     * exactly those two actions, so no other action reaches it.
     */
    public class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals( Intent.ACTION_SCREEN_OFF)) {
                LocalLog.append(BaseLogItem.enEventType.LLOG_TERM_DISPLAYOFF);
            } else if (intent.getAction().equals( Intent.ACTION_SCREEN_ON)) {
                LocalLog.append(BaseLogItem.enEventType.LLOG_TERM_DISPLAYON);
            }
        }
    }

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper. The
     * toast methods post through it, which lets background threads show toasts.
     */
    private final Handler _Handler = new Handler();

    @Override
    public Activity getActivity(){
        return this;
    }

    @Override
    public void showInformation(final String info){
        // Null messages are dropped before logging. The analytics event is recorded on the calling
        // thread; only the toast itself is posted to the main thread.
        if (info==null) return;

        logEvent(new ToastShowed(info, Toast.LENGTH_SHORT));
        _Handler.post(() -> Toast.makeText(this, info, Toast.LENGTH_SHORT).show());
    }


    /**
     * Same as showInformation but with a long toast; onActivityResult uses it for its error
     * messages.
     */
    public void showInformationLong(final String info){
        logEvent(new ToastShowed(info, Toast.LENGTH_LONG));
        _Handler.post(() -> Toast.makeText(this, info, Toast.LENGTH_LONG).show());
    }


    @Override
    public void showActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of this activity to the front
        // instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * The one fiscal or payment controller chosen in onCreate, or null when no matching terminal
     * app is installed. It is volatile so threads other than the UI thread see the assignment made
     * in onCreate.
     */
    private volatile IFiscRegComproller _FiscRegController=null;

    /**
     * Maps the controller's concrete class to its enum value. For example, an aQsiController
     * yields AQSI, while a null field or any other class yields NONE. onCreate logs this name in
     * the AppOpened event.
     */
    public IFiscRegComproller.enControllerType getFiscRegType(){
        if (_FiscRegController!=null){
            if (_FiscRegController instanceof PayMobController)
                return IFiscRegComproller.enControllerType.PAYMOB;
            if (_FiscRegController instanceof aQsiController)
                return IFiscRegComproller.enControllerType.AQSI;
            if (_FiscRegController instanceof AppexController)
                return IFiscRegComproller.enControllerType.APPEX;
        }
        return IFiscRegComproller.enControllerType.NONE;
    }

    /**
     * This and the following delegating methods use _FiscRegController directly, so callers rely
     * on onCreate having selected a controller.
     */
    public void fiscPrintOk(final String s){
        logEvent(new FiscPrintOk(s));
        _FiscRegController.fiscPrintOk(s);
    }

    public boolean payWithCard(){
        return _FiscRegController.payWithCard();
    }

    public void callPayOrder(final String Visit, final String Order, final String waiter, int seat){
        _FiscRegController.callPayOrder(Visit, Order, waiter, seat);
    }

    public void callFFPayOrder(final String data, int checkRights){
        _FiscRegController.callFFPayOrder(data, checkRights);
    }

    /**
     * The FF callbacks reach the page through the static mainactivity field inside runOnUiThread,
     * so they can be invoked from any thread.
     */
    public void callFFNewOrder(){
        runOnUiThread(() -> mainactivity.javaScriptIntarface.newFFOrder());
    }

    public void callFFReturnToOrder(){
        runOnUiThread(() -> mainactivity.javaScriptIntarface.newFFReturnToOrder());
    }

    /**
     * The error is logged to analytics on the calling thread before the message is forwarded to
     * the page.
     */
    public void callPayOffFFError(final String sMsg){
        logEvent(new ErrorShowed("payOffError", sMsg));

        runOnUiThread(() -> mainactivity.javaScriptIntarface.payoffFFError(sMsg));
    }

    public void callDeleteCheck(){
        _FiscRegController.callDeleteCheck();
    }

    public void callRefund(final String visitID, final String orderID, final String seat){
        _FiscRegController.callRefund(visitID, orderID, seat);
    }

    public void startReconciliation(){
        _FiscRegController.startReconciliation();
    }


    /**
     * Both loading calls first ask the controller to close its activity, then toggle the page's
     * loading indicator. Unlike the FF callbacks, they call the JS interface on the current
     * thread.
     */
    public void showLoading(){
        _FiscRegController.CloseActivity();
        javaScriptIntarface.showLoading();
    }

    public void hideLoading(){
        _FiscRegController.CloseActivity();
        javaScriptIntarface.hideLoading();
    }

    public void showOFDState(final String msg){
        javaScriptIntarface.showOFDState(msg);
    }

    /**
     * Reads the first preferred locale and can only be called on API 24 and above, where
     * getLocales exists. getSystemLocaleLegacy reads the single locale field used on older
     * releases.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static java.util.Locale getSystemLocale(Configuration config){
        return config.getLocales().get(0);
    }

    public static java.util.Locale getSystemLocaleLegacy(Configuration config){
        return config.locale;
    }

    /**
     * Fills Config's device ID from the terminal. The ID is written only while Config.getDevID()
     * is empty; otherwise the existing ID is logged with the start-of-activity entry. The query
     * runs on a new thread so its wait does not block the UI thread.
     */
    private void getDevID(){
        if (Config.checkaQsiInstalled()) {
            new Thread(() -> {
                DevStateAQKCmd cmd = new DevStateAQKCmd(getActivity());
                aQsiDevState devState = new aQsiDevState();
                cmd.call(devState);
                // The command's result is checked only after Wait returns.
                cmd.Wait();
                if (cmd.OK()) {
                    // Example: with an empty stored ID and a factoryNumber of X1, the ID becomes
                    // X1 and is logged. A null or empty factoryNumber logs the missing-number
                    // error and leaves the ID empty.
                    if (Config.getDevID().length() == 0){
                        if (devState.factoryNumber != null && devState.factoryNumber.length()>0) {
                            Config.setDevID(devState.factoryNumber);
                            LocalLog.append(BaseLogItem.enEventType.LLOG_START_MAINACTIVITY, Config.getDevID());
                        } else
                            LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_NOFACTIRYNUMBERINRESPONCE);
                    } else
                    LocalLog.append(BaseLogItem.enEventType.LLOG_START_MAINACTIVITY, Config.getDevID());
                }
                else LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_DEVSTATE, cmd.getErrMessage());
            }).start();
        } else if (Config.checkSberInstalled() || Config.checkVTBInstalled() || Config.checkAppexInstalled() ) {
            // This branch uses the status command instead and reads the serial through the static
            // getSerial(), with the same empty-ID rule. onCreate calls getDevID only after
            // choosing the aQsi or Appex controller, so from there this branch is reached only for
            // Appex.
            new Thread(() -> {
                CashBoxStatusPMCmd cmd = new CashBoxStatusPMCmd();
                if (cmd.OK()) {
                    if (Config.getDevID().length() == 0){
                        if (CashBoxStatusPMCmd.getSerial() != null && CashBoxStatusPMCmd.getSerial().length()>0) {
                            Config.setDevID(CashBoxStatusPMCmd.getSerial());
                            LocalLog.append(BaseLogItem.enEventType.LLOG_START_MAINACTIVITY, Config.getDevID());
                        } else
                            LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_NOSERINALNUMBERINRESPONCE);
                    } else
                    LocalLog.append(BaseLogItem.enEventType.LLOG_START_MAINACTIVITY, Config.getDevID());
                }
                else LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_DEVSTATE, cmd.getErrMessage());
            }).start();
        }
    }

    private WebView _WebView;
    /**
     * True for three seconds after a first back press; onBackPressed uses it to require a second
     * press.
     */
    private boolean backPressed;
    /**
     * Timer whose tasks reset backPressed; created in onCreate.
     */
    private Timer timer;
    /**
     * Receiver for the token-refresh and data-received actions. It is registered in onCreate and
     * unregistered in onDestroy.
     */
    private FCMReceiver fcmReceiver;
    private WifiStateChangedReceiver wifiStateChangedReceiver;
    private Battery _Battery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screen on and off broadcasts are delivered only to receivers registered at runtime,
        // which is why they are registered here.
        IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        registerReceiver(new ScreenReceiver(), filter);

        Utilities.setAppVer(this);
        Config.setAppVersion(Utilities.getAppVer());
        // Config.checkInstalled runs before any of the Config.check*Installed queries used below
        // for controller selection.
        Config.checkInstalled(this);

        // Published before the page loads, so the FF callbacks and other static users see this
        // instance. A later instance replaces it.
        mainactivity = this;

        // An exception while inflating the layout is only printed, and start-up continues.
        try {
            setContentView(R.layout.activity_main);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // Hardware volume keys adjust the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        timer = new Timer();
        // Remote WebView debugging is enabled only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        _WebView = findViewById(R.id.mw_webview);
        javaScriptIntarface = new JavaScriptInterface(_WebView, this);
        // Created before checkLocationPermission, which may call startListen on it at once when
        // permission is already granted.
        wifiStateChangedReceiver = new WifiStateChangedReceiver(App.getAppContext(), javaScriptIntarface);
        checkLocationPermission();
        // Page scripts reach javaScriptIntarface under the name androidInterface.
        _WebView.addJavascriptInterface(javaScriptIntarface, "androidInterface");
        _WebView.setWebViewClient(new MWWebViewClient());

        _WebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        _WebView.setWebViewClient(new MWWebViewClient());

        WebSettings webSettings = _WebView.getSettings();
        webSettings.setJavaScriptEnabled(true); // включаем поддержку JavaScript
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportZoom(false); // запрещаем zoom

        // The system locale's language, not the app's, is passed to the page as the lang query
        // parameter. For example, a device set to Russian loads index.html?lang=ru.
        java.util.Locale curloc = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);

        SharedPreferences prefs = getSharedPreferences("params", MODE_PRIVATE);
        // Any stored value other than cur selects the new design. setNewDesign changes this only
        // for the next onCreate.
        String sDesign = prefs.getString("design", "cur");

        String curlang = curloc.getLanguage();
        boolean isDebug = (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Config.setDebug(isDebug);
        // Four pages in total. Debuggable builds load mw.html and release builds load index.html,
        // each from www/ for design 0 or www/new/ for design 1. Config.setDesigne records which
        // design was used.
        if (isDebug) {
            if (sDesign.equals("cur")) {
                Config.setDesigne(0);
                _WebView.loadUrl(String.format("file:///android_asset/www/mw.html?lang=%s", curlang));
            }
            else {
                Config.setDesigne(1);
                _WebView.loadUrl(String.format("file:///android_asset/www/new/mw.html?lang=%s", curlang));
            }
        } else {

            if (sDesign.equals("cur")) {
                Config.setDesigne(0);
                _WebView.loadUrl(String.format("file:///android_asset/www/index.html?lang=%s", curlang));
            }
            else {
                Config.setDesigne(1);
                _WebView.loadUrl(String.format("file:///android_asset/www/new/index.html?lang=%s", curlang));
            }
        }

        mDecorView = getWindow().getDecorView();
        hideSystemUI();

        // Whenever the status bar becomes visible (the FULLSCREEN flag is cleared), fullscreen is
        // reapplied at once.
        mDecorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                hideSystemUI();
            }
        });



        IntentFilter filterFCM = new IntentFilter();
        filterFCM.addAction("android.intent.action.ACTION_REFRESH_TOKEN");
        filterFCM.addAction("android.intent.action.ACTION_DATA_RECV");

        fcmReceiver = new FCMReceiver();
        registerReceiver(fcmReceiver, filterFCM);

        //Инициализация контроллера
        if (((Config.checkSberInstalled()&&!Config.checkaQsiInstalled()) || Config.checkVTBInstalled())
                && Config.checkPayMobInstalled()) {
            // Selection order is PayMob, then aQsi, then Appex. PayMob needs its own app plus
            // either the checkSberInstalled app without aQsi, or the checkVTBInstalled app.
            // Example: with Sber, aQsi and PayMob installed but not VTB, the first test fails and
            // aQsiController is chosen. If nothing matches, the field stays null.
            _FiscRegController = new PayMobController(this);
            _FiscRegController.init(this);
        } else if (Config.checkaQsiInstalled()){
            _FiscRegController = new aQsiController(this);
            _FiscRegController.init(this);
            getDevID();
        } else if (Config.checkAppexInstalled()) {
            // Appex uses the shared instance from getInstance instead of a new controller.
            _FiscRegController = AppexController.getInstance();
            _FiscRegController.init(this);
            getDevID();
        }



        // When both terminal apps and PayMob are all installed, PayTermMessages entry 41 is shown
        // as a toast at start.
        if (Config.checkSberInstalled() && Config.checkVTBInstalled() && Config.checkPayMobInstalled())
            showInformation (PayTermMessages.getInscance().getString(41));

        _Battery = new Battery(this);

        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // При запуске выполняем событие Старт Приложения
        logEvent(new AppOpened(getFiscRegType().name()));
    }

    /**
     * Broadcasts a key-control action with a fixed text extra and the flag, for whichever
     * component handles these actions. bEnable is forwarded unchanged as the enable_* extra, as in
     * the two methods below.
     */
    private void _disableBackButtons(boolean bEnable){
        Intent intent = new Intent();
        intent.setAction("kb.intent.action.ENABLE_BACK_KEY");
        intent.putExtra(Intent.EXTRA_TEXT, "cmd_45gf6ds4");
        intent.putExtra("enable_back", bEnable);
        sendBroadcast(intent);
    }

    private void _disableHomeButtons(boolean bEnable){
        Intent intent = new Intent();
        intent.setAction("kb.intent.action.ENABLE_HOME_KEY");
        intent.putExtra(Intent.EXTRA_TEXT, "cmd_jkjfd876");
        intent.putExtra("enable_home", bEnable);
        sendBroadcast(intent);
    }

    private void _disableMenuButtons(boolean bEnable){
        Intent intent = new Intent();
        intent.setAction("kb.intent.action.ENABLE_MENU_KEY");
        intent.putExtra(Intent.EXTRA_TEXT, "cmd_447edfa2");
        intent.putExtra("enable_menu", bEnable);
        sendBroadcast(intent);
    }

    /**
     * Sends all three key broadcasts on the UI thread, so the page can call this from the
     * JavaScript bridge thread.
     */
    public void disableBackButtons(boolean bEnable){
        runOnUiThread(() -> {
            _disableBackButtons(bEnable);
            _disableHomeButtons(bEnable);
            _disableMenuButtons(bEnable);
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Hide the status bar.
        // Remember that you should never show the action bar if the status bar is hidden, so hide that too if necessary.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // The WebView gets sticky immersive flags plus LOW_PROFILE; hideSystemUI applies a similar
        // set to the decor view.
        _WebView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
        );
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Fullscreen is reapplied on every focus gain, which restores it after dialogs or other
        // windows close.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        // Этот код обеспечивает полноэкранный режим
        // После того, как пользователь взаимодействовал с панелью навигации, временно отображает соответствующие системные элементы управления.
        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public void startScanningQrCode(String operationId) {
        // FCM handling is disabled before the scanner opens, and the operation ID is kept for the
        // result that arrives in onActivityResult.
        fcmReceiver.disable();
        scanOperationId = operationId;
        IntentIntegrator integrator = new IntentIntegrator(this);
        // The scan accepts QR formats only and runs in QRReaderActivity with orientation locked.
        // It beeps on success, gives up after 45000 ms (45 s) and asks for the barcode image.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setPrompt(getString(R.string.msg_scan_barcode));
        integrator.setCaptureActivity(QRReaderActivity.class);
        integrator.setOrientationLocked(true);
        integrator.setBeepEnabled(true);
        integrator.setTimeout(45000L);
        integrator.setCameraId(0);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
    }

    public JavaScriptInterface javaScriptIntarface;
    /**
     * Most recently created instance, assigned in onCreate and not cleared by the code shown here.
     */
    public static MainActivity mainactivity;

    @Override
    public void onBackPressed() {
        // An open page dialog is closed first.
        if (javaScriptIntarface!=null && javaScriptIntarface.isDialogShowed())
            javaScriptIntarface.hideDialog();
        else {
            // If no page dialog is open, the first press shows a toast and arms backPressed. A
            // second press within 3 * 1000 = 3000 ms moves the task to the background without
            // finishing the activity. Example: presses at 0 s and 2 s leave the app; presses at 0
            // s and 4 s only show the toast twice. When javaScriptIntarface is null, one press is
            // enough.
            if (!backPressed && javaScriptIntarface != null    ) {
                javaScriptIntarface.showToast(getResources().getString(R.string.press_for_exit));
                backPressed = true;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        backPressed = false;
                    }
                }, 3 * 1000);
            } else {
                moveTaskToBack(true);
            }
        }
    }

    @Override
    public void onPause() {
        // The page is told first, then the service thread and the FCM receiver are paused, all
        // before super.onPause.
        if (javaScriptIntarface != null)
            javaScriptIntarface.activityStopped();
        if (serviceThread!=null) {
            serviceThread.doPause();
        }
        if (fcmReceiver!=null) {
            fcmReceiver.appOnPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mirrors onPause after super.onResume, so the page is told last.
        if (serviceThread!=null) {
            serviceThread.doResume();
        }
        fcmReceiver.appOnResume();
        if (javaScriptIntarface != null)
            javaScriptIntarface.activityResumed();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The FCM receiver is unregistered and notification messages are cleared before
        // super.onDestroy; the worker threads are stopped afterwards.
        unregisterReceiver(fcmReceiver);
        Notificator.MsgNotificator.ClearMessages();
        super.onDestroy();

        if (serviceThread!=null)
            serviceThread.stopWork();

        if (threadSDS!=null)
            threadSDS.stopWork();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try
        {
            return super.dispatchTouchEvent(ev);
        }
        catch (RuntimeException ex)
        {
            // A touch that fails with exactly this RuntimeException message is swallowed and
            // reported as not handled; any other RuntimeException is rethrown.
            if (ex.getMessage()!=null && ex.getMessage().compareTo("Crosswalk's APIs are not ready yet") == 0)
                return false;
            throw ex;
        }
    }

    /**
     * Only a null argument stops the current thread. A non-null thread is stored and started
     * immediately.
     */
    public void setServiceThread(ServiceThread thread) {
        if (serviceThread!=null && thread==null)
            serviceThread.stopWork();
        serviceThread=thread;
        if (serviceThread!=null)
            serviceThread.start();
    }

    public void setServiceThreadInfo(int value) {
        // No-op while no service thread is set, as is setPingerData.
        if (serviceThread==null)
            return;
        serviceThread.setInfo(value);
    }

    public ServiceThread getServiceThread() {
        return serviceThread;
    }

    public void setPingerData(String value){
        if (serviceThread==null)
            return;
        serviceThread.setPingerData(value);
    }

    /**
     * Same rules as setServiceThread: null stops the current data thread, and a non-null one is
     * started at once.
     */
    public void setSDSThread(DataThread thread) {
        if(threadSDS != null && thread==null) {
            threadSDS.stopWork();
        }

        threadSDS = thread;

        if(threadSDS != null) {
            threadSDS.start();
        }
    }

    public DataThread getSDSThread() {
        return threadSDS;
    }

    /**
     * Forwards the notification settings to the FCM receiver unchanged.
     */
    public void activateAlarm(String host, int port, String waiterCode, String apiKey, boolean showMsgOnBckgEnter, boolean msgOnEveryRead, String cntMsgPrefix, String bkgMsg) {
        fcmReceiver.activate(host, port, waiterCode, apiKey, showMsgOnBckgEnter, msgOnEveryRead, cntMsgPrefix, bkgMsg);
    }

    public void deactivateAlarm() {
        fcmReceiver.deactivate();
    }

    public void setNewDesign(boolean isNew) {
        SharedPreferences prefs = getSharedPreferences("params", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("design", isNew ? "new" : "cur");
        // commit writes synchronously, so the value is stored before this returns; the page picks
        // it up only when onCreate runs again.
        ed.commit();
    }

    public String fcmToken() {
        return fcmReceiver.getToken();
    }

    public boolean isTokenChanged(){
        return fcmReceiver.isTokenChanged();
    }

    public WifiStateChangedReceiver getWifiStateChangedReceiver() {
        return wifiStateChangedReceiver;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String sErrMsg;

        // Dispatch by request code. This activity's own ID only reports a null result intent. The
        // controller's ID feeds Appex results, and any other code is treated as a possible QR
        // scan. Results for controllers other than Appex are ignored here.
        if (requestCode == getActivityID()) {
            if (data==null) {
                sErrMsg = "onActivityResult: Appex resultCode = " + Integer.toString(resultCode) + " intent = null";
                showInformationLong(sErrMsg);
                Log.d("UCS", sErrMsg );
            }
        }
        else if (_FiscRegController!=null && requestCode == _FiscRegController.getActivityID()) {
            // RESULT_OK goes to doIntentReturn with true. Any other code except RESULT_CANCELED
            // goes with false, and a cancel is dropped. In either case a null intent instead shows
            // a long toast and is logged under the UCS tag.
            if (resultCode == Activity.RESULT_OK) {

                if (_FiscRegController instanceof AppexController) {
                    if (data==null) {
                        sErrMsg = "onActivityResult: Appex RESULT_OK intent = null";
                        showInformationLong(sErrMsg);
                        Log.d("UCS", sErrMsg );
                        return;
                    }

                    ((AppexController)_FiscRegController).doIntentReturn(data, true);
                }
            }
            else
            {
                if (_FiscRegController instanceof AppexController) {

                    if (resultCode != Activity.RESULT_CANCELED) {

                        if (data==null) {
                            sErrMsg = "onActivityResult: Appex resultCode = " + Integer.toString(resultCode) + " intent = null";
                            showInformationLong(sErrMsg);
                            Log.d("UCS", sErrMsg );
                            return;
                        }

                        ((AppexController)_FiscRegController).doIntentReturn(data, false);
                    }
                }
            }

        }
        else {
            // parseActivityResult returns null for request codes that IntentIntegrator did not
            // issue, so unrelated results stop here.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                if (resultCode == RESULT_OK) {
                    String message = result.getContents().toString();
                    if (message.contains("https://")){
                        if (message.startsWith("https://www.gosuslugi.ru/vaccine/cert/verify/"))
                            showURLInDialogWEBView(message);
                        else
                            Utilities.showInfoDialog(this, PayTermMessages.getInscance().getString(58), PayTermMessages.getInscance().getString(80));
                    }
                    else {
                        //UTF-8 to Base64
                        String code = Base64.encodeToString(result.getContents().getBytes(), Base64.NO_WRAP);
                        // The raw contents are Base64-encoded without line breaks before going to
                        // the page; for example, AB becomes QUI=. The operation ID is then cleared
                        // so it is not reused for a later result.
                        javaScriptIntarface.scanningQRCodeResult(scanOperationId, code);
                        scanOperationId = "";
                    }
                }
            }
        }
    }

    /**
     * Runs HTTPClient.test on a new thread after a 10 s sleep; an interrupt only shortens the
     * wait.
     */
    public void test(String s){
        new Thread(() -> {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
            }
            HTTPClient.test();
        }).start();
    }


    private static final int REQUEST_PERMISSION_WRITE_STORAGE = 112;


    /**
     * Request code for the location prompt; onRequestPermissionsResult starts Wi-Fi listening when
     * it comes back granted.
     */
    private static final int REQUEST_PERMISSIONS_LOCATION = 99;

    /**
     * Starts Wi-Fi state listening at once if fine location is already granted. Otherwise it
     * requests the permission, first showing an explanatory dialog when Android says a rationale
     * is due, and listening then starts from onRequestPermissionsResult.
     */
    public void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_location_permission)
                        .setMessage(R.string.text_location_permission)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        REQUEST_PERMISSIONS_LOCATION);
                            }
                        })
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_PERMISSIONS_LOCATION);
            }
        } else {
            wifiStateChangedReceiver.startListen();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_STORAGE: {
                if (grantResults != null && grantResults.length > 0) {
                    boolean permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                }
                return;
            }
            case REQUEST_PERMISSIONS_LOCATION: {
                    // Listening starts only when the first result is granted and a fresh
                    // permission check agrees; a denied or empty result leaves it off.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED
                    ) {
                        wifiStateChangedReceiver.startListen();
                    }
            }
        }
    }

    private class MWWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    /**
     * Empty implementation of the IShowInformation callback.
     */
    @Override
    public void setSberServicesAvailable(boolean bSberServicesAvailable) {

    }

    /**
     * Builds a new Analytics instance around the Application on each call.
     */
    public void logEvent(AnalyticsEvent event){
        Analytics analytics = new Analytics(this.getApplication());
        analytics.logEvent(event);
    }

    /**
     * Returns MainActivityID (101010), the code onActivityResult checks before the controller's
     * ID.
     */
    public int getActivityID(){
        return MainActivityID;
    }

}
