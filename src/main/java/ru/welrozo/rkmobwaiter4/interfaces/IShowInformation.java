/*
 * Lets a caller show toasts, either from given text or from a PayTermMessages entry looked up by
 * number with optional format arguments. Implementers must also supply their activity, a hook to
 * show it and a flag setter.
 */
package ru.welrozo.rkmobwaiter4.interfaces;

import android.app.Activity;

import ru.welrozo.rkmobwaiter4.models.PayTermMessages;
import ru.welrozo.rkmobwaiter4.utilities.Utilities;

public interface IShowInformation {
    default void showInformation(final String msg)
    {
        Utilities.ShowToast(msg);
    }
    default void showLongInformation(final String msg)
    {
        Utilities.ShowLongToast(msg);
    }

    /**
     * If the lookup or the toast throws, the exception text is shown as a long toast instead. Both
     * failures are printed, not propagated.
     */
    default void showInformation(int resID)
    {
        try {
            Utilities.ShowToast(PayTermMessages.getInscance().getString(resID));
        }
        catch (Exception e) {
            try {
                Utilities.ShowLongToast(e.toString());
            }
            catch (Exception err) { err.printStackTrace(); }
            e.printStackTrace();
        }
    }

    default void showInformation(int resID, Object... args)
    {
        try {
            Utilities.ShowToast(PayTermMessages.getInscance().getString(resID, args));
        }
        catch (Exception e) {
            try {
                Utilities.ShowLongToast(e.toString());
            }
            catch (Exception err) { err.printStackTrace(); }
            e.printStackTrace();
        }
    }

    void showActivity();

    void setSberServicesAvailable(boolean newState);

    Activity getActivity();

}
