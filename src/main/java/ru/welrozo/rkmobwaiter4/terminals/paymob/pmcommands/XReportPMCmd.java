/*
 * Requests and prints an X report with a GET to xreport.json?print=1. On success, the device's
 * message description is copied to errMessage even when the result code shows success. On failure,
 * the raw reply is stored there instead.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands;

import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.LocalLog;

/**
 * Отчет Х
 */
public class XReportPMCmd extends BasePMCommand {

    public XReportPMCmd() {
        super("xreport.json?print=1");
        String res = callGET();

        if (OK()) {
            _res = new PMCmdResult(res);
            if (_res != null && _res.getDocument() != null && _res.getDocument().message != null) {
                errMessage = _res.getDocument().message.resultDescription;
            }
        } else {
            errMessage = res;
            LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, "XReportPMCmd");
        }
    }
}
