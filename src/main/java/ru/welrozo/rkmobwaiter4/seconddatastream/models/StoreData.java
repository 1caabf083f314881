/*
 * Keeps state shared between rounds of talking to the service, through the single instance from
 * getInstance. setRecvSend takes each RecvData and, under one lock, updates the shift number, the
 * list of references to refresh, the queued pop-up messages and the current dish limits.
 * getMessages later hands the messages and limits to the screen as a JSON string, and
 * getRefrToRead hands out a copy of the references. The dataToSend overloads only build SendData
 * objects for the next request.
 */
package ru.welrozo.rkmobwaiter4.seconddatastream.models;

import com.google.gson.Gson;

import java.util.ArrayList;

import ru.welrozo.rkmobwaiter4.models.LocalLog;
import ru.welrozo.rkmobwaiter4.models.LogItem;

/**
 * Храним данные для следующей передачи на сервис.
 * В том числе полученные от сервиса:
 * - список запросов для обновления;
 * - всплывающие сообщения.
 *
 */

public class StoreData
{
    private static final String TAG = "StoreData";

    private static final StoreData _Instance = new StoreData();

    /**
     * Guards listMessages, listDishLimits and the replacement of _RefrToRead; every method below
     * that touches them synchronizes on it.
     */
    private final Object _Lock = new Object();

    final ArrayList<Message>  listMessages   = new ArrayList<>();
    final ArrayList<DishLimit> listDishLimits = new ArrayList<>();

    public volatile int ShiftNumber   = 0;

    /**
     * Replaced by a new array rather than changed in place, and never null, so readers can take
     * its length without a check.
     */
    private volatile int[] _RefrToRead = new int[0];

    private class Message {
        String text = null;
        int id = 0;
        int param = 0;
        int type = 0;
    }

    private class DishLimit {
        int id = 0;
        int quantity = 0;
    }

    public static StoreData getInstance()
    {
        return _Instance;
    }

    public SendData dataToSend(int what, String pingerData)
    {
        return new SendData(what, pingerData);
    }

    public SendData dataToSend(int what, int who, String pingerData)
    {
        return new SendData(what, who, pingerData);
    }

    public SendData dataToSend(
            LocalLog.LogPage logPage,
            LogItem[] MC,
            int what,
            int who,
            String pingerData)
    {
        return new SendData(logPage, MC, what, who, pingerData);
    }

    /**
     * Returns the literal {"messages":null,"dishlimits":null} when both lists are empty, otherwise
     * arrays of both. Only messages are cleared afterwards, so each message is delivered once. The
     * same dish limits appear in every call until setRecvSend replaces them.
     */
    public String getMessages()
    {
        synchronized (_Lock) {
            String s = "{\"messages\":null,\"dishlimits\":null}";
            String element;

            if (listMessages.size() > 0 || listDishLimits.size() > 0) {
                StringBuilder json = new StringBuilder();
                boolean hasValue;

                // Сообщения.
                json.append("{\"messages\":[");
                hasValue = false;
                for (Message message : listMessages) {
                    if (hasValue)
                        json.append(",");

                    // Текст экранируется, чтобы кавычки в нём не ломали JSON.
                    String text = message.text == null ? "null" : message.text;
                    element = "{\"id\":" + message.id +
                              ",\"text\":" + new Gson().toJson(text) +
                              ",\"type\":" + message.type +
                              ",\"param\":" + message.param + "}";
                    json.append(element);
                    hasValue = true;
                }

                // Лимиты блюд.
                json.append("],\"dishlimits\":[");
                hasValue = false;
                if (listDishLimits.size() > 0) {
                    for (DishLimit dishLimit : listDishLimits) {
                        if (hasValue)
                            json.append(",");

                        element = "{\"id\":" + dishLimit.id + ",\"qnt\":" + dishLimit.quantity + "}";
                        json.append(element);
                        hasValue = true;
                    }
                }

                json.append("]}");
                s = json.toString();

                // Cleared inside the lock, so a message added by setRecvSend between building and
                // clearing cannot be lost.
                listMessages.clear();
            }

            return s;
        }
    }

    /**
     * Expects a non-null recvData. ShiftNumber is taken only while RK7 is connected, so a lost
     * link keeps the last known shift. A connected reply without Data sets it to 0.
     */
    public void setRecvSend(final RecvData recvData)
    {
        synchronized (_Lock) {
            if (recvData.RK7Connected)
                ShiftNumber = recvData.ShiftNumber;

            if (recvData.Response != null) {
                if (recvData.Response.Data != null) {
                    if (recvData.Response.Data.reftoread != null) {
                        // changed is set when the incoming non-empty array differs in length or in
                        // any element; an empty or missing reftoread keeps the stored list.
                        // Example: stored [3,7] and incoming [3,8] differ at index 1, so a copy of
                        // [3,8] is stored.
                        boolean changed = false;

                        if (recvData.Response.Data.reftoread.length > 0) {
                            if (_RefrToRead.length == recvData.Response.Data.reftoread.length) {
                                for (int refId = 0; refId < _RefrToRead.length; refId++) {
                                    if (_RefrToRead[refId] != recvData.Response.Data.reftoread[refId]) {
                                        changed = true;
                                        break;
                                    }
                                }
                            }
                            else changed = true;
                        }
                        else
                        {
                            if (recvData.Response.Data.reftoread.length > 0)
                                changed = true;
                        }

                        if (changed) {
                            // Copied element by element, so later changes to the reply's array do
                            // not reach the stored one.
                            _RefrToRead = new int[recvData.Response.Data.reftoread.length];
                            for (int refId = 0; refId < recvData.Response.Data.reftoread.length; refId++)
                                _RefrToRead[refId] = recvData.Response.Data.reftoread[refId];
                        }
                    }

                    if (recvData.Response.Data != null) {
                        // Messages accumulate across replies until getMessages drains them.
                        if (recvData.Response.Data.messages != null) {
                            for (int msgId = 0;
                                 msgId < recvData.Response.Data.messages.length;
                                 msgId++)
                            {
                                Message m = new Message();
                                m.id    = recvData.Response.Data.messages[msgId].id;
                                m.param = recvData.Response.Data.messages[msgId].param;
                                m.text  = recvData.Response.Data.messages[msgId].text;
                                m.type  = recvData.Response.Data.messages[msgId].type;

                                listMessages.add(m);
                            }
                        }

                        if (recvData.Response.Data.limits != null) {
                            // Limits are replaced, not merged: any limits array, even an empty
                            // one, discards the previous set.
                            listDishLimits.clear();

                            for (int dishId = 0;
                                 dishId < recvData.Response.Data.limits.length;
                                 dishId++)
                            {
                                DishLimit dl = new DishLimit();
                                dl.id = recvData.Response.Data.limits[dishId].id;
                                dl.quantity = recvData.Response.Data.limits[dishId].qnt;

                                listDishLimits.add(dl);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null rather than an empty array when nothing is stored, otherwise a copy the caller
     * may change freely.
     */
    public int[] getRefrToRead()
    {
        synchronized (_Lock) {
            if (_RefrToRead.length == 0)
                return null;

            int[] r = new int[_RefrToRead.length];

            for (int refId = 0; refId < _RefrToRead.length; refId++)
                r[refId] = _RefrToRead[refId];

            return r;
        }
    }
}
