/*
 * Wraps a parsed service reply for display. fromJSON parses the text with Gson into the nested
 * Response, Error and Data shapes. The constructor then derives two summary values from it:
 * whether the RK7 link is up, and the shift number. The whole reply stays in Response. StoreData
 * reads these fields, including the messages, limits and reftoread arrays, to update its stored
 * state.
 */
package ru.welrozo.rkmobwaiter4.seconddatastream.models;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Данные для получения от сервиса и отображения на экране.
 *
 */

public class RecvData
        implements Serializable
{
    public boolean RK7Connected      = true;
    public int     ShiftNumber       = 0;
    public Response Response         = null;

    /**
     * Requires a non-null response. RK7Connected stays true unless the error number is 102.
     * ShiftNumber stays 0 when there is no Data or its shftno is 0.
     */
    public RecvData(Response response)
    {
        if (response.Error != null) {
            // Ошибка 102 - нет связи с RK7.
            if (response.Error.no == 102)
                RK7Connected = false;
        }

        if (response.Data != null) {
            if (response.Data.shftno != 0)
                ShiftNumber = response.Data.shftno;
        }

        Response = response;
    }

    /**
     * Returns null both when Gson throws and when it yields no object, so callers must check for
     * null.
     */
    public static RecvData fromJSON(final String s)
    {
        Response r;

        try {
            r = new Gson().fromJson(s, Response.class);
        }
        catch (Exception e) {
            return null;
        }

        if (r == null)
            return null;

        return new RecvData(r);
    }

    public class Response implements Serializable {
        public Error Error = null;
        public Data Data = null;
    }

    public class Error implements Serializable {
        public int no;
        public String text;
        public String time;
        public String tmsver;
        public int what;
    }

    public class Data {
        public int stid;
        public int stcode;
        public String shfdate;
        public String shftime;
        public int shftlen;
        public int shftno;
        public String rk7time;
        public String rk7ver;
        public String os;
        public String rk7ip;
        public String logparams;

        public int[] reftoread;
        public Message[] messages;
        public LimitedDish[] limits;
    }

    public class Message {
        String text = null;
        int id = 0;
        int param = 0;
        int type = 0;
    }

    public class LimitedDish {
        int id = 0;
        int qnt = 0;
    }
}
