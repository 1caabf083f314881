/*
 * Runnable that posts a long toast with the stored text to the UI thread of
 * MainActivity.mainactivity, which must be non-null when run executes.
 */
package ru.welrozo.rkmobwaiter4.utilities;

import android.widget.Toast;

import ru.welrozo.rkmobwaiter4.MainActivity;

class ShowLongToastRun implements Runnable
{
    String sInfo = "";
    public ShowLongToastRun(final String info)
    {
        super();
        sInfo = info;
    }
    @Override
    public void run()
    {
        MainActivity.mainactivity.runOnUiThread(() ->
                Toast.makeText(MainActivity.mainactivity.getApplicationContext(), sInfo, Toast.LENGTH_LONG).show());
    }
}
