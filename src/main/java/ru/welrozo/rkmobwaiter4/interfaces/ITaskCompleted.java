/*
 * Callback for a BaseIdentTask's outcome: success with a code, or failure or cancel with a message
 * and a code.
 */
package ru.welrozo.rkmobwaiter4.interfaces;

import ru.welrozo.rkmobwaiter4.BaseIdentTask;

public interface ITaskCompleted {
    public void onTaskCompletedSuccess(BaseIdentTask task, String code);
    public void onTaskCompletedFail(BaseIdentTask task, String resMessage, String code);
    public void onTaskCompletedCancel(BaseIdentTask task, String resMessage, String code);
}
