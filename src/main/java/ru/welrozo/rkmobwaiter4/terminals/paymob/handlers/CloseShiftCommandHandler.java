/*
 * Closes the cash-box shift on a background thread and reports the outcome through the PMAction
 * passed to callAction. The worker first queries the cash-box status and stops early when the
 * server is unreachable or no shift is open. Otherwise it sends the shift-close command under the
 * logged-in waiter's name and maps the result code onto the action's actionResult and errorText.
 * Each path ends with Done(), and the finally block runs on every exit.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob.handlers;

import ru.welrozo.rkmobwaiter4.Config;
import ru.welrozo.rkmobwaiter4.MainActivity;
import ru.welrozo.rkmobwaiter4.models.LoginInfo;
import ru.welrozo.rkmobwaiter4.models.PayTermMessages;
import ru.welrozo.rkmobwaiter4.terminals.paymob.DoPMAction;
import ru.welrozo.rkmobwaiter4.terminals.paymob.PMAction;
import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.CashBoxStatusPMCmd;
import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.CycleClosePMCmd;
import ru.welrozo.rkmobwaiter4.terminals.paymob.pmcommands.PMCmdResult;

public class CloseShiftCommandHandler  implements DoPMAction {

    /**
     * Set by callAction before the worker starts. The worker reads this field rather than a copy,
     * so it updates whichever action was passed most recently.
     */
    private PMAction _action = null;

    public CloseShiftCommandHandler() {
    }

    @Override
    public void callAction(PMAction action) {
        _action = action;
        _callCommand();
    }

    private void _callCommand()
    {
        // callAction returns at once; the caller learns the outcome only when Done() is invoked on
        // the action.
        Thread thread = new Thread(() ->
        {
            // Resets the action before any result is written. The success path relies on this,
            // since it assigns no actionResult of its own.
            _action.Clear();

            try
            {
                CashBoxStatusPMCmd cmdOpen = new CashBoxStatusPMCmd();
                // A failed status request is reported as no connection, the same as a failed close
                // command below.
                if (!cmdOpen.OK()) {
                    _action.actionResult = PMAction.enActionResult.COMMAND_HTTP_NOTCONNECTED;
                    _action.Done();
                    return;
                }

                // Closing is refused when no shift is open; the error text is message 64 from
                // PayTermMessages.
                if (!cmdOpen.getShiftOpened()) {
                    _action.actionResult = PMAction.enActionResult.CLOSE_SHIFT_COMMAND_ERROR;
                    _action.errorText = PayTermMessages.getInscance().getString(64);
                    _action.Done();
                    return;
                }

                LoginInfo linfo = LoginInfo.getInstance();
                // Falls back to the literal "RK7 waiter" when the login info, its waiter or the
                // waiter's name is null.
                String waiterName = ( (linfo != null) && (linfo.waiter != null) && (linfo.waiter.name != null) ? linfo.waiter.name : "RK7 waiter"  );
                CycleClosePMCmd cmd = new CycleClosePMCmd(waiterName);

                if (cmd.OK()) {
                    PMCmdResult cmdResult = cmd.getDocument();
                    if (cmdResult != null) {
                        //все отработало как надо
                        if (cmdResult.getDocument().result == 0) {
                            _action.errorText = "";
                            _action.Done();
                            return;
                        } else {
                            // Codes 102 and 235 get their own action results. Any other non-zero
                            // code becomes CLOSE_SHIFT_COMMAND_ERROR with the server's
                            // description, or empty text when no message came back.
                            if (cmdResult.getDocument().result == 102)
                            {
                                _action.actionResult = PMAction.enActionResult.REGIME_COMMAND_INCOMPATIBLE;
                                _action.Done();
                                return;
                            }
                            else if (cmdResult.getDocument().result == 235)
                            {
                                _action.actionResult = PMAction.enActionResult.TERMINAT_RESOURCE_EXHASTED_ERROR;
                                _action.Done();
                                return;
                            }
                            else
                            {
                                _action.actionResult = PMAction.enActionResult.CLOSE_SHIFT_COMMAND_ERROR;
                                _action.errorText = (cmdResult.getDocument().message != null ? cmdResult.getDocument().message.resultDescription : "");
                                _action.Done();
                                return;
                            }
                        }
                    } else {
                        // The command succeeded but no parsed result is available, so it is
                        // reported as a JSON parse error.
                        _action.actionResult = PMAction.enActionResult.COMMAND_RESULT_JSON_PARSE_ERROR;
                        _action.Done();
                        return;
                    }
                } else {
                    _action.actionResult = PMAction.enActionResult.COMMAND_HTTP_NOTCONNECTED;
                    _action.Done();
                    return;
                }
            }
            finally {
                // Runs after Done() on every exit, including the early returns. When
                // checkVTBInstalled() is true, the main activity is shown again.
                if (Config.checkVTBInstalled())
                    MainActivity.mainactivity.showActivity();
            }
        });
        thread.start();
    }

    @Override
    public DoPMAction getExecutor() {
        return this;
    }


}
