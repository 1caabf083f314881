/*
 * Sends one JSON command to the server and returns the reply in a CmdResponse. The constructor
 * parses the command to get its number and builds a digit-only key from the session and device
 * identifiers. process checks the TMS version first, then uses HTTPClient when the host contains
 * "http:" and NetClient otherwise. The key is passed to NetClient to decode the TCP reply.
 * Failures become ConnectException, ReceiveException or WrongEncryptionException, with the
 * client's error text copied into errtext on the TCP path.
 */
package ru.welrozo.rkmobwaiter4.net;

import com.google.gson.Gson;

import ru.welrozo.rkmobwaiter4.models.CmdQuery;
import ru.welrozo.rkmobwaiter4.models.LoginInfo;
import ru.welrozo.rkmobwaiter4.models.PayTermMessages;
import ru.welrozo.rkmobwaiter4.seconddatastream.controllers.DataController;

/**
 * Класс для общения с сервером. Вход: команда и таймаут ожидания ответа, выход: текст ответа,
 * в случае возникновения ошибок ErrorText не нулевой
 * При аварийной ситуации ErrorText не нулевая, ответ от сервера пустой
 */
public class Command {
    protected String host; // хост сервера
    protected int port; // порт сервера

    protected String cmd; // команда в формате JSON
    protected int readTimeout; // таймаут чтения в миллисекундах

    protected boolean isResponseBinary; // признак, что ответ от сервера бинарный
    protected String errtext;
    protected CmdResponse res;

    private String _key = "";
    /**
     * Static, so every constructor overwrites them, and process reads the host and port of the
     * most recently constructed Command; getHost and getPort expose them.
     */
    private static String _host = "";
    private static int _port = 0;
    private int _what = 0;

    public static String getHost() {return _host;}
    public static int getPort() {return _port;}

    /**
     * Конструктор принимает ip адрес, порт, само сообщение
     */
    public Command(String host_, int port_, String cmd_, int timeout_, boolean isresponsebinary_) {
        errtext = "";
        host = host_;
        port = port_;
        cmd = cmd_;
        readTimeout = timeout_;
        isResponseBinary = isresponsebinary_;
        res = new CmdResponse();
        _host = host_;
        _port = port_;
        // Fallback key kept when the JSON cannot be parsed, and set again in the catch below.
        _key = "123456789";
        try {
            LoginInfo loginInfo = LoginInfo.getInstance();
            CmdQuery cq = new Gson().fromJson(cmd_, CmdQuery.class);
            _what = cq.Query.what;
            // A missing LoginInfo or a null identifier adds an empty string to the key.
            _key = makeKey(cq, loginInfo != null && loginInfo.sessionGUID != null ? loginInfo.sessionGUID : "",
                           loginInfo != null && loginInfo.devID != null ? loginInfo.devID : "");
        } catch(Exception ex) {
            _key = "123456789";
        }
    }

    public String getErrText() { return errtext; }
    // возвращает номер команды запроса
    public int cmdNo() {return _what;}

    // оставляет в строке только цифры
    private String makeKeyString(String key) {
        // Removing a character shifts the next one into the same index, so idx advances only past
        // digits; for example "a1b2" becomes "1b2" and then "12".
        int idx = 0;
        while(idx < key.length()) {
            char ch = key.charAt(idx);
            if ('0' <= ch && ch <= '9')
                ++idx;
            else
                key = key.substring(0, idx) + key.substring(idx+1);
        }
        return key;
    }

    private String makeKey(CmdQuery cq, String sessionGUID, String devID) {
        if ( cq == null ) return "";
        // Each command number picks its own order of what, who, session GUID and device ID before
        // non-digits are stripped; for 300 with session "s7", device "d9" and who 5 the string is
        // "s7300d95", giving "730095". Unlisted numbers get the fixed fallback key.
        switch ( cq.Query.what) {
            case 300: return makeKeyString(sessionGUID + cq.Query.what + devID + cq.Query.who);
            case 301: return makeKeyString(devID + sessionGUID + cq.Query.what + cq.Query.who);
            case 302: return makeKeyString(cq.Query.what + cq.Query.who + sessionGUID + devID);
            case 320: return makeKeyString(cq.Query.who + cq.Query.what + sessionGUID + devID);
            case 310: return makeKeyString(cq.Query.who + cq.Query.what + devID + sessionGUID);
            case 330: return makeKeyString(cq.Query.who + sessionGUID + devID + cq.Query.what);
            case 331: return makeKeyString(cq.Query.who + devID + sessionGUID + cq.Query.what);
        }
        return "123456789";
    }

    /**
     * вызывается для собственно общения с сервером
     */
    public CmdResponse process() throws NetClient.WrongEncryptionException, ReceiveException, ConnectException {
        // When the TMS version is below the minimum, no connection is made. A JSON error with no
        // 102, carrying message 67 filled with both version names, is returned as if the server
        // had sent it.
        if ( DataController.getTMSVer() < DataController.getTMSMinVer()) {
            // несоответствие требуемой версии TMS
            String errmsg = (PayTermMessages.getInscance()).getString(67,
                    DataController.getTMSVerName(), DataController.getTMSMinVerName());
            res.Response = "{\"Error\":{\"what\":" + String.valueOf(_what) + ",\"text\":\"" + errmsg + "\",\"no\":102},\"Data\":null}";
            return res;
        }
        // Hosts containing "http:" go through HTTPClient on the fixed /api/v1/cmd path. Every
        // failure there, connection failures included, reaches the caller as ReceiveException, and
        // errtext stays empty.
        if( _host.indexOf("http:") >= 0 ) {
            try {
                HTTPClient httpclient = new HTTPClient(_host, _port, "/api/v1/cmd");
                httpclient.send_recv_DataWithString(cmd);
                res.Response = httpclient.getRes();
            } catch (ReceiveException ex) {
                throw new ReceiveException();
            } catch (Exception ex) {
                throw new ReceiveException();
            }
            return res;
        }
        
        NetClient netclient = new NetClient(host, port);
        netclient.setReadTimeout(readTimeout);
        try {
            netclient.sendDataWithString(cmd);
            try {
                if (isResponseBinary)
                    res.BinResponse = netclient.receiveBinaryDataFromServer();
                else {
                    res.Response = netclient.receiveDataFromServer(_key);
                }
            } catch (NetClient.WrongEncryptionException ex) {
                errtext = netclient.getErrorText();
                throw new NetClient.WrongEncryptionException();
            } catch (Exception ex) {
                errtext = netclient.getErrorText();
                throw new ReceiveException();
            }
        } catch (NetClient.WrongEncryptionException ex) {
            errtext = netclient.getErrorText();
            throw new NetClient.WrongEncryptionException();
        } catch (ReceiveException ex) {
            throw ex;
        } catch (Exception ex) {
            errtext = netclient.getErrorText();
            throw new ConnectException();
        }
        return res;
    }

    /**
     * Holds the text reply in Response or the raw bytes in BinResponse, depending on
     * isResponseBinary; the other field stays null.
     */
    public class CmdResponse {
        public String Response = null;
        public byte[] BinResponse = null;
    };
}
