/*
 * Posts a request to the PayMob endpoint cyclereport.json with printing asked for; the constructor
 * does all the work: it builds the JSON body by hand, sends it, and keeps either a parsed
 * PMCmdResult in _res or the raw reply in errMessage, adding a local log entry on failure.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands;

import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.LocalLog;
import ru.welrozo.rkmobwaiter4.models.LoginInfo;

public class CyclereportPMCmd extends BasePMCommand {
    public CyclereportPMCmd() {
        super("cyclereport.json?print=1");

        String request = "{\"document\":{\"print\": 1, ";
        request += "\"data\":{\"fiscprops\":[{\"tag\":1021,\"value\":\"";
        LoginInfo li1 = LoginInfo.getInstance();
        // A logged-in waiter with a non-empty name fills fiscprops tag 1021; otherwise the fixed
        // cashier text is sent.
        if (li1 != null && li1.waiter != null && li1.waiter.name != null && li1.waiter.name.length() > 0) {
            request += escapeJson(li1.waiter.name);
        } else
        {
            request += "RK7 кассир";
        }
        request += "\"}]},";
        request += "\"sessionId\":\"SESSIONID\"},\"protocol\":1,\"version\":\"1.0\"}";
        String res = callPOST(request);
        if (OK()) {
            _res = new PMCmdResult(res);
        } else {
            errMessage = res;
            LocalLog.append(BaseLogItem.enEventType.LLOG_ERR_TERMCOMMAND, "СyclereportPMCmd");
        }
    }
}
