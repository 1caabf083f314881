/*
 * Holds the payment-terminal options and copies them from the login settings block that matches
 * the detected terminal app. The choice relies on the cached Config checks, so
 * Config.checkInstalled must have run first.
 */
package ru.welrozo.rkmobwaiter4;

import java.io.Serializable;

import ru.welrozo.rkmobwaiter4.models.LoginInfo;

public class PaymentSettings implements Serializable {

    /*
        Данные для входа
     */
    public String serverAddress = "";
    public String login = "";
    public String pwd = "";
    /**
     * Neither constructor touches these flags; getFromLoginInfo overwrites all five at once when
     * it succeeds.
     */
    public boolean showToasts = true;
    public boolean showDebugToasts = true;
    public boolean use = false;
    public boolean usecard = true;
    public boolean usecash = true;

    public PaymentSettings() {
    }

    public PaymentSettings(String serverAddress, String login, String pwd) {
        this.serverAddress = serverAddress;
        this.login = login;
        this.pwd = pwd;

    }

    /**
     * Priority is aQsi, then Sber or VTB (both read the PAYMOB block), then Appex; returns false
     * and leaves every field untouched when info or its settings are null, when the chosen block
     * is null, or when none of these flags is set. checkPayMobInstalled is not consulted here.
     */
    public boolean getFromLoginInfo(LoginInfo info) {
        if (info != null && info.settings != null) {
            if (Config.checkaQsiInstalled()) {
                if (info.settings.AQSI == null)
                    return false;
                showToasts = info.settings.AQSI.ShowToasts;
                showDebugToasts = info.settings.AQSI.ShowDebugToasts;;
                use = info.settings.AQSI.Use;
                usecard = info.settings.AQSI.UseCard;
                usecash = info.settings.AQSI.UseCash;
                return true;
            } else if (Config.checkSberInstalled() || Config.checkVTBInstalled()) {
                if (info.settings.PAYMOB == null)
                    return false;
                showToasts = info.settings.PAYMOB.ShowToasts;
                showDebugToasts = info.settings.PAYMOB.ShowDebugToasts;;
                use = info.settings.PAYMOB.Use;
                usecard = info.settings.PAYMOB.UseCard;
                usecash = info.settings.PAYMOB.UseCash;
                return true;
            } else if (Config.checkAppexInstalled()) {
                if (info.settings.APPEX == null)
                    return false;
                showToasts = info.settings.APPEX.ShowToasts;
                showDebugToasts = info.settings.APPEX.ShowDebugToasts;;
                use = info.settings.APPEX.Use;
                usecard = info.settings.APPEX.UseCard;
                usecash = info.settings.APPEX.UseCash;
                return true;
            } else
                return false;
        } else
            return false;
    }
}
