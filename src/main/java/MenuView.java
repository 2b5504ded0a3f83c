/*
 * Keeps every menu item in one list, holding for each its label and an int record of page, id,
 * type, target, value and max. commit and showPage pick out the current page's item indexes, and
 * the getters and handleKey reach items only through that selection. Items added after the last
 * commit or showPage stay hidden until one of them runs. Selection moves, value changes, page
 * changes and fire presses go to the listener through notify.
 */
import java.util.Vector;

/**
 * Menu model: items on pages, the current page and its selection. Item types: 0 plain, 1 opens the
 * page it names, 2 slider, 3 option cycling through its choices, 4 plain.
 */
public final class MenuView {
    /**
     * Each element is Object[] {label, int[] {page, id, type, target, value, max}}; field reads
     * the int[] by index.
     */
    private final Vector items = new Vector();
    private Listener listener;
    private int page = 1;
    /**
     * Indexes into items of the current page's items in adding order; selectedIndex and the
     * getters' index arguments count within this.
     */
    private int[] pageItems = new int[0];

    /** Labels (a String, or the Object[] choices of an option) and types of every item, any page. */
    Object[] allItems = new Object[0];
    private int[] allTypes = new int[0];

    int selectedIndex;
    int itemCount;
    int maxVisibleItems = 6;

    public MenuView() {
    }

    public MenuView(Listener listener) {
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        // Sends the same flags showPage sends, so a new listener gets the current page at once.
        notify(8 | 0x20, -1, -1);
    }

    public void clear() {
        items.removeAllElements();
    }

    public void addItem(String text, int page, int id, int type) {
        addItem((Object) text, page, id, type, 0, 0, 0);
    }

    public void addItem(String text, int page, int id, int type, int target) {
        addItem((Object) text, page, id, type, target, 0, 0);
    }

    public void addItem(String text, int page, int id, int type, int value, int max) {
        addItem((Object) text, page, id, type, 0, value, max);
    }

    public void addItem(Object[] choices, int page, int id, int type, int value, int count) {
        // Stores count - 1 as max so the value runs 0..count-1; three choices give max 2.
        addItem((Object) choices, page, id, type, 0, value, count - 1);
    }

    private void addItem(Object label, int page, int id, int type, int target, int value, int max) {
        items.addElement(new Object[] {label, new int[] {page, id, type, target, value, max}});
    }

    /** Ends the list and shows the current page again. */
    public void commit() {
        allItems = new Object[items.size()];
        allTypes = new int[items.size()];
        for (int i = 0; i < allItems.length; ++i) {
            allItems[i] = ((Object[]) items.elementAt(i))[0];
            allTypes[i] = field(i, 2);
        }
        // Rebuilds pageItems so new items on the current page show, and resets the selection to 0.
        showPage(page);
    }

    public void showPage(int page) {
        this.page = page;
        int count = 0;
        // Sized for every item, then trimmed: items on pages 1, 2, 1 shown for page 1 give
        // pageItems {0, 2} and itemCount 2.
        int[] found = new int[items.size()];
        for (int i = 0; i < found.length; ++i) {
            if (field(i, 0) == page) {
                found[count++] = i;
            }
        }
        pageItems = new int[count];
        System.arraycopy(found, 0, pageItems, 0, count);
        itemCount = count;
        selectedIndex = 0;
        notify(8 | 0x20, -1, -1);
    }

    public int getCurrentPage() {
        return page;
    }

    public Object[] getItems() {
        Object[] labels = new Object[pageItems.length];
        for (int i = 0; i < labels.length; ++i) {
            labels[i] = ((Object[]) items.elementAt(pageItems[i]))[0];
        }
        return labels;
    }

    public int[] getItemTypes() {
        int[] types = new int[pageItems.length];
        for (int i = 0; i < types.length; ++i) {
            types[i] = field(pageItems[i], 2);
        }
        return types;
    }

    public int[] getAllItemTypes() {
        return allTypes;
    }

    public int getSelectedId() {
        // An empty page leaves selectedIndex 0 with no items, so this returns -1.
        return selectedIndex < pageItems.length ? field(pageItems[selectedIndex], 1) : -1;
    }

    public int getValue(int index) {
        return field(pageItems[index], 4);
    }

    public int getMinValue(int index) {
        return 0;
    }

    public int getMaxValue(int index) {
        return field(pageItems[index], 5);
    }

    /**
     * MenuScreen's codes: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 back to page 1; 64 (the left
     * soft key's yes) is left to the screens. Left and right step an option's value, fire cycles it.
     */
    public void handleKey(int key) {
        if (itemCount == 0) {
            return;
        }
        // The stored record itself, so writing item[4] changes the value getValue returns.
        int[] item = (int[]) ((Object[]) items.elementAt(pageItems[selectedIndex]))[1];
        switch (key) {
            case 1:
            case 2:
                // Adding itemCount - 1 steps back without going negative: with 3 items, up from 0
                // gives (0 + 2) % 3 = 2, down from 2 gives 0.
                selectedIndex = (selectedIndex + (key == 1 ? itemCount - 1 : 1)) % itemCount;
                notify(0x20, -1, -1);
                break;
            case 4:
            case 8:
            case 16:
                if (item[2] == 2 || item[2] == 3) {
                    int step = key == 4 ? -1 : 1;
                    if (item[2] == 3) {
                        // Wraps, fire stepping like right: with max 2, left from 0 gives (0 - 1 +
                        // 2 + 1) % 3 = 2, right from 2 gives 0.
                        item[4] = (item[4] + step + item[5] + 1) % (item[5] + 1);
                    } else {
                        // A slider stops at 0 and max instead of wrapping.
                        item[4] = Math.max(0, Math.min(item[5], item[4] + step));
                    }
                    // Flag 2 for left, 4 for right or fire, with the item's id and new value.
                    notify(key == 4 ? 2 : 4, item[1], item[4]);
                } else if (key == 16 && item[2] == 1) {
                    showPage(item[3]);
                } else if (key == 16) {
                    notify(1, item[1], item[4]);
                }
                break;
            case 32:
                // Pages 1 and 4 ignore back.
                if (page != 1 && page != 4) {
                    showPage(1);
                }
                break;
            default:
                break;
        }
    }

    private int field(int item, int index) {
        return ((int[]) ((Object[]) items.elementAt(item))[1])[index];
    }

    private void notify(int flags, int id, int value) {
        if (listener != null) {
            listener.onMenuAction(flags, page, id, value);
        }
    }
}
