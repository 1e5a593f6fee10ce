package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Builds menus from the repository and picks the images of the device list.
 */
public class ImageLoader {

    private static final int MAJOR_COMPUTER = 0x0100;
    private static final int MAJOR_PHONE = 0x0200;
    private DataStore store;

    public ImageLoader(DataStore store) {
        this.store = store;
    }

    /**
     * The menu's screen with its title and one row per entry that has a label.
     */
    public MenuScreen createMenu(String menuId, boolean wrapText) {
        MessageRepository repo = MessageRepository.getInstance();
        MenuScreen menu = new MenuScreen(wrapText, menuId);
        MenuDescriptor descriptor = repo.getMenu(menuId);
        if (descriptor != null) {
            menu.setTitle(descriptor.title);
        }
        Vector entries = repo.getEntries(menuId);
        for (int i = 0; i < entries.size(); i++) {
            MenuEntry entry = (MenuEntry) entries.elementAt(i);
            // Entries without a label get no row, so row positions can differ from entry
            // positions.
            if (entry.label != null && entry.label.length() > 0) {
                // An entry without an image id, or whose image is missing, gets a row without an
                // image.
                Image image = entry.imageId == null ? null : store.getImage(entry.imageId);
                menu.addItem(entry.label, image, null, null, entry.rowType);
            }
        }
        return menu;
    }

    /**
     * By the device's major class: phone, computer or any other device.
     */
    public Image getDeviceImage(DeviceInfo device) {
        // 0x1F00 keeps bits 8 to 12; for example, a class of 0x020C gives 0x0200, a phone.
        int major = device.deviceClass & 0x1F00;
        if (major == MAJOR_PHONE) {
            return store.getImage("30");
        } else if (major == MAJOR_COMPUTER) {
            return store.getImage("31");
        }
        return store.getImage("32");
    }

    /**
     * Out of range (signal 0), in range, or in range and paired.
     */
    public Image getSignalIcon(boolean paired, int signal) {
        if (signal == 0) {
            return store.getImage("33");
        }
        return store.getImage(paired ? "35" : "34");
    }
}
