/*
 * Reprints the last fiscal check on the PayMob cash box and reports the outcome through a
 * PMAction. callAction stores the action and starts a worker thread. That thread queries the cash
 * box status for the last document number, sends the reprint for the current PayMob order, and
 * maps the document's result code to the action's result before calling Done. On success it
 * updates the matching stored order and the storage's ExtNumber, and for a sale it notifies the
 * main activity on the UI thread. The return flag must be set before callAction.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.handlers;

import ru.welrozo.rkmobwaiter4.Config;
import ru.welrozo.rkmobwaiter4.MainActivity;
import ru.welrozo.rkmobwaiter4.models.BaseLogItem;
import ru.welrozo.rkmobwaiter4.models.LogItem;
import ru.welrozo.rkmobwaiter4.net.RemoteLog;
import ru.welrozo.rkmobwaiter4.terminals.models.TerminalOrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.paymob.DoPMAction;
import ru.welrozo.rkmobwaiter4.terminals.paymob.PMAction;
import ru.welrozo.rkmobwaiter4.terminals.paymob.controllers.PayMobController;
import ru.welrozo.rkmobwaiter4.terminals.paymob.controllers.PayMobDataExecutor;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.OrderInProcess;
import ru.welrozo.rkmobwaiter4.terminals.paymob.models.PMOrder;
import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.CashBoxStatusPMCmd;
import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.PMCmdResult;
import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.ReprintLastCheckPMCmd;

public class ReprintLastCheckCommandHandler implements DoPMAction {
    private PMAction _action = null;
    /**
     * Read by the worker thread: it picks the return form of the reprint and, on success, the
     * cancelled state rather than the printed one; only sales notify the activity.
     */
    private boolean _return;
    private PMOrder _order;

    public ReprintLastCheckCommandHandler() {
    }

    public ReprintLastCheckCommandHandler setOrder(PMOrder order) { _order = order; return this;}

    @Override
    public void callAction(PMAction action) {
        _action = action;
        _printCommand();
    }
    public void setReturn(boolean isReturn) { this._return = isReturn; }
    public boolean getReturn() { return _return; }

    private void _printCommand (){
        // callAction returns at once, and callers learn the outcome only when _action.Done() is
        // called.
        Thread thread = new Thread(() -> {
            _action.Clear();
            CashBoxStatusPMCmd status = new CashBoxStatusPMCmd();
            // The last document number is read before the reprint. A box that does not answer, or
            // a negative number, ends the action as not connected.
            final int lastDocN = status.getLastDocNumbrer();
            if (!status.OK() || lastDocN < 0) {
                _action.actionResult = PMAction.enActionResult.COMMAND_HTTP_NOTCONNECTED;
                _action.Done();
                return;
            }

            // The matching stored order may be null; the success path then uses 0 as the unpaid
            // sum and changes no state.
            PMOrder order = PayMobDataExecutor.getInstance().getPMOrder();
            OrderInProcess orderInProcess = PayMobController.getInstance().getOrderInProcessStorage().getInfo(order.getVisit(), order.getSeat());

            // Each remote log write runs on its own short thread so it does not hold up the cash
            // box sequence.
            new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.REPEAT_FISCREPRINT_CALL, 0, "ReprintLastCheckPMCmd"))).start();
            ReprintLastCheckPMCmd cmd = new ReprintLastCheckPMCmd(order, _return, false);
            if(cmd.OK()){
                PMCmdResult cmdRes = cmd.getDocument();
                if(cmdRes!=null && cmdRes.getDocument() != null){
                    PMCmdResult.document doc = cmdRes.getDocument();

                    // Result 0 is success. Done is signalled before the stored order and ExtNumber
                    // are written, so a waiting caller may resume while those updates are still
                    // running on this thread.
                    if(doc.result == 0) {
                        _action.errorText = "";
                        _action.Done();

                        // For example, an unpaidSum of 1500 is shown as "1500", and a missing
                        // entry or CalcOrder2 gives "0".
                        int fc = orderInProcess != null && orderInProcess.CalcOrder2 != null ? orderInProcess.CalcOrder2.unpaidSum : 0;

                        // A sale sets FISC_CHECK_PRINTED, a return with the return queue off sets
                        // FISC_CHECK_CANCELD, and a return with the queue on leaves the state as
                        // it was.
                        if(orderInProcess != null && (!Config.getUseQueueForReturn() || !_return))
                            orderInProcess.state = _return ? TerminalOrderInProcess.enOrderState.FISC_CHECK_CANCELD : TerminalOrderInProcess.enOrderState.FISC_CHECK_PRINTED;

                        // Stores the number read by the status query before the reprint, then
                        // update() saves the whole storage.
                        PayMobController.getInstance().getOrderInProcessStorage().ExtNumber = lastDocN;
                        PayMobController.getInstance().getOrderInProcessStorage().update();

                        if (!_return)
                            MainActivity.mainactivity.runOnUiThread(() -> MainActivity.mainactivity.fiscPrintOk(String.valueOf(fc)));

                        new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.REPEAT_FISCREPRINT_OK, 0, "check printed"))).start();
                        return;
                    }

                    // Results 102 and 235 each get their own action result and a log entry
                    // carrying the code, then return before the generic error path.
                    if (doc.result == 102) {
                        _action.actionResult = PMAction.enActionResult.REGIME_COMMAND_INCOMPATIBLE;
                        final int result = doc.result;
                        new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.REPEAT_FISCREPRINT_ERROR, result, "REGIME COMMAND INCOMPATIBLE"))).start();
                        _action.Done();
                        return;
                    }

                    if (doc.result == 235) {
                        _action.actionResult = PMAction.enActionResult.TERMINAT_RESOURCE_EXHASTED_ERROR;
                        final int result = doc.result;
                        new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.REPEAT_FISCREPRINT_ERROR, result, "TERMINAT RESOURCE EXHASTED ERROR"))).start();
                        _action.Done();
                        return;
                    }

                    // Any other code is a generic reprint error; the device's resultDescription
                    // follows the prefix when a message is present, otherwise the prefix stands
                    // alone.
                    _action.actionResult = PMAction.enActionResult.REPRINTLASTCHECK_COMMAND_ERROR;

                    _action.errorText = "Повторная печать: " +  (doc.message != null ? doc.message.resultDescription : "");
                    final String errTxt = _action.errorText;
                    final int result = doc.result;
                    new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.REPEAT_FISCREPRINT_ERROR, result,  errTxt))).start();

                }
                else{
                    _action.actionResult = PMAction.enActionResult.REPRINTLASTCHECK_COMMAND_ERROR;
                    new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.PM_HTTP_NOTSEND, "REPRINTLASTCHECK COMMAND ERROR"))).start();
                }
                _action.Done();
            }
            else{
                // A command that was not sent is reported like a failed status query, as not
                // connected, but it is logged as not sent.
                new Thread(() -> RemoteLog.addEvent(new LogItem(BaseLogItem.enEventType.PM_HTTP_NOTSEND, "Command was not sent"))).start();
                _action.actionResult = PMAction.enActionResult.COMMAND_HTTP_NOTCONNECTED;
                _action.Done();
            }

        });
        thread.start();
    }
    @Override
    public DoPMAction getExecutor() { return this; }
}
