/*
 * Fills a list with receipts read one at a time from the aQsi cashier app, for every FD number
 * from the saved start through the current one. A worker thread sends each lookup and waits in
 * Wait until the app answers or the limit passes before asking for the next, so receipts arrive in
 * number order. Each one found is added to the adapter on the UI thread.
 */
package ru.welrozo.rkmobwaiter4.terminals.aqsi;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import ru.welrozo.rkmobwaiter4.R;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.aqcommands.FindByIdAQKCmd;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.FNCheckReadNumbers;
import ru.welrozo.rkmobwaiter4.terminals.aqsi.models.aQsiResultDoc;

/**
 * Lists the receipts the fiscal storage holds from the first number the app saw to the current
 * one, each read from the cashier app by its FD number.
 */
public class aQsiFNChecksActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_a_qsi_fnchecks);

        final CheckListAdapter adapter = new CheckListAdapter(this, new ArrayList<aQsiResultDoc>());
        ((ListView) findViewById(R.id.fnchecks_list)).setAdapter(adapter);

        final int start = FNCheckReadNumbers.getStartNumber();
        final int current = FNCheckReadNumbers.getCurrentNumber();
        new Thread(() -> {
            // A start of 0 or less, or one above current, reads nothing; start 5 and current 7
            // reads 5, 6 and 7.
            for (int fd = start; fd > 0 && fd <= current; fd++) {
                aQsiResultDoc doc = new aQsiResultDoc();
                FindByIdAQKCmd cmd = new FindByIdAQKCmd(this);
                cmd.call(fd, doc);
                cmd.Wait();
                // A lookup that fails or times out is skipped, leaving a gap in the list.
                if (cmd.OK())
                    runOnUiThread(() -> {
                        adapter.addItem(doc);
                        adapter.notifyDataSetChanged();
                    });
            }
        }).start();
    }
}
