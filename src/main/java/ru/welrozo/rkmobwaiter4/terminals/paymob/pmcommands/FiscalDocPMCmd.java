/*
 * Fetches a stored fiscal document by number from fiscaldoc.json. Before that it prints a single
 * empty line to check that the device is ready. The print flag, the slip and the sequence-number
 * footer are only used when the shift is closed. A failed or non-zero readiness check ends the
 * constructor early, with the outcome stored in _res and _OK set true.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands;

import java.util.ArrayList;

import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.LocalLog;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.PMOrder;

/**
 * Печать фискального кассового документа
 */
public class FiscalDocPMCmd extends FiscalBasePMCmd {

    final static String _sep = "--------------------------------";

    public FiscalDocPMCmd(PMOrder order, long DocNumber, String slip, boolean bShiftClosed) {

        // The print flag in the URL is 1 only when bShiftClosed is set.
        super("fiscaldoc.json?number=" + DocNumber + "&print=" + (bShiftClosed ? 1 : 0), order);

        ArrayList<String> extra = new ArrayList<>();
        // The empty line is a readiness probe. Its outcome decides whether the document is
        // requested at all.
        extra.add("");

        PrintTextPMCmd pcmd = new PrintTextPMCmd(extra);
        if (!pcmd.OK()) {
            // A failed probe request is reported as result -1000 with _OK true, so callers read
            // the error from the result code rather than from OK().
            _res = new PMCmdResult(-1000);
            _OK = true;
            LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, pcmd.errMessage, "FiscalDocPMCmd:PrintTextPMCmd");
            return;
        } else {
            if (pcmd.getResult() != 0)
            {
                // A non-zero device result, with its message, is passed up unchanged, and the
                // document is not requested.
                _res = new PMCmdResult(pcmd.getResult(), pcmd.getMessage()); // Пробрасываем результат выполнения "печать строк документа" на уровнь выше
                _OK = true;
                return;
            }
        }

        if (bShiftClosed) {
            printSlip(slip);
        }

        String res = callGET();
        if (OK()) {
            _res = new PMCmdResult(res);
            PMCmdResult.document res2 = _res != null ? _res.getDocument() : null;

            // The sequence number is printed only for a closed shift with an order. res2 may be
            // null if the reply could not be parsed into a document.
            if ((bShiftClosed) && (order != null)) {
                printSeqNum(res2);
            }
        } else {
            errMessage = res;
            LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, errMessage, "FiscalDocPMCmd");
        }
    }
}
