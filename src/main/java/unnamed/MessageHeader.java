package unnamed;

/**
 * An option of a menu's options list; rowType ties it to the rows of that type (0 for a menu-wide
 * option).
 */
public class MessageHeader {

    public String id;
    public String menuId;
    /**
     * Null for options made with the three-argument constructor.
     */
    public String entryId;
    public int rowType;
    public String label;

    public MessageHeader(String id, String menuId, String label) {
        this(id, menuId, null, 0, label);
    }

    public MessageHeader(String id, String menuId, String entryId, int rowType, String label) {
        this.id = id;
        this.menuId = menuId;
        this.entryId = entryId;
        this.rowType = rowType;
        this.label = label;
    }
}
