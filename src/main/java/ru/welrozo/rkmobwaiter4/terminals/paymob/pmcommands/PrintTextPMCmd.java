/*
 * Sends lines of text to printtext.json to be printed, and parses the reply's result code and
 * message. Other commands call it with one empty line to check that the device is ready before
 * their main request.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands;

import com.google.gson.Gson;

import java.util.ArrayList;

import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.LocalLog;

/**
 * Печать строк текста
 */
public class PrintTextPMCmd extends BasePMCommand {
    /**
     * Null when the POST failed or the reply parsed to nothing. The getters below then fall back
     * to -1 and "".
     */
    private Res _result = null;

    public PrintTextPMCmd(ArrayList<String> lines) {
        super("printtext.json");
        String json = getCmdJSON(lines);
        String res = callPOST(json);
        if (OK()) {
            Gson gson = new Gson();
            _result = gson.fromJson(res, Res.class);
        } else {
            errMessage = res;
            LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, "PrintTextPMCmd");
        }
    }

    public boolean printed() {
        // True only for a parsed reply whose result is 0.
        return _result != null && _result.document != null && _result.document.result == 0;
    }

    public String getMessage() {
        return _result != null && _result.document != null && _result.document.message != null ? _result.document.message.resultDescription : "";
    }

    public int getResult() {
        return _result != null && _result.document != null ? _result.document.result : -1;
    }

    private String getCmdJSON(ArrayList<String> lines) {
        StringBuffer sb = new StringBuffer();
        sb.append("{\"document\":{");
        // sessionId is a random whole number from 0 to 9,999,999, sent unquoted.
        sb.append("\"sessionId\":").append((long)(Math.random() * 10000000)).append(",");
        sb.append(" \"print\": 1, \"data\": { \"lines\": [");
        boolean bFirst = false;
        for (String s : lines) {
            if (!bFirst) {
                bFirst = true;
                // Each line is placed between quotes as given, separated by commas. An empty list
                // gives "lines": [].
                sb.append("\"").append(s).append("\"");
            } else {
                sb.append(",").append("\"").append(s).append("\"");
            }
        }
        sb.append("]}");
        sb.append("}}");

        return sb.toString();
    }

    public class Res {
        public document document;
        public int protocol;
        public String version;
    }

    public static class document {
        public message message = null;
        public int result = -1; //Код результата выполнения команды кассой
    }

    public class message {
        public String resultDescription; //Сообщение об ошибке из кассы (для отображения на экране кассы)
    }

}
