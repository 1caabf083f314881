/*
 * Closes the shift through cycleclose.json with printing, either by a plain GET or by a POST of a
 * document carrying the waiter name as tag 1021. When the reply holds a document, the problem
 * captions found in it are saved through CycleCloseProblemsStorage; otherwise errMessage is set,
 * and failed requests are logged locally.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands;

import java.util.Date;

import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.LocalLog;

public class CycleClosePMCmd extends BasePMCommand {
    public CycleClosePMCmd() {
        super("cycleclose.json?print=1");
        String sres = callGET();
        if (OK())
        {
            _res = new PMCmdResult(sres);
            // A reply that parsed to no document still counts as OK() but reports unknown error.
            if (_res.getDocument() != null)
            {
                CycleCloseProblemsStorage prStor = new CycleCloseProblemsStorage();
                CycleCloseProblems pr = new CycleCloseProblems();
                // An empty text is saved as well.
                pr.text = getProblems();
                prStor.save(pr);
            } else
            {
                errMessage = "unknown error";
            }
        } else
        {
            errMessage = sres;
            LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, errMessage, "CycleClosePMCmd");
        }
    }

    public CycleClosePMCmd(String Waiter) {
        super("cycleclose.json?print=1");
        // escape the waiter name so it stays a valid JSON string value
        String waiterValue = Waiter == null ? null : escapeJson(Waiter);
        // sessionId is the current time in milliseconds, written as a string.
        String query = "{"
                + "\"document\":{"
                + "\"print\":1,"
                + "\"bankClientApp\":\"ignore\","
                + "\"data\":{"
                +       "\"fiscprops\":["
                +             "{\"tag\":1021,\"value\":\"" + waiterValue + "\"}"
                +      "]},"
                + "\"sessionId\":\"" + (new Date().getTime()) + "\"}," +
                "\"protocol\":1," +
                "\"version\":\"1.0\"}";
        // Unlike the GET form, this sends the whole document in the request body.
        String sres = callPOST(query);
        if (OK())
        {
            _res = new PMCmdResult(sres);
            if (_res.getDocument() != null)
            {
                CycleCloseProblemsStorage prStor = new CycleCloseProblemsStorage();
                CycleCloseProblems pr = new CycleCloseProblems();
                pr.text = getProblems();
                prStor.save(pr);
            } else
            {
                errMessage = "unknown error";
                LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, errMessage, "CycleClosePMCmd");
            }
        } else
        {
            errMessage = sres;
            LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, errMessage, "CycleClosePMCmd");
        }
    }

    // collects captions of the problem tags 1050..1053 whose value is "true"
    private String getProblems()
    {
        StringBuilder sb = new StringBuilder();
        if (_res.getDocument()!=null && _res.getDocument().data!=null)
        {
            for(PMCmdResult.tag t : _res.getDocument().data.fiscprops)
            {
                if (t.value!=null&&t.value.equals("true"))
                {
                    // Other tags with value true are skipped, as are problem tags without a
                    // caption.
                    if (t.tag>=1050 && t.tag<=1053)
                    {
                        if (t.caption!=null)
                        {
                            sb.append(t.caption);
                            sb.append("  ");
                        }
                    }
                }
            }
        }
        // Captions are joined by two spaces and the trailing pair trimmed, e.g. tags 1050 and 1053
        // true with captions A and B give A  B.
        return sb.toString().trim();
    }
}
