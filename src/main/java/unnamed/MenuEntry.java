package unnamed;

import java.util.Vector;

/**
 * A row of a menu (when it has a label) and the holder of the options offered on rows of its row
 * type.
 */
public class MenuEntry {

    public String menuId;
    public String id;
    public int rowType;
    public String label;
    public String imageId;
    /**
     * Options offered on every row of this entry's rowType in its menu, as gathered by
     * MessageRepository.getOptions.
     */
    public Vector options = new Vector();

    public MenuEntry(String menuId, String id, int rowType, String label, String imageId,
            String iconId, String extra) {
        this.menuId = menuId;
        this.id = id;
        this.rowType = rowType;
        this.label = label;
        this.imageId = imageId;
    }

    /**
     * Same as the full constructor, with no image, icon or extra.
     */
    public MenuEntry(String menuId, String id, int rowType, String label) {
        this(menuId, id, rowType, label, null, null, null);
    }

    public void addOption(MessageHeader option) {
        options.addElement(option);
    }
}
