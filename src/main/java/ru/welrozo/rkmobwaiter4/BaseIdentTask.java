/*
 * Base for background tasks that carry a caller-chosen id and a completion listener; the
 * background step does nothing, so subclasses override doInBackground and report their outcome
 * through taskCompleted.
 */
package ru.welrozo.rkmobwaiter4;

import android.os.AsyncTask;

import ru.welrozo.rkmobwaiter4.interfaces.ITaskCompleted;

public abstract class BaseIdentTask extends AsyncTask<Void, Void, Void> {
    protected String id;
    protected ITaskCompleted taskCompleted;

    public BaseIdentTask(String t_id, ITaskCompleted tcmp) {
        id = t_id;
        taskCompleted = tcmp;
    }

    public String getId() {
        return id;
    }

    @Override
    protected Void doInBackground(Void... ignore) {
        return null;
    }

}
