/*
 * Holds process-wide settings as static fields shared by every caller, with plain getters and
 * setters. Installed-app checks come in pairs: the Context overload asks Utilities.isAppExist
 * about one package and caches the answer, and the no-argument overload returns that cache, which
 * stays false until the Context form or checkInstalled has run. setDevID also publishes the id to
 * DevState.
 */
package ru.welrozo.rkmobwaiter4;

import android.content.Context;

import ru.welrozo.rkmobwaiter4.models.DevState;
import ru.welrozo.rkmobwaiter4.utilities.Utilities;

/**
 *	Конфигурация версии
 */
public class Config {

	private static boolean _Debug = false;
	private static int _Designe = 0;
	/**
	 * No setter exists, so this stays true for the whole process.
	 */
	private static boolean _UseQueueForReturn = true;
	private static String _DevID = "";
	private static boolean _PayMob = false;
	private static boolean _Sber = false;
	private static boolean _VTB = false;
	private static boolean _aQsi = false;
    private static boolean _Appex = false;
	private static int _Shift = 0;
	private static boolean _ExtLicence = false;
	private static String _AppVersion = "";

	public static void setDebug(boolean debug) { _Debug = debug; }
	public static boolean getDebug() { return _Debug; }

	public static void setDesigne(int des) { _Designe = des; }
	public static int getDesigne() { return _Designe; }
	public static boolean getUseQueueForReturn() { return _UseQueueForReturn; }

	public static String getDevID() { return _DevID; };
	/**
	 * Stores the id and mirrors it into DevState in the same call, so the two values do not
	 * diverge when set through this method.
	 */
	public static void setDevID(String DevID) {
	    _DevID = DevID;
	    DevState.setParam(DevState.enParamType.DEVID, _DevID);
	}

	public static boolean checkPayMobInstalled(Context context) {
		_PayMob = Utilities.isAppExist(context, "ru.armax.cachboxtoucha90paymob");
		return _PayMob;
	}
	public static boolean checkPayMobInstalled() { return _PayMob; }

	public static boolean checkSberInstalled(Context context) {
		_Sber = Utilities.isAppExist(context, "ru.sberbank.uposdroidclient"); return _Sber;
	}
	public static boolean checkSberInstalled() { return _Sber; }

	public static boolean checkVTBInstalled(Context context) {
		_VTB = Utilities.isAppExist(context, "org.lanter.hits"); return _VTB;
	}
	public static boolean checkVTBInstalled() { return _VTB; };

	public static boolean checkaQsiInstalled(Context context) {
		_aQsi = Utilities.isAppExist(context, "ru.sollazo.cashierworkplace"); return _aQsi;
	}
	public static boolean checkaQsiInstalled() { return _aQsi; }

    public static boolean checkAppexInstalled(Context context) {
        _Appex = false; return _Appex;
    }
    public static boolean checkAppexInstalled() { return _Appex; }

	/**
	 * Refreshes every cached flag in one pass; run it once a Context is available and before any
	 * no-argument check is read, such as those used by PaymentSettings.getFromLoginInfo.
	 */
	public static void checkInstalled(Context context) {
		checkPayMobInstalled(context);
		checkSberInstalled(context);
		checkVTBInstalled(context);
		checkaQsiInstalled(context);
		checkAppexInstalled(context);
	}

	public static void setShift(int shift) { _Shift = shift; }
	public static int getShift() { return _Shift; }

	public static void setExtLicence(boolean extlic) { _ExtLicence = extlic; }
	public static boolean getExtLicence() { return _ExtLicence; }

	public static void setAppVersion(String ver) { _AppVersion = ver; }
	public static String getAppVersion() { return _AppVersion; }
}
