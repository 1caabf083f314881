/*
 * Keeps a cached picture of the device battery: constructing the object registers a broadcast
 * receiver on the activity, and updateBatteryData parses each battery-changed intent into fields
 * for presence, health, adapter, status, percentage, voltage and capacity. Each cached value
 * starts undefined and is written to LocalLog only when it changes, so repeated broadcasts with
 * the same data add no entries. The percentage is also published to DevState and can raise a
 * low-charge toast. Voltage and capacity are stored once, from the first positive reading.
 */
package ru.welrozo.rkmobwaiter4.utilities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import ru.welrozo.rkmobwaiter4.MainActivity;
import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.DevState;
import ru.welrozo.rkmobwaiter4.models.LocalLog;

public class Battery
{
    /**
     * Starts as UNDEF, so the first broadcast sets PLUGGED or UNPLUGGED without logging; only a
     * later switch between those two writes a log event.
     */
    private enum enBatteryExists // наличие батареи
    {
        BATTERY_STATE_UNDEF,     // не определено
        BATTERY_STATE_PLUGGED,   // подключена
        BATTERY_STATE_UNPLUGGED  // отключена
    }
    /**
     * Each value except UNDEF is chosen by one branch of the health switch in updateBatteryData.
     */
    private enum enBatteryHealth // состояние "здоровья" батареи
    {
        BATTERY_HEALTH_UNDEF,
        BATTERY_HEALTH_COLD,             // Battery is cold or removed
        BATTERY_HEALTH_DEAD,             // Battery is dead
        BATTERY_HEALTH_GOOD,             // Battery is good
        BATTERY_HEALTH_OVER_VOLTAGE,     // Battery voltage exceeds spec
        BATTERY_HEALTH_OVERHEAT,         // Battery is overheated
        BATTERY_HEALTH_UNSPECIFIED_FAILURE, // Battery failure other than
                                            // voltage, heat, etc.
        BATTERY_HEALTH_UNKNOWN
    }
    /**
     * Has no value for running on battery: a plug code of 0 matches no case in updateBatteryData,
     * so the last adapter type stays cached.
     */
    private enum enBatteryPlugged // состояние полключённости адаптера питания
    {
        BATTERY_PLUGGED_UNDEF,
        BATTERY_PLUGGED_WIRELESS,
        BATTERY_PLUGGED_USB,
        BATTERY_PLUGGED_AC
    }
    /**
     * Matched against EXTRA_STATUS; an unlisted code leaves the cached status unchanged.
     */
    private enum enBatteryStatus // текущий статус батареи
    {
        BATTERY_STATUS_UNDEF,
        BATTERY_STATUS_CHARGING,// идёт процесс заряда
        BATTERY_STATUS_DISCHARGING,// обратный процесс заряда
        BATTERY_STATUS_FULL,// полный заряд
        BATTERY_STATUS_UNKNOWN,// непонятный статус
        BATTERY_STATUS_NOT_CHARGING };// проц. заряд не происходит

    private enBatteryExists _state = enBatteryExists.BATTERY_STATE_UNDEF;
    private enBatteryHealth _health = enBatteryHealth.BATTERY_HEALTH_UNDEF;
    private enBatteryPlugged _plugged = enBatteryPlugged.BATTERY_PLUGGED_UNDEF;
    private enBatteryStatus _status = enBatteryStatus.BATTERY_STATUS_UNDEF;
    /**
     * Stays -1 until the first broadcast that carries both level and scale; any later different
     * value replaces it.
     */
    private int _poursentage = -1;// текущий процент заряда
    /**
     * Set from the first positive EXTRA_VOLTAGE and not refreshed after that.
     */
    private int _voltage = -1;// вольтаж
    /**
     * Stays -1 while getBatteryCapacity returns 0 or less, so each broadcast retries until a
     * positive value arrives.
     */
    private long _capacity = -1;// ёмкость

    private Activity _activity; // родительское окно

    /**
     * Registers the receiver first and stores the activity afterwards; updateBatteryData passes
     * the stored activity to getBatteryCapacity as its Context.
     */
    public Battery(final Activity activity)
    {
        loadBatterySection(activity);
        _activity = activity;
    }

    // ёмкость батареи: счётчик заряда, делённый на текущий процент заряда
    public long getBatteryCapacity(Context ctx)
    {
        // Scales the charge counter (microampere-hours) by the remaining percentage up to a full
        // charge, e.g. counter 1,500,000 at 50 percent gives 1,500,000 / 50 * 100 = 3,000,000;
        // below API 21 the method returns 0, which the caller treats as no value.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            BatteryManager mBatteryManager =
                    (BatteryManager)ctx.getSystemService(Context.BATTERY_SERVICE);
            Long chargeCounter =
                    mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            Long capacity =
                    mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            if(chargeCounter != null && capacity != null)
                return (long)(((float)chargeCounter/(float)capacity.longValue())*100);
            return 0;
        }else
            return 0;
    }

    private BroadcastReceiver _batteryInfoReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The filter also admits power connect and disconnect intents; they are ignored here,
            // and only battery-changed intents are parsed.
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
                updateBatteryData(intent);
        }
    };

    private void updateBatteryData(final Intent intent) // разбор параметров батареи из интента
    {
        // A missing EXTRA_PRESENT counts as no battery and takes the else branch, which only
        // updates the presence state.
        if (intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false))
        {
            // Logs reattachment only when coming from UNPLUGGED, not from UNDEF, so startup writes
            // no presence event.
            if (_state == enBatteryExists.BATTERY_STATE_UNPLUGGED) {
                LocalLog.append(BaseLogItem.enEventType.BATTERY_STATE_PLUGGED);
            }
            _state = enBatteryExists.BATTERY_STATE_PLUGGED;
            // Each case logs only on a change from the cached value; since _health starts as
            // UNDEF, the first broadcast always logs one health event.
            switch (intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0))
            {
                case BatteryManager.BATTERY_HEALTH_COLD:
                    if (_health != enBatteryHealth.BATTERY_HEALTH_COLD) {
                        LocalLog.append(BaseLogItem.enEventType.BATTERY_HEALTH_COLD);
                    }
                    _health = enBatteryHealth.BATTERY_HEALTH_COLD;
                    break;
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    if (_health != enBatteryHealth.BATTERY_HEALTH_DEAD) {
                        LocalLog.append(BaseLogItem.enEventType.BATTERY_HEALTH_DEAD);
                    }
                    _health = enBatteryHealth.BATTERY_HEALTH_DEAD;
                    break;
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    if (_health != enBatteryHealth.BATTERY_HEALTH_GOOD) {
                        LocalLog.append(BaseLogItem.enEventType.BATTERY_HEALTH_GOOD);
                    }
                    _health = enBatteryHealth.BATTERY_HEALTH_GOOD;
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    if (_health != enBatteryHealth.BATTERY_HEALTH_OVERHEAT) {
                        LocalLog.append(BaseLogItem.enEventType.BATTERY_HEALTH_OVERHEAT);
                    }
                    _health = enBatteryHealth.BATTERY_HEALTH_OVERHEAT;
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    if (_health != enBatteryHealth.BATTERY_HEALTH_OVER_VOLTAGE) {
                        LocalLog.append(BaseLogItem.enEventType.BATTERY_HEALTH_OVER_VOLTAGE);
                    }
                    _health = enBatteryHealth.BATTERY_HEALTH_OVER_VOLTAGE;
                    break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    if (_health != enBatteryHealth.BATTERY_HEALTH_UNSPECIFIED_FAILURE) {
                        LocalLog.append(BaseLogItem.enEventType.BATTERY_HEALTH_UNSPECIFIED_FAILURE);
                    }
                    _health = enBatteryHealth.BATTERY_HEALTH_UNSPECIFIED_FAILURE;
                    break;
                // Catches the default 0 for a missing extra, BatteryManager's own UNKNOWN code and
                // any code not listed above.
                default:
                    if (_health != enBatteryHealth.BATTERY_HEALTH_UNKNOWN) {
                        LocalLog.append(BaseLogItem.enEventType.BATTERY_HEALTH_UNKNOWN);
                    }
                    _health = enBatteryHealth.BATTERY_HEALTH_UNKNOWN;
                    break;
            }
            // A plug code of 0 (on battery) hits no case, so pulling the charger logs nothing here
            // and _plugged keeps the old adapter type.
            switch(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0))
            {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    if (_plugged != enBatteryPlugged.BATTERY_PLUGGED_AC) {
                        LocalLog.append(BaseLogItem.enEventType.BATTERY_PLUGGED_AC);
                    }
                    _plugged = enBatteryPlugged.BATTERY_PLUGGED_AC;
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    if (_plugged != enBatteryPlugged.BATTERY_PLUGGED_USB) {
                        LocalLog.append(BaseLogItem.enEventType.BATTERY_PLUGGED_USB);
                    }
                    _plugged = enBatteryPlugged.BATTERY_PLUGGED_USB;
                    break;
                case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                    if (_plugged != enBatteryPlugged.BATTERY_PLUGGED_WIRELESS) {
                        LocalLog.append(BaseLogItem.enEventType.BATTERY_PLUGGED_WIRELESS);
                    }
                    _plugged = enBatteryPlugged.BATTERY_PLUGGED_WIRELESS;
                    break;
            }
            // -1, the default for a missing extra, matches no case and leaves _status as it was.
            switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1))
            {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    if (_status != enBatteryStatus.BATTERY_STATUS_CHARGING) {
                        LocalLog.append(BaseLogItem.enEventType.BATTERY_STATUS_CHARGING);
                    }
                    _status = enBatteryStatus.BATTERY_STATUS_CHARGING;
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    if (_status != enBatteryStatus.BATTERY_STATUS_DISCHARGING) {
                        LocalLog.append(BaseLogItem.enEventType.BATTERY_STATUS_DISCHARGING);
                    }
                    _status = enBatteryStatus.BATTERY_STATUS_DISCHARGING;
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    if (_status != enBatteryStatus.BATTERY_STATUS_FULL) {
                        LocalLog.append(BaseLogItem.enEventType.BATTERY_STATUS_FULL);
                    }
                    _status = enBatteryStatus.BATTERY_STATUS_FULL;
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    if (_status != enBatteryStatus.BATTERY_STATUS_NOT_CHARGING) {
                        LocalLog.append(BaseLogItem.enEventType.BATTERY_STATUS_NOT_CHARGING);
                    }
                    _status = enBatteryStatus.BATTERY_STATUS_NOT_CHARGING;
                    break;
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    if (_status != enBatteryStatus.BATTERY_STATUS_UNKNOWN) {
                        LocalLog.append(BaseLogItem.enEventType.BATTERY_STATUS_UNKNOWN);
                    }
                    _status = enBatteryStatus.BATTERY_STATUS_UNKNOWN;
                    break;
            }
            int currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int total = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Both extras must be present; a missing one reads as -1 and skips the percentage
            // update.
            if (currentLevel != -1 && total != -1)
            {
                // Truncates toward zero: level 37 of 100 gives 37, level 151 of 200 gives 0.755 *
                // 100 = 75.
                int p = (int) (((float) currentLevel / (float) total) * 100);
                // DevState, the log and the toast check run only when the truncated percentage
                // differs from the last one.
                if (_poursentage != p)
                {
                    DevState.setParam(DevState.enParamType.BATTERYPOURSENTAGE, Integer.toString(p));
                    LocalLog.append(BaseLogItem.enEventType.BATTERY_POURCENTAGE, Integer.toString(p));
                    _poursentage = p;
                    // The toast needs a main activity instance; without one the percentage is
                    // still stored and logged.
                    if (MainActivity.mainactivity != null)
                    {
                        // Fires on even values under 25, so a drain from 24 to 21 toasts at 24 and
                        // 22 only; a rising charge also toasts at even values, with the charging
                        // note added.
                        if(_poursentage < 25 && _poursentage % 2 == 0)
                        {
                            String sMsg = String.format("Низкий заряд батареи: %d", _poursentage)+"%";
                            if(_status == enBatteryStatus.BATTERY_STATUS_CHARGING)
                                sMsg += " (идёт процесс зарядки)";
                            Utilities.ShowToast(sMsg);
                        }
                    }
                }
            }
            // After the first positive reading _voltage is no longer negative, so later broadcasts
            // skip this block.
            if (_voltage < 0)
            {
                // 0, the default for a missing extra, is rejected by the positivity check below.
                int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                if (voltage > 0)
                {
                    LocalLog.append(BaseLogItem.enEventType.BATTERY_VOLTAGE, Integer.toString(voltage));
                    _voltage = voltage;
                }
            }
            // Retried on every broadcast until getBatteryCapacity returns a positive value, which
            // can happen only on API 21 and above.
            if(_capacity < 0)
            {
                long capacity = getBatteryCapacity(_activity);
                if(capacity > 0)
                {
                    LocalLog.append(BaseLogItem.enEventType.BATTERY_CAPACITY, Long.toString(capacity));
                    _capacity = capacity;
                }
            }
        } else
        {
            // Logs removal only when the previous state was PLUGGED; starting without a battery
            // leaves the log untouched.
            if (_state == enBatteryExists.BATTERY_STATE_PLUGGED) {
                LocalLog.append(BaseLogItem.enEventType.BATTERY_STATE_UNPLUGGED);
            }
            _state = enBatteryExists.BATTERY_STATE_UNPLUGGED;
        }
    }

    /**
     * Battery-changed is a sticky broadcast, so once registered the receiver is handed the current
     * battery state without waiting for a change.
     */
    private void loadBatterySection(final Activity activity) // создание ресивера уведомлений о состоянии батареи
    {
        // Battery receiver
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        iFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        activity.registerReceiver(_batteryInfoReceiver, iFilter);
    }
}
