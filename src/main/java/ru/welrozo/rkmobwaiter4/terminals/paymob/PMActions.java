/*
 * Runs a list of PMAction steps one after another on the calling thread, blocking on each until it
 * is done. The first failure or timeout stops the run, and its action type, result and error text
 * are copied into the public fields. Because it sleeps while waiting, it must not run on the UI
 * thread. PMAOpenPayForm posts its work to that thread, so the post could not run and the step
 * would only end on timeout.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob;

import java.util.ArrayList;

public class PMActions {

    private ArrayList<PMAction> _actions = new ArrayList<>();
    public PMAction.enActionType action = PMAction.enActionType.UNDEF;
    public PMAction.enActionResult result = PMAction.enActionResult.OK;
    public String errorText = "";

    public void addAction(PMAction.enActionType enType, DoPMAction executor) {
        _actions.add(new PMAction(enType, executor));
    }
    public void addAction(PMAction.enActionType enType, DoPMAction executor, PMAction.PMActionData data) {
        _actions.add(new PMAction(enType, executor, data));
    }
    /**
     * Returns true if every action succeeds, including when the list is empty. The public result
     * fields are written only on failure, so after a successful run they keep their earlier
     * values.
     */
    public boolean Execute(){
        int notTimeoutCounter = 0;
        int notTimeoutLimit = 10000;
        for(PMAction action: _actions){
            notTimeoutCounter = 0;
            action.Start();
            while(!action.checkDone()){
                try {
                    // The action is polled once per second, and interruptions are ignored. With a
                    // limit of 10000, the timeout fires on the 10001st poll, after about 10001
                    // seconds.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                notTimeoutCounter++;
                if (notTimeoutCounter > notTimeoutLimit ){
                    this.action = action.actionType;
                    result = PMAction.enActionResult.ACTIONTIMEOUT;
                    errorText = "Exit on timeout from " + action.actionType.getActionTypeCode() ;
                    return false;
                }
            }
            if (!action.OK()){
                this.action = action.actionType;
                result = action.actionResult;
                errorText = action.errorText;
                return false;
            }
            try {
                // There is a 100 ms pause between steps that succeed.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        return true;
    }

}
