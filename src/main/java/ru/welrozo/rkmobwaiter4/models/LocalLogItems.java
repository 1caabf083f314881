/*
 * Stores the local log as numbered pages, each in its own file, with a list of LocalLogPageTitle
 * records saved in a separate file. New items go into the current page. When a page reaches 200
 * items, a page with the next ID is started. getUnsentPageItems hands out the first unsent
 * non-empty page and marks it sent. removeSentPage then deletes that page, or discardSentPage
 * unmarks it for a retry. Callers serialize access to an instance, as LocalLog does with its lock.
 */
package ru.welrozo.rkmobwaiter4.models;

import java.io.File;
import java.util.ArrayList;

import ru.welrozo.rkmobwaiter4.App;
import ru.welrozo.rkmobwaiter4.utilities.ItemsStorage;

public class LocalLogItems extends ItemsStorage<LocalLogPageTitle> {
    /**
     * A saved file is accepted only when its stored format version equals this value.
     */
    private static int _ver = 2;
    /**
     * The page that receives new items. Its ID always also appears in the title list, because each
     * place that replaces it adds a matching title.
     */
    private ItemsPage _curPage;

    @Override
    public boolean checkFormatVer() {
        return FormatVer == _ver;
    }

    /**
     * Returns one more than the highest ID in the title list, or 1 if the list is empty. For
     * example, titles 3 and 7 give 8, even if pages 4 to 6 were removed.
     */
    private int getNewID() {
        int lastpageid = 0;
        for(LocalLogPageTitle item: Items) {
            if (lastpageid < item.id)
                lastpageid = item.id;
        }
        return lastpageid + 1;
    }

    /**
     * Loads the titles, then clears every sent mark, because an instance cannot know whether a
     * send that was pending before was ever confirmed. Those pages will then be offered again. A
     * fresh page is always started, so pages left from before are never appended to.
     */
    public LocalLogItems() {
        Items = new ArrayList<>();
        _FileName = "locallogpagetitles.dat";
        FormatVer = _ver;
        load();

        //после загрузки снимаем пометки Отправлено со всех страниц
        for(LocalLogPageTitle item: Items) {
            if (item.sent)
                item.sent = false;
        }

        //создляем первый пустой
        int newId = getNewID();
        _curPage = new ItemsPage(newId);
        add(new LocalLogPageTitle(newId));
        save();
    }

    public boolean add(LocalLogPageTitle value) {
        Items.add(value);
        return save();
    }

    /**
     * When the current page is full, a new page and title are created and the call retries once.
     * The new page starts empty, so the retry does not overflow.
     */
    public boolean add(LocalLogItem value) {
        try {
            return _curPage.add(value);

        } catch (NewPageException E) {
            //вышли за пределы старницы, закрываем текущую, новую создаем
            //новую страницу
            int newId = getNewID();
            _curPage = null;
            _curPage = new ItemsPage(newId);
            add(new LocalLogPageTitle(newId));
            return add(value);
        }
    }

    public boolean remove(int index) {
        return _curPage.remove(index);
    }

    public boolean remove(int index, int count) {
        return _curPage.remove(index, count);
    }

    /**
     * Walks the titles in list order and returns the items of the first unsent page whose file
     * still holds items, marking that page sent. Returning the current page also starts a new
     * current page, so later items are not added to a page that is waiting on the send result.
     * Empty unsent pages other than the current one have their file and title deleted on the way.
     * The result is an empty list when no unsent page has items.
     */
    public ArrayList<LocalLogItem> getUnsentPageItems() {
        ArrayList<LocalLogItem> result = new ArrayList<>();
        for(int i=0; i<Items.size(); i++) {
            LocalLogPageTitle item = Items.get(i);

            if (!item.sent) {
                // Constructing an ItemsPage reads that page's file, so this reads the stored
                // content rather than shared in-memory state.
                ItemsPage page = new ItemsPage(item.id);
                if (page.Items.size() != 0) {
                    result.addAll(page.Items);
                    item.sent = true;
                    if ( item.id == _curPage._id) {
                        int newId = getNewID();
                        _curPage = null;
                        _curPage = new ItemsPage(newId);
                        add(new LocalLogPageTitle(newId));
                    }
                    save();
                    break;
                } else {
                    // The empty current page is kept, because new items must still have somewhere
                    // to go. After a removal, the next title moves into index i, which is why the
                    // index is stepped back.
                    if (_curPage._id!=item.id) {
                        deleteIdFile(item.id);
                        Items.remove(item);
                        save();
                        //элемент удален, следующий сдвинулся на текущий индекс
                        i--;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The name must match the file-name pattern that ItemsPage uses for the same ID. Failures are
     * printed and swallowed, so the title can be removed even if the file remains.
     */
    private void deleteIdFile(int id) {
        String fileName = "locallogpage" + id + ".dat";
        try {
            File file = new File(App.getAppDirectory(), fileName);
            if (file.exists())
                file.delete();
        } catch (Exception E) {
            E.printStackTrace();
        }
    }
    /**
     * Acts on the first sent title in list order only. The loop must stop right after removing,
     * because changing the list during a for-each would make the next step throw
     * ConcurrentModificationException.
     */
    public void removeSentPage() {    //удаляем страницу лога, если она помечена как отправленная
        for(LocalLogPageTitle item:Items) {
            if (item.sent) {

                deleteIdFile(item.id);
                Items.remove(item);
                save();
                break;
            }
        }
    }

    /**
     * Clears only the first sent mark, which is the page most recently handed out when only one is
     * outstanding. That page is then returned by the next getUnsentPageItems.
     */
    public void discardSentPage() {   //снимаем пометку Отправлено, если пометка стоит
        for(LocalLogPageTitle item:Items) {
            if (item.sent) {
                item.sent = false;
                save();
                break;
            }
        }
    }

    /**
     * True only when every title other than the current page is marked sent and the current page
     * holds no items.
     */
    public boolean checkLogIsEmpty() {
        boolean logEmpty = true;
        for(LocalLogPageTitle item:Items) {
            if (!item.sent && item.id != _curPage._id) {
                logEmpty = false;
                break;
            }
        }
        logEmpty = logEmpty && (_curPage.count() <= 0);
        return logEmpty;
    }

    //===============================
    private static class ItemsPage extends ItemsStorage<LocalLogItem> {
        private static int _ver = 1;
        /**
         * The maximum number of items per page. add refuses the 201st item by throwing
         * NewPageException, so no page file ever holds more than 200.
         */
        private final int _pageSize = 200;
        private int _id;

        @Override
        public boolean checkFormatVer() {
            return FormatVer == _ver;
        }

        ItemsPage(int id) {
            _id = id;
            Items = new ArrayList<>();
            _FileName = "locallogpage" + _id + ".dat";
            FormatVer = _ver;
            load();
        }

        /**
         * Each accepted item is written to the page file at once. The result is what save returns.
         */
        boolean add(LocalLogItem value) throws NewPageException {
            if (Items.size() >= _pageSize) {
                //вышли за пределы старницы, закрываем текущую
                throw new NewPageException();
            }
            Items.add(value);
            return save();
        }

        boolean remove(int index) {
            if (Items.size() > index) {
                Items.remove(index);
                return save();
            }
            return false;
        }

        /**
         * Removes up to count items starting at index, clamped to the end of the list. For
         * example, with 5 items, index 3 and count 10, count becomes 2 and items 3 and 4 go. An
         * index at or beyond the size returns false and changes nothing.
         */
        boolean remove(int index, int count) {
            if (Items.size() > index) {
                if (Items.size() < index + count)
                    count = Items.size() - index;
                for (int i=0; i<count; i++)
                    Items.remove(index);
                return save();
            }
            return false;
        }

        int count() {
            return Items.size();
        }
    }

    /**
     * Used only inside this class, to signal from ItemsPage.add that the current page is full.
     */
    private static class NewPageException extends Exception{
    }
}
