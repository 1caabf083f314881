/*
 * Holds LogItem records as a first-in, first-out list in one file, saving after each change.
 * Callers read the oldest item with get() and drop it with remove(), or set readyToSend on items
 * and clear them all at once with removeSent.
 */
package ru.welrozo.rkmobwaiter4.models;

import java.util.ArrayList;

import ru.welrozo.rkmobwaiter4.utilities.ItemsStorage;

/**
 * Список элементов лога
 */

public class LogItems extends ItemsStorage<LogItem> {
    private static int _ver = 3;

    @Override
    public boolean checkFormatVer() {
        return FormatVer == _ver;
    }

    /**
     * Sets the list, file name and format version only. No load call is made here.
     */
    public LogItems() {
        Items = new ArrayList<>();
        _FileName = "logitems.dat";
        FormatVer = _ver;
    }

    public boolean add(LogItem value) {
        Items.add(value);
        return save();
    }

    /**
     * Returns the oldest item, or null when the list is empty.
     */
    public LogItem get() {
        if (this.Items.size() > 0)
            return Items.get(0);
        else
            return null;
    }

    /**
     * Returns null when the index is at or past the end. A negative index is passed straight to
     * the list, which throws.
     */
    public LogItem get(int index) {
        if (index < Items.size())
            return Items.get(index);
        else
            return null;
    }

    public boolean remove() {
        if (this.Items.size() > 0) {
            Items.remove(0);
            return save();
        } else
            return false;
    }

    /**
     * The index advances only when nothing is removed, so items that move into slot i are checked
     * too. Returns the save result if anything was removed. If nothing was removed and the list is
     * empty, the file is deleted. Otherwise it returns false.
     */
    public boolean removeSent() {
        boolean changed = false;
        for (int i = 0; i < this.Items.size();) {
            if (Items.get(i).readyToSend) {
                Items.remove(i);
                changed = true;
            }else
                i++;
        }

        if (changed)
            return save();
        else if(Items.size() == 0)
            return delete();
        else return false;
    }

    public boolean isEmpty()
    {
        return Items.isEmpty();
    }
}
