/*
 * Holds what MessageRepository keeps under one menu id. Soft-key descriptors and menu-wide options
 * each go into their own Vector in the order they are added, and MenuScreen reads both when it
 * builds its commands.
 */
package unnamed;

import java.util.Vector;

/**
 * A menu's title, soft keys (CommandDescriptor) and menu-wide options (MessageHeader).
 */
public class MenuDescriptor {

    public String menuId;
    public String title;
    public int style;
    public Vector commands = new Vector();
    public Vector options = new Vector();

    public MenuDescriptor(String menuId, String title, int style) {
        this.menuId = menuId;
        this.title = title;
        this.style = style;
    }

    public void addCommand(CommandDescriptor command) {
        commands.addElement(command);
    }

    public void addOption(MessageHeader option) {
        options.addElement(option);
    }
}
