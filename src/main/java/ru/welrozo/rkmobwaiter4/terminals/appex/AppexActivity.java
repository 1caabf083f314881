/*
 * Runs the payment screen for one order, either restaurant or fast-check, and closes itself once a
 * payment is started. onCreate reads employee, visit, order, seat and rights from the intent
 * extras. It then loads the order, preferring the calc order and bindings cached in
 * AppexOrderInProcessStorage and otherwise fetching fresh data and writing it back; the formatted
 * due sum then replaces the "..." placeholder. Until that happens, the cash and card buttons
 * refuse to pay. The static instance reference and the _opened flag let CloseaAppexActivity close
 * the open screen from outside.
 */
package ru.welrozo.rkmobwaiter4.terminals.appex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.welrozo.rkmobwaiter4.MainActivity;
import ru.welrozo.rkmobwaiter4.R;
import ru.welrozo.rkmobwaiter4.controllers.PaymentDataController;
import ru.welrozo.rkmobwaiter4.interfaces.IFiscRegComproller;
import ru.welrozo.rkmobwaiter4.interfaces.IPaymentActivity;
import ru.welrozo.rkmobwaiter4.interfaces.IShowInformation;
import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.FastCheckData;
import ru.welrozo.rkmobwaiter4.models.LocalLog;
import ru.welrozo.rkmobwaiter4.models.LoginInfo;
import ru.welrozo.rkmobwaiter4.models.PayTermMessages;
import ru.welrozo.rkmobwaiter4.terminals.appex.controllers.AppexController;
import ru.welrozo.rkmobwaiter4.terminals.appex.controllers.AppexDataController;
import ru.welrozo.rkmobwaiter4.terminals.appex.models.AppexOrder;
import ru.welrozo.rkmobwaiter4.terminals.appex.models.AppexOrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.appex.models.AppexOrderInProcessStorage;
import ru.welrozo.rkmobwaiter4.terminals.models.TerminalOrderInProcess;

/**
 * Appex
 */
public class AppexActivity extends AppCompatActivity implements IShowInformation,IPaymentActivity
{
    public final static int AppexActivityID          = 5555;
    /**
     * Set to the newest instance in onCreate; CloseaAppexActivity uses it to reach the open
     * screen.
     */
    static AppexActivity _AppexActivity              = null;
    /**
     * True from the end of onCreate until a leave or pay path finishes the activity; leaveForm and
     * CloseaAppexActivity do nothing while it is false.
     */
    private static boolean _opened                   = false;

    private volatile ProgressBar _loadProgressBar    = null;   //прогрессбар загрузки
    /**
     * Volatile because the loader thread in _loadRK7OrderData sets it while the UI-thread
     * animation loop in _doProgressBar reads it.
     */
    private volatile boolean _loadProgressBarStop    = false;  //остановка прогрессбар загрузки

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * and may touch views.
     */
    private Handler _hdlr                            = new Handler();

    /**
     * Compared with a strict greater-than on truncated seconds, so with 2 a repeat message needs
     * at least 3000 ms: a gap of 2999 ms gives 2 and is suppressed, while 3000 ms gives 3 and is
     * shown.
     */
    private static int _check_show_timeout = 2;  //секунды задержки таймаута блока уведомлений загрузки состояиния чека
    private long _visit=0;                       //посетитель
    private int  _order=0;                       //заказ
    private int  _seat=0;                        //гость
    private long _who=0;                         //сотрудник
    /**
     * Only bit value 1 is checked (in onCash and onCard); when it is set, both payment buttons
     * show message 63 and do nothing else.
     */
    private int  _checkRights=0;                 //права на отмену и возврат

    private String _phoneemail = ""; //терминал требет ввода номера телефона или почты. если не ввели, то -   _Phoneemailid=-1;
    /**
     * Holds the index of the checked radio button in the email_phone group, so the meaning depends
     * on child order; -1 means nothing is chosen and the contact field then accepts any text.
     */
    private int _phoneemailid   = -1;  //0 телефон 1 почта
    /**
     * One-shot guard so a second tap cannot start a second payment before the activity finishes.
     */
    private boolean _paymentstarted = false;

    /**
     * Time of the last shown "order not loaded" message; it starts at creation time, so a press
     * within the first few seconds shows no message.
     */
    private long _PressTime = (new Date()).getTime();

    @Override
    public void showActivity()
    {
        Intent intent = new Intent(this,AppexActivity.class);
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

    }

    @Override
    public Activity self()
    {
        return this;
    }

    private void stopProgressBar(){
        _loadProgressBarStop = true;
    }

    /**
     * Self-rescheduling animation: each step sets the progress, sleeps 10 ms on a fresh thread,
     * then posts the next step to the UI thread, advancing by 2 and wrapping to 0 after the
     * maximum. With a maximum of 100 that is 51 steps (0, 2, … 100) per sweep. The loop ends only
     * when the stop flag is seen, and that step hides the bar.
     */
    private void _doProgressBar(final int progress ){

        if (_loadProgressBarStop){
            _loadProgressBar.setVisibility(View.INVISIBLE);
            return;
        }
        _loadProgressBar.setProgress(progress);

        Thread t = new Thread(()-> {
            IPaymentActivity.sleep(10);
            _hdlr.post(()->{
                if (progress>=_loadProgressBar.getMax()) _doProgressBar(0);
                else _doProgressBar(progress+2);
            });
        });
        t.start();
    }

    /**
     * The stop flag must be cleared before the first step, or _doProgressBar would hide the bar at
     * once; it touches views, so it must be called on the UI thread.
     */
    private void _startProgressBar(){
        _loadProgressBarStop = false;
        _loadProgressBar.setMax(100);
        _loadProgressBar.setProgress(0);
        _loadProgressBar.setVisibility(View.VISIBLE);
        _doProgressBar(0);
    }
    public static boolean getOpend(){ return _opened;}

    @Override
    public void setSberServicesAvailable(boolean bAvailable) {

    }

    /**
     * matches() requires the whole string to fit the email pattern, not just a part of it.
     */
    private boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isPhoneValid(CharSequence phone)
    {
        return Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * Swallows the back key so the screen can only be left through its own buttons; onBackPressed
     * is empty for the same effect.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // stop back
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private View mDecorView;
    /**
     * Sticky immersive mode; the visibility listener set in onCreate reapplies it whenever the
     * bars reappear.
     */
    private void hideSystemUI()
    {
        // Set the IMMERSIVE flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.

        mDecorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_appex);


        // If this call succeeds, its layout replaces activity_appex and every later findViewById
        // resolves against it; if it throws, the first layout stays.
        try {setContentView(R.layout.activity_a_qsi);}catch (Exception e){Log.d(e.toString(),"AppexActivity");}



        _AppexActivity = this;
        // Registers this screen with the controller so it can call back into it.
        AppexController.getInstance().setPaymentActivity(this);


        Bundle extras = getIntent().getExtras();
        // If there are no extras, the first getLong throws a NullPointerException, which is
        // caught, and every id stays 0.
        try {
            _who       = extras.getLong("who");
            _visit     = extras.getLong("visit");
            _order     = extras.getInt("order");
            _seat      = extras.getInt("seat");
            _checkRights = extras.getInt("checkRights");
        }catch (NullPointerException e){
            Log.d(e.toString(),"AppexActivity");
        }



        _loadProgressBar  = findViewById(R.id.loadDataProgressBar);
        _loadProgressBar.setVisibility(View.INVISIBLE);

        // editSum is the cash-received input and sumEdit shows the amount due; the "..." text is
        // what checkCanBePayed tests to know the order is not loaded yet.
        TextView sumEdit    = findViewById(R.id.editSum);
        TextView sumDue     = findViewById(R.id.sumEdit);
        sumDue.setText("...");


        // Restaurant mode loads on a background thread and hides the return button; FastCheck mode
        // loads synchronously here and relabels the exit button; any other mode leaves "..." and
        // so blocks payment.
        if(AppexDataController.getInstance().getMode() == PaymentDataController.enWorkMode.Restaurant) {
            _loadRK7OrderData();
            findViewById(R.id.returnbutton).setVisibility(View.GONE);
        }
        else
        if (AppexDataController.getInstance().getMode() == PaymentDataController.enWorkMode.FastCheck) {
            _setRK7OrderData();
            ((Button) findViewById(R.id.exitbutton)).setText(R.string.pma_button_new);
        }



        mDecorView = getWindow().getDecorView();
        // Hide the nav bar and status bar
        hideSystemUI();
        // hide the bars again as soon as the status bar is shown
        mDecorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Reapplies immersive mode only when the fullscreen flag has been cleared, i.e.
                // the status bar came back.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    hideSystemUI();
                }
            }
        });

        // With cash disabled, the cash controls are hidden and the Enter listener on the
        // received-sum field is never attached.
        if(AppexController.getInstance().getSettings().usecash == false) {
            findViewById(R.id.cashbutton).setVisibility(View.GONE);
            findViewById(R.id.editSum).setVisibility(View.GONE);
            findViewById(R.id.sumLabelRecv).setVisibility(View.GONE);
            findViewById(R.id.sumLabelChange).setVisibility(View.GONE);

            findViewById(R.id.changeEdit).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.changeEdit)).setText("");
        }
        else
        {
            findViewById(R.id.cashbutton).setVisibility(View.VISIBLE);
            findViewById(R.id.editSum).setVisibility(View.VISIBLE);
            findViewById(R.id.sumLabelRecv).setVisibility(View.VISIBLE);
            findViewById(R.id.sumLabelChange).setVisibility(View.VISIBLE);

            findViewById(R.id.changeEdit).setVisibility(View.VISIBLE);

            sumEdit.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // On Enter, converts the typed amount to hundredths and compares it with the
                    // order amount. For example, "12.5" against a due of 1000 gives 1250,
                    // accepted, and a change of 2.50.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {

                        InputMethodManager inputManager = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        String s = sumEdit.getText().toString().trim();
                        TextView changeEdit = findViewById(R.id.changeEdit);
                        // An empty entry shows message 14 and shows zero change; the stored cash
                        // sum is left untouched.
                        if (s.length() == 0) {
                            showInformation(14);
                            sumEdit.clearFocus();
                            changeEdit.setText("0.00");
                            return true;
                        }

                        double nsum = 0;
                        try {
                            nsum = Double.parseDouble(s);
                        } catch (Exception e) {
                            // A parse failure returns before the reset below, so any previously
                            // accepted cash sum stays on the order.
                            showInformation(15);

                            return true;
                        }
                        // Rounding avoids float truncation: 0.29 * 100 is 28.999…, which rounds to
                        // 29 instead of truncating to 28.
                        long nnsum = Math.round(nsum * 100);
                        AppexOrder _order = AppexDataController.getInstance().getAppexOrder();
                        // Reset before the comparison so an underpaid entry leaves no stale cash
                        // sum on the order.
                        _order.setPayCashSum(0);

                        long dueSum = _order.getAmount();

                        if (nnsum < dueSum) {
                            showInformation(16);
                            sumEdit.setText("");
                            changeEdit.setText("");
                            sumEdit.clearFocus();

                            return true;
                        }
                        // The cast to int keeps the value exact only up to Integer.MAX_VALUE
                        // hundredths.
                        _order.setPayCashSum(((int) nnsum));

                        double change = (nnsum - dueSum) / 100.0;
                        changeEdit.setText(String.format("%.2f", change));


                        sumEdit.clearFocus();
                        return true;
                    }
                    return false;
                }
            });

        }





        if(AppexController.getInstance().getSettings().usecard == false) {
            findViewById(R.id.cardbutton).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.cardbutton).setVisibility(View.VISIBLE);
        }

        final EditText editMail      = findViewById(R.id.editEmail);
        editMail.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On Enter, validates the text against the chosen type; on failure it returns
                // false so the key event is not consumed. With no type chosen (-1), neither check
                // runs and the text is stored as is.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    String s = editMail.getText().toString();
                    if (_phoneemailid==0 && !isPhoneValid(s)) {
                     showInformation(18);
                     return false;
                    }

                 if (_phoneemailid==1 && !isEmailValid(s)) {
                     showInformation(19);
                     return false;
                 }

                    _phoneemail = s;
                    AppexDataController.getInstance().getAppexOrder().setPhoneEmail(_phoneemail);

                    return true;
                }
                return false;
            }
        });


        final RadioGroup radioGroup = findViewById(R.id.email_phone);
        RadioGroup.OnCheckedChangeListener handler = new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Enables the field once any type is picked.
                editMail.setEnabled(true);
                RadioButton rb = findViewById(checkedId);
                _phoneemailid    =  radioGroup.indexOfChild(rb);



            }
        };

        radioGroup.setOnCheckedChangeListener(handler);

        _opened = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
    }

    /**
     * In FastCheck mode, voids the order on a worker thread. If that succeeds, it asks the main
     * activity for a new order (bNewOrder) or a return to the order, then finishes; if it fails,
     * it shows the error and the screen stays open. Other modes just finish. The _opened check
     * makes a repeated leave a no-op once closed.
     */
    private void leaveForm(boolean bNewOrder){
        if (!_opened) return;
        AppexDataController dc = AppexDataController.getInstance();
        if(dc.getMode() == PaymentDataController.enWorkMode.FastCheck){
            Thread tread = new Thread(() -> {
                if(dc.voidOrder(false,false)){
                    if(bNewOrder) MainActivity.mainactivity.callFFNewOrder();
                    else          MainActivity.mainactivity.callFFReturnToOrder();
                    setResult(RESULT_OK);
                    finish();
                    _opened = false;
                    return;
                }
                showInformation(dc.getErrorMsg());
            });
            tread.start();
            return;
        }
        setResult(RESULT_OK);
        finish();
        _opened = false;
    }

    /**
     * Logs the navigation event only when the settings, their LOG section and its navigation flag
     * are all present and set, then leaves to a new order.
     */
    public void onExit(View view){
        if (LoginInfo.getInstance().settings!=null){
            if (LoginInfo.getInstance().settings.LOG!=null){
                if (LoginInfo.getInstance().settings.LOG.navigation){
                    LocalLog.append(BaseLogItem.enEventType.LLOG_NAV_BACKTONEWORDER);
                }
            }
        }
        leaveForm(true);
    }

    public void onReturn(View view){
        if (LoginInfo.getInstance().settings!=null){
            if (LoginInfo.getInstance().settings.LOG!=null){
                if (LoginInfo.getInstance().settings.LOG.navigation){
                    LocalLog.append(BaseLogItem.enEventType.LLOG_NAV_BACKTOORDER);
                }
            }
        }
        leaveForm(false);
    }

    /**
     * Finishes without voiding anything; CloseaAppexActivity uses it in FastCheck mode.
     */
    public void onPayExit(){

        setResult(RESULT_OK);
        finish();
        _opened = false;
    }

    private boolean checkCanBePayed(){
        TextView sumEdit = findViewById(R.id.sumEdit);
        // The placeholder text means the order data has not arrived yet; message 17 is throttled
        // through _PressTime so repeated taps do not stack messages.
        if (sumEdit.getText().toString().equals("...")) {
            boolean showmessage = true;
                long tnew = (new Date()).getTime();
                if(TimeUnit.MILLISECONDS.toSeconds(tnew-_PressTime)>_check_show_timeout)
                    _PressTime = tnew;
                else showmessage = false;

            if (showmessage) showInformation(17);
            return false;
        }
        return true;
    }

    /**
     * Clears only the received and change fields on screen; the cash sum already stored on the
     * order is kept.
     */
    private void clearPaySum()
    {
        TextView sumEdit = findViewById(R.id.editSum);
        String s = sumEdit.getText().toString().trim();
        if (s.length() > 0)
        {
            sumEdit.setText("");
            ((TextView) findViewById(R.id.changeEdit)).setText("");
        }
    }

    public void onCash(View view){
        if ((_checkRights&1)>0){
            IFiscRegComproller.showErrorMessageDialog(PayTermMessages.getInscance().getString(63),this,null);
            return;
        }
        if (LoginInfo.getInstance().settings!=null){
            if (LoginInfo.getInstance().settings.LOG!=null){
                if (LoginInfo.getInstance().settings.LOG.navigation){
                    LocalLog.append(BaseLogItem.enEventType.LLOG_NAV_PAYWITHCASH);
                }
            }
        }
        _pay_Cash_Card(true);
    }

    public void onCard(View view){
        if ((_checkRights&1)>0){
            IFiscRegComproller.showErrorMessageDialog(PayTermMessages.getInscance().getString(63),this,null);
            return;
        }
        if (LoginInfo.getInstance().settings!=null){
            if (LoginInfo.getInstance().settings.LOG!=null){
                if (LoginInfo.getInstance().settings.LOG.navigation){
                    LocalLog.append(BaseLogItem.enEventType.LLOG_NAV_PAYWITHCARD);
                }
            }
        }
        _pay_Cash_Card(false);
    }

    /**
     * Closes the open instance from outside: FastCheck mode finishes without voiding, while
     * Restaurant mode goes through onExit with a null view. It does nothing if there is no
     * instance or it is not open.
     */
    public static void CloseaAppexActivity() {

        if (AppexDataController.getInstance().getMode() == PaymentDataController.enWorkMode.FastCheck) {
            if (_AppexActivity != null && getOpend()) _AppexActivity.onPayExit();
        }
        else   if (AppexDataController.getInstance().getMode() == PaymentDataController.enWorkMode.Restaurant)   {
            if (_AppexActivity!=null && getOpend()) _AppexActivity.onExit(null);
        }
    }

    /**
     * Order of steps: check the order is loaded, take the one-shot guard, re-register this
     * activity with the controller, clear the input fields, start the cash or card payment, then
     * finish with RESULT_CANCELED and bring the main activity forward.
     */
    private void _pay_Cash_Card(boolean bCash){

        if (!checkCanBePayed()) return;

        if (_paymentstarted) return;
        _paymentstarted = true;
        AppexController dc = AppexController.getInstance();
        dc.setPaymentActivity(this);

        clearPaySum();



        if(bCash) dc.payWithCash();
        else      dc.payWithCard();

        setResult(RESULT_CANCELED);
        finish();
        _opened = false;

        MainActivity.mainactivity.showActivity();


    }

    /**
     * Runs on the UI thread from onCreate. Cached data is used only when its state is not NONE and
     * both the calc order and bindings are present; otherwise the data is built from the
     * fast-check data and written back to storage.
     */
    private void _setRK7OrderData(){
        AppexController dc = AppexController.getInstance();
        AppexOrderInProcessStorage dcStorage = AppexOrderInProcessStorage.getInstance();
        AppexOrderInProcess orderInProcess = dcStorage.getInfo(_visit, _seat);
        if ((orderInProcess != null) && (orderInProcess.state != TerminalOrderInProcess.enOrderState.NONE) &&
                (orderInProcess.Bindings != null) && (orderInProcess.CalcOrder2 != null)) {
            AppexDataController appexDataController = AppexDataController.getInstance();
            appexDataController.setCalcOrder2AndBindings(_seat,orderInProcess.CalcOrder2,orderInProcess.Bindings);
            AppexOrder _order = appexDataController.getAppexOrder();
            // The cached calc order is copied into the order only when it has no items, so items
            // already present are not overwritten.
            if ((_order != null) && (_order.itemsCount() == 0)){
                _order.useCalcOrder2AndBindings(orderInProcess.seat,orderInProcess.CalcOrder2,orderInProcess.Bindings);
            }

            // Already on the UI thread here, so runOnUiThread runs this immediately.
            runOnUiThread(() -> {
                AppexOrder _order1 = AppexDataController.getInstance().getAppexOrder();

                TextView sumDue = findViewById(R.id.sumEdit);
                sumDue.setText(String.format("%.2f",_order1.getOrderSum()/100.0));
            });

        }else {
            FastCheckData.CMDData fcData = dc.getRK7OrderInfo_FastCheckData();


            if (AppexDataController.getInstance().setRK7OrderInfoFromFastCheckData(fcData)) {
                orderInProcess = dcStorage.getInfo(_visit, _seat);
                if (orderInProcess!=null) {
                    orderInProcess.CalcOrder2 = AppexDataController.getInstance().getCalcOrder2();
                    // Stamps the current seat on the stored calc order before saving.
                    orderInProcess.CalcOrder2.seat = _seat;
                    orderInProcess.Bindings = AppexDataController.getInstance().getBindings();
                    dcStorage.update();
                }
                runOnUiThread(() -> {
                    AppexOrder _order = AppexDataController.getInstance().getAppexOrder();

                    TextView sumDue = findViewById(R.id.sumEdit);
                    sumDue.setText(String.format("%.2f", _order.getOrderSum() / 100.0));
                });

            } else {
                showInformation(AppexDataController.getInstance().getErrorMsg());
            }
        }
    }

    /**
     * The worker thread waits 1 s, then uses the cache or calls loadRK7OrderInfo with the
     * employee, visit, order and seat ids, and stores the result for reuse. The bar is stopped
     * after a 200 ms pause whether the load succeeded or not.
     */
    private void _loadRK7OrderData(){
        _startProgressBar();
        Thread t = new Thread(()->{
            IPaymentActivity.sleep(1000);
            AppexOrderInProcessStorage dcStorage = AppexOrderInProcessStorage.getInstance();
            AppexOrderInProcess orderInProcess = dcStorage.getInfo(_visit, _seat);
            if ((orderInProcess != null) && (orderInProcess.state != TerminalOrderInProcess.enOrderState.NONE) &&
                (orderInProcess.Bindings != null) && (orderInProcess.CalcOrder2 != null)) {
                AppexDataController appexDataController = AppexDataController.getInstance();
                appexDataController.setCalcOrder2AndBindings(_seat, orderInProcess.CalcOrder2, orderInProcess.Bindings);
                AppexOrder _order = appexDataController.getAppexOrder();
                if (_order.itemsCount() == 0) {
                    _order.useCalcOrder2AndBindings(orderInProcess.seat, orderInProcess.CalcOrder2, orderInProcess.Bindings);
                }
                runOnUiThread(() -> {
                    AppexOrder __order = AppexDataController.getInstance().getAppexOrder();
                    TextView sumDue = findViewById(R.id.sumEdit);
                    sumDue.setText(String.format("%.2f", __order.getOrderSum() / 100.0));


                    stopProgressBar();
                });
            } else
            {

                if (AppexDataController.getInstance().loadRK7OrderInfo(_who, _visit, _order, _seat))
                {
                    orderInProcess = dcStorage.getInfo(_visit, _seat);
                    if (orderInProcess!=null) {
                        orderInProcess.CalcOrder2 = AppexDataController.getInstance().getCalcOrder2();
                        orderInProcess.CalcOrder2.seat = _seat;

                        orderInProcess.Bindings = AppexDataController.getInstance().getBindings();
                        dcStorage.update();
                    }


                    runOnUiThread(() -> {
                        AppexOrder _order = AppexDataController.getInstance().getAppexOrder();

                        TextView sumDue     = findViewById(R.id.sumEdit);
                        sumDue.setText(String.format("%.2f",_order.getOrderSum()/100.0));
                    });

                } else
                {
                    // Shown from the worker thread; the due sum stays "...", so payment remains
                    // blocked.
                    showInformation(AppexDataController.getInstance().getErrorMsg());
                }
            }
            IPaymentActivity.sleep(200);
            // The UI animation loop sees the flag on its next tick and hides the bar.
            stopProgressBar();
        });
        t.start();

    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
