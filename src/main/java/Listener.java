/**
 * Receives menu events: flags 1 an item activated, 2/4 an option's value went down/up, 8 the page's
 * items changed, 0x20 the selection moved. Only 1, 2 and 4 carry the item's id and value; the
 * others pass id -1.
 */
public interface Listener {
    void onMenuAction(int flags, int page, int id, int value);
}
