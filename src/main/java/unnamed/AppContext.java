package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Shows the screens and keeps the history that back() returns through. Showing a screen that is
 * already in the history goes back to it; an alert shown alone is not part of the history.
 */
public class AppContext {

    private static AppContext instance;
    public Display display;
    private Displayable current;
    private Vector history = new Vector();

    public static synchronized AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    public synchronized void show(Displayable next) {
        // An alert is shown over the current screen without entering the history, so back() never
        // returns to an alert.
        if (next instanceof Alert) {
            display.setCurrent(next);
            return;
        }
        // Showing the screen on display again changes nothing (MIDP); MicroEmulator would hide a
        // form that stays current.
        boolean shown = next == current;
        remember(next);
        if (!shown) {
            display.setCurrent(next);
        }
    }

    /**
     * Shows the alert, then next when the alert is dismissed. The alert waits for the screens
     * already on their way to the display, so that none of them covers it.
     */
    public synchronized void show(final Displayable next, final Alert alert) {
        remember(next);
        display.callSerially(new Runnable() {

            public void run() {
                display.setCurrent(alert, next);
            }
        });
    }

    public synchronized void back() {
        if (history.isEmpty()) {
            return;
        }
        // Returns to the latest remembered screen and drops it from the history; with an empty
        // history nothing changes.
        current = (Displayable) history.lastElement();
        history.removeElementAt(history.size() - 1);
        display.setCurrent(current);
    }

    public synchronized void reset() {
        history.removeAllElements();
        // After a reset, the next screen shown starts a new history, because remember() adds
        // nothing while current is null.
        current = null;
    }

    private void remember(Displayable next) {
        int index = history.indexOf(next);
        if (index >= 0) {
            // Going back to a screen in the history drops it and every screen after it. For
            // example, history [A, B, C] and showing B leaves [A], with B current.
            history.setSize(index);
        } else if (current != null && current != next) {
            history.addElement(current);
        }
        current = next;
    }
}
