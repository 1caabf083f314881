/*
 * Parses printed terminal receipt text into a map from known label strings to the rest of the line
 * after each label's first occurrence, and keeps the text alongside. setDocument must run before
 * getParam or setRRN yield anything, and Clear returns the object to that empty state. The two
 * fields are volatile references, but the map itself is changed in place by setRRN and by callers
 * through getKeys.
 */
package ru.welrozo.rkmobwaiter4.terminals.sber;

import java.util.HashMap;

public class CheckRes {

    public static final String KEY_RRN = "rrn";
    public static final String KEY_TITLE = "заголовок";
    public static final String KEY_RECONCILIATION = "Сверка итогов";

    public static final String KEY_CHECK = "Чек";
    public static final String KEY_PAYMANT = "Оплата";

    public static final String KEY_MERCHANT = "Мерчант:";
    public static final String KEY_TERMINAL = "Терминал:";
    public static final String KEY_CLIENT = "Клиент:";

    public static final String KEY_MAESTRO = "Maestro:";
    public static final String KEY_VISACREDIT = "Visa Credit:";
    public static final String KEY_MIRCLASSIC = "MIR Classic CRD:";
    public static final String KEY_MASTERCARD = "MasterCard:";
    public static final String KEY_UNKNOWNCARD = "Unknown Card:";
    // Cyrillic "Е" in the brackets
    public static final String KEY_CARD_RE = "Карта(\u0415):";
    // Latin "E" in the brackets
    public static final String KEY_CARD_E = "Карта(E):";
    /**
     * Prefix shared by both card labels, so when either is present this key also matches and
     * captures the text after the bracket, e.g. "E): 1234".
     */
    public static final String KEY_CARD_C = "Карта(";
    public static final String KEY_ARQC = "ARQC:";
    public static final String KEY_AUTHCODE = "Код авторизации:";
    public static final String KEY_REFRNUMBER = "Номер ссылки:";
    public static final String KEY_PACKNUMBER = "Номер пакета:";
    public static final String KEY_CANCELLATION = "Отмена";
    public static final String KEY_RETURN = "Возврат";


    /**
     * Null until setDocument runs and again after Clear; getParam and setRRN check it to return
     * null or false.
     */
    private volatile HashMap<String,String> _orderkeys = null;
    private volatile String _document = null;


    /**
     * Takes the trimmed text from just after the first occurrence of sField up to the next newline
     * or the end; e.g. "Терминал: 123\n" with KEY_TERMINAL yields "123". Returns null when the
     * label is absent, and the match may fall mid-line.
     */
    private static String _getDocField(final String sDoc,final String sField){
        int i1 = sDoc.indexOf(sField);
        if(i1<0){ return null; }
        int i2 = sDoc.indexOf("\n",i1);
        if(i2<0){ return sDoc.substring(i1+sField.length()).trim(); }
        return sDoc.substring(i1+sField.length(),i2).trim();
    }

    private HashMap<String,String> _getParamValues(final String sDoc){
        HashMap<String,String> hm = new HashMap<String,String>();
            String[] ssKeys = {
                    KEY_RRN,
                    KEY_TITLE,
                    KEY_RECONCILIATION,
                    KEY_CHECK,
                    KEY_PAYMANT,
                    KEY_MERCHANT,
                    KEY_TERMINAL,
                    KEY_CLIENT,
                    KEY_MAESTRO,
                    KEY_VISACREDIT,
                    KEY_MIRCLASSIC,
                    KEY_MASTERCARD,
                    KEY_CARD_E,
                    KEY_CARD_RE,
                    KEY_ARQC,
                    KEY_AUTHCODE,
                    KEY_REFRNUMBER,
                    KEY_PACKNUMBER,
                    KEY_CANCELLATION,
                    KEY_RETURN,
                    KEY_CARD_C
            };
            for(int i=0; i<ssKeys.length; i++){
                String sKey = ssKeys[i];
                String sVal = _getDocField(sDoc,sKey);
                if(sVal!=null){
                    if(sVal.length()>0){
                        hm.put(sKey,sVal);
                    }
                    else{
                        // An empty value is stored as a single space so a present label still
                        // yields non-null from getParam, unlike an absent one.
                        hm.put(sKey," ");
                    }
                }
            }
        return hm;
    }

    /**
     * Replaces both fields; a text containing none of the labels still stores an empty map and
     * returns true, while a null sDoc throws inside indexOf.
     */
    public boolean setDocument(final String sDoc){
        HashMap<String,String> hmParams=_getParamValues(sDoc);
        if(hmParams==null){
            _orderkeys = null;
            _document = null;
            return false;
        }
        _orderkeys = hmParams;
        _document = sDoc;
        return true;
    }

    /**
     * Overwrites any rrn value parsed from the receipt; returns false without storing when no
     * document is set.
     */
    public boolean setRRN(final String rrn){
        if(_orderkeys==null){ return false; }
        _orderkeys.put(KEY_RRN,rrn);
        return true;
    }

    public String getParam(final String k){
        if(_orderkeys==null){ return null; }
        return _orderkeys.get(k);
    }

    /**
     * Returns the live map, not a copy, so puts by callers, as ISber does for the unknown-card
     * marker, change what getParam returns.
     */
    public HashMap<String,String> getKeys(){
        return _orderkeys;
    }

    public String getDocument(){
        return _document;
    }

    public void Clear(){
        _orderkeys = null;
        _document = null;
    }

};
