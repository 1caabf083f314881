/*
 * Asks the device to reprint the last check through reprintlastcheck.json, after the same
 * empty-line readiness probe used by FiscalDocPMCmd. If the reprint succeeds, it also prints the
 * sequence-number footer, but only when bCloseOnly and summary are both false and the executor is
 * in FastCheck mode.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands;

import java.util.ArrayList;

import ru.welrozo.rkmobwaiter4.controllers.PaymentDataController;
import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.LocalLog;
import ru.welrozo.rkmobwaiter4.terminals.paymob.controllers.PayMobDataExecutor;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.PMOrder;

/**
 * Повторная печать последнего документа
 */
public class ReprintLastCheckPMCmd extends FiscalBasePMCmd {

    public ReprintLastCheckPMCmd(PMOrder order, boolean summary, boolean bCloseOnly) {

        super("reprintlastcheck.json", order);
        ArrayList<String> extra = new ArrayList<>();
        extra.add("");
        PrintTextPMCmd pcmd = new PrintTextPMCmd(extra);
        if (!pcmd.OK()) {
            // A failed probe is reported as result -1000 with _OK true, and nothing is reprinted.
            _res = new PMCmdResult(-1000);
            _OK = true;
            return;
        } else {
            if (pcmd.getResult() != 0)
            {
                _res = new PMCmdResult(pcmd.getResult(), pcmd.getMessage()); // Пробрасываем результат выполнения "печать строк документа" на уровнь выше
                _OK = true;
                return;
            }
        }

        String res = callGET();

        if (OK()) {
            _res = new PMCmdResult(res);

            // bCloseOnly skips the sequence number entirely. Otherwise it is printed only for a
            // non-summary reprint in FastCheck mode.
            if ((_res != null) && (!bCloseOnly)) {
                PMCmdResult.document _document = _res.getDocument();

                if ((!summary) && (PayMobDataExecutor.getInstance().getMode() == PaymentDataController.enWorkMode.FastCheck)) {
                    printSeqNum(_document);
                }
            }

        } else {
            errMessage = res;
            LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, "ReprintLastCheckPMCmd");
        }
    }
}
