/*
 * Holds a device reply parsed with Gson, or a synthetic error result. Callers read the result code
 * and message through getDocument(), and read fiscal props by tag number through getTag.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands;

import com.google.gson.Gson;

/**
 * Распарсеный результат выполнения команды
 */
public class PMCmdResult {
    private document _document = null;

    /**
     * _document stays null when Gson yields null for the reply.
     */
    public PMCmdResult(String JSON) {
        Gson gson = new Gson();
        Res res = gson.fromJson(JSON, Res.class);
        if (res != null) {
            _document = res.document;
        }
    }

    /**
     * Local error result with no message or data, for example -1000 for a failed readiness probe.
     */
    public PMCmdResult(int errNo) {
        _document = new document();
        _document.result = errNo;
    }

    public PMCmdResult(int errNo, String errMsg) {
        _document = new document();
        _document.result = errNo;
        _document.message = new message();
        _document.message.resultDescription = errMsg;
    }

    public class Res {
        public document document = null;
        public int protocol = 0;
        public String version = "";
    }

    public class data {
        public tag fiscprops[];
        public int docNumber;
        public int docType;
    }

    public class message {
        public String resultDescription; //Сообщение об ошибке из кассы (для отображения на экране кассы)
    }

    public document getDocument() {
        return _document;
    }

    public class tag {
        public int tag;
        public String caption;
        public String value;
        public String printable;
        public tag fiscprops[];
    }

    /**
     * First checks every tag at this level, then descends into each tag's nested fiscprops in
     * order. For example, 1079 inside a 1059 item is found on the second pass, and only after no
     * top-level 1079 exists.
     */
    private tag getTag(int tagValue, tag[] arr) {
        if (arr == null) {
            return null;
        }
        for (tag t : arr) {
            if (t.tag == tagValue) {
                return t;
            }
        }
        for (tag t : arr) {
            tag fnd = getTag(tagValue, t.fiscprops);
            if (fnd != null) {
                return fnd;
            }
        }
        return null;
    }

    /**
     * Returns null when there is no document, no data or no props.
     */
    public tag getTag(int tagValue) {
        if (_document != null && _document.data != null && _document.data.fiscprops != null) {
            return getTag(tagValue, _document.data.fiscprops);
        }
        return null;
    }

    public static class document {
        public data data = null;
        public message message = null;
        /**
         * -1 until the reply sets it, so a missing result field reads as failure.
         */
        public int result = -1; //Код результата выполнения команды кассой
        public String sessionId = "";
    }
}
