/*
 * Request body for the service, built by StoreData and turned into JSON with toJSON. Gson writes
 * the fields by name, so Query, logPage, MC and pingerData become the keys of the sent object.
 */
package ru.welrozo.rkmobwaiter4.seconddatastream.models;

import com.google.gson.Gson;

import java.io.Serializable;

import ru.welrozo.rkmobwaiter4.JavaScriptInterface;
import ru.welrozo.rkmobwaiter4.models.LocalLog;
import ru.welrozo.rkmobwaiter4.models.LogItem;

/**
 * Данные для передачи на сервис.
 *
 */

public class SendData
        implements Serializable
{
    SendData.Query Query             = null;
    public LocalLog.LogPage logPage  = null;
    public LogItem[] MC              = null;
    public String pingerData         = "";

    class Query {
        /// Заявка на получение возможных команд.
        /// Код команды.
        int what = 0;

        int who = 0;

        /**
         * Read once when each Query is created, so every SendData carries the refresh time current
         * at its construction.
         */
        public String prevrefrreadtime = JavaScriptInterface.getRefrUpdateTime();
    }

    public SendData(
            final LocalLog.LogPage logPage,
            final LogItem[] MC,
            int what,
            int who,
            String pingerData)
    {
        Query = new Query();
        this.logPage = logPage;
        this.MC = MC;
        this.pingerData = pingerData;

        Query.what = what;
        Query.who = who;
    }

    /**
     * Leaves who at 0 and logPage and MC null.
     */
    public SendData(int what, String pingerData)
    {
        Query = new Query();
        Query.what = what;
        this.pingerData = pingerData;
    }

    public SendData(int what, int who, String pingerData)
    {
        Query = new Query();
        Query.what = what;
        Query.who = who;
        this.pingerData = pingerData;
    }

    /**
     * On a Gson failure the stack trace is printed and the literal text null is returned instead
     * of throwing.
     */
    public String toJSON()
    {
        String json;

        try {
            json = new Gson().toJson(this);
        }
        catch (Exception e) {
            e.printStackTrace();
            json = "null";
        }

        return json;
    }
}
