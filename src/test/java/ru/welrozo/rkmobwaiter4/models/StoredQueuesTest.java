package ru.welrozo.rkmobwaiter4.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.welrozo.rkmobwaiter4.AppHarness;

/** What the app keeps in its files survives a restart until it is deleted: the log events and the void queue. */
@RunWith(RobolectricTestRunner.class)
public class StoredQueuesTest {

    @Test
    public void logEventsKeepTheirTimeTextAndTypeUntilDeleted() {
        AppHarness.start("none");
        LogItems saved = new LogItems();
        LogItem event = new LogItem(BaseLogItem.enEventType.TMS_QUERYERROR, 7, "нет ответа");
        assertTrue(saved.add(event));

        LogItems loaded = new LogItems();
        loaded.load();
        assertEquals(1, loaded.Items.size());
        assertEquals(event.toString(), loaded.get().toString());

        // a deleted store is empty: the next save does not write its records back
        loaded.delete();
        loaded.save();
        LogItems after = new LogItems();
        after.load();
        assertEquals(0, after.Items.size());
    }

    @Test
    public void voidedOrdersWaitInTheirFileAndOldFormatsAreDropped() {
        AppHarness.start("none");
        VoidQueue.ItemToVoidStore saved = new VoidQueue.ItemToVoidStore();
        VoidQueue.getInstance();
        assertTrue(VoidQueue.addVoidItem(1001, 1, 7, 5, true));
        assertTrue(AppHarness.await(() -> { saved.load(); return saved.Items.size() == 1; }, 5000));
        VoidQueue.stopVoidQueue();

        // a file of another format version is not read
        saved.FormatVer = 0;
        saved.save();
        VoidQueue.ItemToVoidStore current = new VoidQueue.ItemToVoidStore();
        current.load();
        assertEquals(0, current.Items.size());
        assertEquals(1, current.FormatVer);
    }
}
