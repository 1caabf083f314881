/*
 * Runnable that posts a short toast with the stored text to the UI thread of
 * MainActivity.mainactivity; that reference must be non-null, while exceptions from the toast
 * itself are caught and dropped.
 */
package ru.welrozo.rkmobwaiter4.utilities;

import android.widget.Toast;

import ru.welrozo.rkmobwaiter4.MainActivity;

class ShowToastRun implements Runnable
{
    String sInfo = "";
    public ShowToastRun(String info)
    {
        super();
        this.sInfo = info;
    }

    @Override
    public void run()
    {
        MainActivity.mainactivity.runOnUiThread(() ->
        {
            try {
                Toast.makeText(MainActivity.mainactivity.getApplicationContext(), sInfo, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
        });
    }
}
