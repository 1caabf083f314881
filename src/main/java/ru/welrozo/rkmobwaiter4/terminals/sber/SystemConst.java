/*
 * Names the vendor client app package, its AIDL service class and its interface action, all built
 * from one package prefix.
 */
package ru.welrozo.rkmobwaiter4.terminals.sber;

public class SystemConst {
    public static final String packageName = "ru.sberbank.uposdroidclient";
    public static final String patchService = packageName + ".aidl.UposClientAidlService";
    public static final String ACTION_AIDL = packageName + ".UposClientAidlInterface";

}
