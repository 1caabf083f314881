/*
 * A step that PMAction.Start runs; it ends the wait by calling Done or Error.
 */
package ru.welrozo.rkmobwaiter4.terminals.paymob;

public interface DoPMAction {
    void callAction(PMAction pmAction);
    DoPMAction getExecutor();
}
