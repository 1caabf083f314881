/*
 * Base for fiscal commands tied to a PMOrder that also handle the paper around the receipt.
 * printSlip wraps a slip text with blank lines and a dash line and flags the command as having a
 * slip, which getSlipPrinted then reports. printSeqNum prints the order's seqNum through
 * PrintTextPMCmd after a successful document, framed by dash lines and blank lines counted from
 * the PAYMOB settings, and records the printed value in ParamsStorage. The constructor sends no
 * request.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands;

import java.util.ArrayList;

import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.LogItem;
import ru.welrozo.rkmobwaiter4.models.LoginInfo;
import ru.welrozo.rkmobwaiter4.net.RemoteLog;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.PMOrder;
import ru.welrozo.rkmobwaiter4.utilities.ParamsStorage;
import ru.welrozo.rkmobwaiter4.utilities.Utilities;

public class FiscalBasePMCmd extends BasePMCommand {
    /**
     * Set to true by the only constructor and never changed here.
     */
    protected final boolean _OneCommandPrint;
    protected PMOrder _order;
    public boolean slipPrinted = false;

    public boolean getSlipPrinted() { return slipPrinted; }

    /**
     * Returns an empty string for null or empty input without touching slipPrinted; otherwise
     * joins StrBeforeSlip blank lines, the dash line and the slip with no extra separators, so
     * StrBeforeSlip 2 starts the text with two lines holding a single space each.
     */
    protected String printSlip(String _slip)
    {
        if (_slip==null || _slip.length() == 0) return "";

        ArrayList<String> sl = new ArrayList<>();
        LoginInfo inst = LoginInfo.getInstance();
        String bf = "";
        if (inst.settings!=null && inst.settings.PAYMOB!=null && inst.settings.PAYMOB.StrBeforeSlip != 0) {
            for(int i1=0; i1< inst.settings.PAYMOB.StrBeforeSlip; i1++)
                bf = bf + " \n";
        }
        if (bf.length()>0) sl.add(bf);
        sl.add("--------------------------------");
        sl.add(_slip);
        String af = "";
        if (inst.settings!=null && inst.settings.PAYMOB!=null && inst.settings.PAYMOB.StrAfterSlip != 0) {
            for(int i1=0; i1< inst.settings.PAYMOB.StrAfterSlip; i1++)
                af = af + " \n";
        }
        if (af.length()>0) sl.add(af);

        // Flagged once the text is built; this method itself sends nothing to a printer.
        slipPrinted = true;

        StringBuffer SSS = new StringBuffer();
        for( String sStr : sl )
        {
            SSS.append(sStr);
        }

        return SSS.toString();
    }

    private static void logSlipCall() {
        RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.SLIP_CALL, 0, "PrintTextPMCmd"));
    }

    private static void logSlipError(int _result, String _description) {
        RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.SLIP_ERROR, _result, _description));
    }

    private static void logSlipOk() {
        RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.SLIP_OK, 0, "PrintTextPMCmd"));
    }

    /**
     * A numeric value loses leading zeros, so 007 becomes 7, while other text passes unchanged to
     * Utilities.str2strings with width 32. Returns null if that leaves nothing, else separate
     * items: blank lines from StrBeforeSeqNum, dash line, number, dash line, blank lines from
     * StrAfterSeqNum.
     */
    protected ArrayList<String> makeSeqNum(String _seqNum)
    {
        try
        {
            int i = Integer.parseInt(_seqNum);
            _seqNum="" + i;
        } catch (Exception e) {}
        _seqNum = Utilities.str2strings(_seqNum, 32);
        if (_seqNum.length()>0)
        {
            ArrayList<String> sl = new ArrayList<>();
            LoginInfo inst = LoginInfo.getInstance();
            String bf = "";
            if (inst.settings!=null && inst.settings.PAYMOB!=null && inst.settings.PAYMOB.StrBeforeSeqNum != 0) {
                for(int i1=0; i1< inst.settings.PAYMOB.StrBeforeSeqNum; i1++)
                    bf = bf + " \n";
            }
            if (bf.length()>0) sl.add(bf);
            sl.add("--------------------------------");
            sl.add(_seqNum);
            sl.add("--------------------------------");
            bf = "";
            if (inst.settings!=null && inst.settings.PAYMOB!=null && inst.settings.PAYMOB.StrAfterSeqNum != 0) {
                for(int i1=0; i1< inst.settings.PAYMOB.StrAfterSeqNum; i1++)
                    bf = bf + " \n";
            }
            if (bf.length()>0) sl.add(bf);
            return sl;
        }
        return null;
    }

    // returns false if error
    protected boolean printSeqNum(PMCmdResult.document d)
    {
        // False only for a missing document or a failed print; a nonzero result, or a seqNum that
        // is empty or 0, prints nothing and still returns true.
        if (d == null) return false;
        if (d!=null&&d.result==0)
        {
            // _order must be set and getSeqNum must not return null, or this throws.
            String _seqNum = _order.getSeqNum();
            if (_seqNum.length()!=0 && !_seqNum.equals("0"))
            {
                ArrayList<String> sl = makeSeqNum(_seqNum);
                if (sl!=null ) {
                    // Each remote log event is posted from its own thread, off the calling thread.
                    new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.QUERYNUMBER_CALL, 0, "PrintTextPMCmd"))).start();
                    PrintTextPMCmd printer = new PrintTextPMCmd(sl);
                    if (!printer.OK())
                    {
                        final String _msg = printer.getMessage();
                        errMessage = _msg;
                        final int _res = printer.getResult();
                        new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.QUERYNUMBER_ERROR, _res,  _msg))).start();
                        return false;
                    } else
                        new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.QUERYNUMBER_OK, 0, "PrintTextPMCmd"))).start();
                    // Reached only after a successful print, so the stored seqNum is the last one
                    // printed.
                    ParamsStorage.setParameter("seqNum", _seqNum);
                }
            }
        }
        return true;
    }

    protected FiscalBasePMCmd(String _extAPI, PMOrder order)
    {
        super(_extAPI);
        _OneCommandPrint = true;
        _order = order;
    }
}
