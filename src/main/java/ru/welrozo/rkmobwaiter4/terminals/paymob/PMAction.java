/*
 * Describes one step in a payment-terminal sequence: its type, its optional data, and the executor
 * that performs it. Start resets the result and hands the action to its DoPMAction. The executor
 * reports back through Done or Error, and other threads poll checkDone and OK. The monitor on the
 * action guards the done flag and the result.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob;

public class PMAction {
    public enum enActionResult{
    OK(0)
    ,ERROR(1)
    ,MPEXCEPTION(2)
    ,DECLINED_BY_PMHOST(3)
    ,WRONG_PM_API_CALL(4)
    ,CONNECTIONERROR(5)
    ,AUTHORIZATIONERROR(6)
    ,NOBOUNDEDPRINTERFOUND(7)
    ,FISCPRINTINGERROR(8)
    ,ACTIONTIMEOUT(9)
    ,OUT_OF_PAPER(10)
    , SEND_FISCAL_REQUEST_ERROR(11)
    , FISCAL_RECEIPT_FORMED_BUT_NOT_PRINTED_ERROR(12)
    , STORAGE_RESOURCE_EXHAUSTED_235(13)
    , COMMAND_HTTP_NOTCONNECTED(14)
    , SHIFT_HAS_TO_BE_CLOSED(15)
    , REGIME_COMMAND_INCOMPATIBLE(16)
    , COMMAND_RESULT_JSON_PARSE_ERROR(17)
    , CLOSE_SHIFT_COMMAND_ERROR(18)
    , TERMINAT_RESOURCE_EXHASTED_ERROR(19)
  , REPRINTLASTCHECK_COMMAND_ERROR(20)
    ;
        /**
         * These numeric codes are fixed per constant, separate from the ordinal, so they stay
         * stable if constants are reordered.
         */
        private final int _resultCode;
        enActionResult(int resCode) { _resultCode = resCode; }
        public int getActionResultCode() { return _resultCode; }

    }
    public enum enActionType{
          UNDEF(0)
        , CHECKCONNECTIUON(1)
        , AUTHORIZE(2)
        , PRINTFISKCHECK(3)
        , MAKETRANSACTION(4)
        , GETTRANSACTIONINFO(5)
        , OPENPAYFORM(6)
        , PRINTFISKCHECKCOMMAND(7)
        , PRINTFISKCHECKCANCELCOMMAND(8)
        , CLOSESHIFT(9)
   ,REPRINTLASTCHECK(10)
        ;
        private final int _actionCode;

        enActionType(int actionCode) {
            this._actionCode = actionCode;
        }
        public int getActionTypeCode() { return _actionCode; }
    }
    public enActionResult actionResult = enActionResult.OK;
    public String errorText = "";
    public enActionType actionType;
    private boolean _done = false;
    private DoPMAction _executor;
    private PMActionData _data = null;

    public PMAction(enActionType enType, DoPMAction _executor){
        this.actionType = enType;
        this._executor = _executor;
    }
    public PMAction(enActionType enType, DoPMAction _executor, PMActionData data){
        this.actionType = enType;
        this._executor = _executor;
        this._data = data;
    }
    public PMActionData getData(){
        return _data;
    }
    /**
     * Polled from the thread that waits on the action; it is synchronized so the waiter sees a
     * Done or Error set by another thread.
     */
    public synchronized boolean checkDone(){return _done;}
    public synchronized void Done(){
        _done = true;
    }
    public synchronized void Clear(){
        actionResult = enActionResult.OK;
        errorText = "";
        _done = false;
    }
    public void Start(){
        // Clear runs before the executor is called, so a PMAction can be started again without
        // keeping the old result or done flag.
        Clear();
        _executor.callAction(this);
    }
    /**
     * Error also sets done, so one call both ends the wait and makes OK() return false.
     */
    public synchronized void Error(enActionResult res, String errorStr){
        actionResult = res;
        this.errorText = errorStr;
        _done = true;
    }
    public synchronized boolean OK(){
        return (actionResult == enActionResult.OK);
    }
    public interface PMActionData{
        PMActionData getData();
    }
}
