/*
 * Draws a scrolling list of rows on a Canvas and keeps its commands in step with the repository.
 * Every change to the rows or the selection goes through refresh. While the screen is shown,
 * refresh rebuilds the commands from the menu's descriptors and from the options of the selected
 * row's type, then repaints. Key presses move selectedIndex or fire a command. paint then moves
 * the first drawn row so the selected row stays on screen, measuring each row with rowHeight and
 * its wrapped lines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of rows (image, text, icon) whose soft keys and options come from the MenuDescriptor and
 * MenuEntry options of its menu id in MessageRepository. Every command is handed to
 * commandHandler with this screen.
 */
public class MenuScreen extends Canvas implements CommandListener {

    /** FIRE on a list that does not use its main command. */
    public static final Command selectCommand = new Command("Select", Command.ITEM, 1);
    /** The phone's clear key. */
    public static final Command clearCommand = new Command("Clear", Command.ITEM, 1);
    /**
     * The key code keyPressed checks before any game action; it sends clearCommand.
     */
    private static final int CLEAR_KEY = -8;
    /**
     * Index into rows of the highlighted row; it stays 0 when the list is empty.
     */
    public int selectedIndex = 0;
    /**
     * When true, FIRE sends mainCommand, otherwise selectCommand.
     */
    public boolean useDefault = true;
    /**
     * Receives every command with this screen as the Displayable; while null, commands are
     * dropped.
     */
    public CommandListener commandHandler;
    private String menuId;
    private boolean wrapText;
    private Vector rows = new Vector();
    /**
     * The Command objects currently added to the screen, in the order updateCommands built them.
     */
    private Vector commands = new Vector();
    /**
     * The command built from the last MAIN descriptor; FIRE sends it when useDefault is true.
     */
    private Command mainCommand;
    /**
     * Index of the first row drawn; paint moves it so the selected row fits.
     */
    private int top = 0;

    private static class Row {
        String text;
        Image image;
        Image icon;
        int rowType;
    }

    /**
     * wrapText is true for the text lists, whose long rows are wrapped over several lines.
     */
    public MenuScreen(boolean wrapText, String menuId) {
        this.wrapText = wrapText;
        this.menuId = menuId;
        // Soft-key presses come back through commandAction below and are forwarded from there.
        setCommandListener(this);
    }

    public int itemCount() {
        return rows.size();
    }

    public String itemText(int index) {
        if (index < 0 || index >= rows.size()) {
            return null;
        }
        return ((Row) rows.elementAt(index)).text;
    }

    public void clear() {
        rows.removeAllElements();
        selectedIndex = 0;
        top = 0;
        // The commands stay until rows are added again, so a list refilled is not redrawn bare.
        repaint();
    }

    public void addItem(String text, Image image, Object extra, Image icon, int rowType) {
        Row row = new Row();
        row.text = text;
        row.image = image;
        row.icon = icon;
        row.rowType = rowType;
        rows.addElement(row);
        refresh();
    }

    public void removeItem(int index) {
        if (index < 0 || index >= rows.size()) {
            return;
        }
        rows.removeElementAt(index);
        // Pulls the selection back inside the list: with rows 0..2 selected at 2, removing row 2
        // leaves 2 rows and selects 1. An emptied list keeps selectedIndex 0.
        if (selectedIndex >= rows.size() && selectedIndex > 0) {
            selectedIndex = rows.size() - 1;
        }
        refresh();
    }

    /**
     * A false select or an index out of range changes nothing. scroll only moves top up; scrolling
     * down is left to paint.
     */
    public void selectItem(int index, boolean select, boolean scroll) {
        if (!select || index < 0 || index >= rows.size()) {
            return;
        }
        selectedIndex = index;
        if (scroll && index < top) {
            top = index;
        }
        refresh();
    }

    public void commandAction(Command c, Displayable d) {
        if (commandHandler != null) {
            commandHandler.commandAction(c, this);
        }
    }

    protected void showNotify() {
        // refresh skips updateCommands while the screen is hidden, so the commands are read here
        // when it appears.
        updateCommands();
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == CLEAR_KEY) {
            commandAction(clearCommand, this);
            return;
        }
        // The clear key is tested first because it is matched on the raw key code, not a game
        // action. UP and DOWN stop at the ends without wrapping.
        int action = getGameAction(keyCode);
        if (action == UP && selectedIndex > 0) {
            selectedIndex--;
        } else if (action == DOWN && selectedIndex < rows.size() - 1) {
            selectedIndex++;
        } else if (action == FIRE) {
            // Commands are rebuilt first so mainCommand matches the current menu descriptor before
            // it is sent.
            updateCommands();
            Command fire = useDefault ? mainCommand : selectCommand;
            if (fire != null) {
                commandAction(fire, this);
            }
            return;
        } else {
            // Other keys return without a repaint.
            return;
        }
        refresh();
    }

    private void refresh() {
        if (isShown()) {
            updateCommands();
        }
        repaint();
    }

    /**
     * Reads the soft keys, the menu's options and the options of the selected row's type from the
     * repository; the commands are replaced only when their labels change.
     */
    private synchronized void updateCommands() {
        // Builds the wanted list in this order: soft keys in descriptor order (BACK kind as
        // Command.BACK, any other as OK), then the menu-wide options, then the selected row type's
        // options.
        MessageRepository repo = MessageRepository.getInstance();
        MenuDescriptor menu = repo.getMenu(menuId);
        Vector wanted = new Vector();
        Command main = null;
        if (menu != null) {
            for (int i = 0; i < menu.commands.size(); i++) {
                CommandDescriptor cd = (CommandDescriptor) menu.commands.elementAt(i);
                Command c = new Command(cd.label, cd.kind == CommandDescriptor.BACK ? Command.BACK : Command.OK, 1);
                if (cd.kind == CommandDescriptor.MAIN) {
                    main = c;
                }
                wanted.addElement(c);
            }
            addOptions(wanted, menu.options);
        }
        if (selectedIndex >= 0 && selectedIndex < rows.size()) {
            // Only the selected row's type counts, so moving between rows of different types
            // changes the options menu.
            addOptions(wanted, repo.getOptions(menuId, ((Row) rows.elementAt(selectedIndex)).rowType));
        }
        // When labels and types match position by position, the existing Command objects and
        // mainCommand are kept as they are.
        if (sameLabels(wanted)) {
            return;
        }
        for (int i = 0; i < commands.size(); i++) {
            removeCommand((Command) commands.elementAt(i));
        }
        commands = wanted;
        mainCommand = main;
        for (int i = 0; i < commands.size(); i++) {
            addCommand((Command) commands.elementAt(i));
        }
    }

    private void addOptions(Vector wanted, Vector options) {
        for (int i = 0; i < options.size(); i++) {
            // Options get type SCREEN and priority 2, after the soft keys, which have priority 1.
            wanted.addElement(new Command(((MessageHeader) options.elementAt(i)).label, Command.SCREEN, 2));
        }
    }

    private boolean sameLabels(Vector wanted) {
        // The comparison goes by position, so the same labels in a new order count as a change.
        if (wanted.size() != commands.size()) {
            return false;
        }
        for (int i = 0; i < wanted.size(); i++) {
            Command a = (Command) wanted.elementAt(i);
            Command b = (Command) commands.elementAt(i);
            if (!a.getLabel().equals(b.getLabel()) || a.getCommandType() != b.getCommandType()) {
                return false;
            }
        }
        return true;
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        Font font = Font.getDefaultFont();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        // Keeps top at or above the selection after a move up or after selectItem.
        if (selectedIndex < top) {
            top = selectedIndex;
        }
        // Moves the first drawn row down until the selected row fits on the screen.
        while (top < selectedIndex && rowsHeight(font, width, top, selectedIndex) > height) {
            top++;
        }
        int y = 0;
        // Rows are drawn until y reaches the height, so the last drawn row may be cut off at the
        // bottom.
        for (int i = top; i < rows.size() && y < height; i++) {
            Row row = (Row) rows.elementAt(i);
            int rowHeight = rowHeight(font, width, row);
            if (i == selectedIndex) {
                g.setColor(0x3060C0);
                g.fillRect(0, y, width, rowHeight);
            }
            // The selected row is white text on a blue bar; the others are black on white.
            g.setColor(i == selectedIndex ? 0xFFFFFF : 0x000000);
            int x = 2;
            if (row.image != null) {
                g.drawImage(row.image, x, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                x += row.image.getWidth() + 2;
            }
            if (row.icon != null) {
                g.drawImage(row.icon, width - 2, y + rowHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
            }
            Vector lines = lines(font, textWidth(width, row), row.text);
            // Centres the block of lines in the row: a 36-pixel row with one 14-pixel line starts
            // the text 11 pixels down.
            int textY = y + (rowHeight - lines.size() * font.getHeight()) / 2;
            for (int j = 0; j < lines.size(); j++) {
                g.drawString((String) lines.elementAt(j), x, textY, Graphics.LEFT | Graphics.TOP);
                textY += font.getHeight();
            }
            y += rowHeight;
        }
    }

    private int rowsHeight(Font font, int width, int from, int to) {
        int total = 0;
        // Both ends are included, so the selected row itself must fit.
        for (int i = from; i <= to; i++) {
            total += rowHeight(font, width, (Row) rows.elementAt(i));
        }
        return total;
    }

    private int rowHeight(Font font, int width, Row row) {
        // The tallest of the text block, the image and the icon, plus 4 pixels. Example: two
        // 14-pixel lines (28) next to a 32-pixel image give 36.
        int h = lines(font, textWidth(width, row), row.text).size() * font.getHeight();
        if (row.image != null && row.image.getHeight() > h) {
            h = row.image.getHeight();
        }
        if (row.icon != null && row.icon.getHeight() > h) {
            h = row.icon.getHeight();
        }
        return h + 4;
    }

    private int textWidth(int width, Row row) {
        // A 2-pixel margin on each side, less each image or icon and its 2-pixel gap. Example:
        // width 176, image 16, icon 12 gives 172 − 18 − 14 = 140.
        int w = width - 4;
        if (row.image != null) {
            w -= row.image.getWidth() + 2;
        }
        if (row.icon != null) {
            w -= row.icon.getWidth() + 2;
        }
        return w;
    }

    /**
     * The text as drawn: one line, or on a text list the words wrapped to the width.
     */
    private Vector lines(Font font, int width, String text) {
        // A null text is drawn as one empty line.
        Vector lines = new Vector();
        if (text == null) {
            text = "";
        }
        if (!wrapText) {
            lines.addElement(text);
            return lines;
        }
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastSpace = -1;
            // Grows the line one character at a time while it still fits and no newline comes;
            // lastSpace remembers the last break point.
            while (end < text.length() && text.charAt(end) != '\n'
                    && font.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // Breaks at the last space when the text goes on past the width. Example: "hello
            // world" with room for 8 characters stops at 'r' and breaks at the space, giving
            // "hello", then "world".
            if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            } else if (end == start && text.charAt(start) != '\n') {
                end++;
            }
            lines.addElement(text.substring(start, end));
            start = end;
            // Drops the single space or newline at the break; two newlines in a row give a blank
            // line between.
            if (start < text.length() && (text.charAt(start) == ' ' || text.charAt(start) == '\n')) {
                start++;
            }
        }
        // Text that is empty on a text list still gets one line, so every row has a height.
        if (lines.isEmpty()) {
            lines.addElement("");
        }
        return lines;
    }
}
