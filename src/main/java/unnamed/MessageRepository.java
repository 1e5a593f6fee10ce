package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the menu definitions that MenuScreen and ImageLoader read: descriptors by menu id and the
 * entries of every menu.
 */
public class MessageRepository {

    /**
     * One shared instance, made on the first getInstance call.
     */
    private static MessageRepository instance;
    private Hashtable menus = new Hashtable();
    private Vector entries = new Vector();

    public static synchronized MessageRepository getInstance() {
        if (instance == null) {
            instance = new MessageRepository();
        }
        return instance;
    }

    public synchronized void reset() {
        menus.clear();
        entries.removeAllElements();
    }

    public synchronized void addMenu(MenuDescriptor menu) {
        // A menu with an id already stored replaces the earlier one.
        menus.put(menu.menuId, menu);
    }

    public synchronized void removeMenu(String menuId) {
        menus.remove(menuId);
    }

    public synchronized MenuDescriptor getMenu(String menuId) {
        return (MenuDescriptor) menus.get(menuId);
    }

    public synchronized void addEntry(MenuEntry entry) {
        // Nothing checks for duplicates. If two entries share a menu id and id, removeEntry
        // removes only the first.
        entries.addElement(entry);
    }

    /**
     * Removes the stored entry with the same menu id and id as the given one.
     */
    public synchronized void removeEntry(MenuEntry entry) {
        for (int i = 0; i < entries.size(); i++) {
            MenuEntry stored = (MenuEntry) entries.elementAt(i);
            // Every stored entry needs a non-null menuId and id, or this comparison throws.
            if (stored.menuId.equals(entry.menuId) && stored.id.equals(entry.id)) {
                entries.removeElementAt(i);
                return;
            }
        }
    }

    public synchronized Vector getEntries(String menuId) {
        // The Vector is new, but the entries in it are the stored objects.
        Vector result = new Vector();
        for (int i = 0; i < entries.size(); i++) {
            MenuEntry entry = (MenuEntry) entries.elementAt(i);
            if (entry.menuId.equals(menuId)) {
                result.addElement(entry);
            }
        }
        return result;
    }

    /**
     * The options of the menu's entries whose row type is the given one.
     */
    public synchronized Vector getOptions(String menuId, int rowType) {
        Vector result = new Vector();
        Vector menuEntries = getEntries(menuId);
        // Options come in entry order, then in each entry's own order. Duplicates are kept.
        for (int i = 0; i < menuEntries.size(); i++) {
            MenuEntry entry = (MenuEntry) menuEntries.elementAt(i);
            if (entry.rowType == rowType) {
                for (int j = 0; j < entry.options.size(); j++) {
                    result.addElement(entry.options.elementAt(j));
                }
            }
        }
        return result;
    }
}
