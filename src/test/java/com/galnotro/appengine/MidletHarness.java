package com.galnotro.appengine;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Runs MainUI in MicroEmulator in this JVM (one MIDlet a test class) and drives it as a user:
 * keys and the commands its screens offer.
 */
public abstract class MidletHarness {

    /**
     * This is set by startMidlet, one MIDlet per test class.
     */
    protected static MainUI ui;

    /** Starts the MIDlet; with bluetooth, on BlueCove's emulated stack, else with no stack. */
    protected static void startMidlet(boolean bluetooth) throws Exception {
        // The system property lasts across test classes, so the in-process BlueCove server starts
        // only once per JVM.
        if (bluetooth && System.getProperty("bluecove.stack") == null) {
            System.setProperty("bluecove.stack", "emulator");
            EmulatorTestsHelper.startInProcessServer();
        }
        // With the system class loader, the MIDlet's class is the MainUI the tests see, so the
        // cast below holds. The JAD must already be built in target.
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad",
                new File("target/BlueMingle.jad").getAbsolutePath(), MainUI.class.getName()});
        ui = (MainUI) MIDletBridge.getCurrentMIDlet();
    }

    /** Walks the first start (sound-conflict alert, pickers left as they are) to the main list. */
    protected static void walkFirstStart() throws InterruptedException {
        waitForAlert("media player");
        // The pickers are left at their first entries.
        dismiss(ui.languageForm);
        choose("Select");
        waitFor(ui.countryForm);
        choose("Select");
        waitFor(ui.mainList);
    }

    protected static Displayable current() {
        return Display.getDisplay(ui).getCurrent();
    }

    protected static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(ui).getDisplayAccess();
    }

    protected static void waitFor(Displayable screen) throws InterruptedException {
        // This waits up to 10 s (200 polls at 50 ms) and then fails, naming both screens.
        for (int i = 0; i < 200 && current() != screen; i++) {
            Thread.sleep(50);
        }
        if (current() != screen) {
            fail("expected " + title(screen) + " but " + title(current()) + " is shown");
        }
    }

    /** Waits for an alert whose text holds the given text. */
    protected static Alert waitForAlert(String text) throws InterruptedException {
        // This waits up to 20 s. An alert with null text never matches.
        for (int i = 0; i < 400; i++) {
            Displayable d = current();
            if (d instanceof Alert && ((Alert) d).getString() != null && ((Alert) d).getString().indexOf(text) >= 0) {
                return (Alert) d;
            }
            Thread.sleep(50);
        }
        fail("no alert with '" + text + "'; shown: " + title(current()));
        // This line is never reached, because fail throws.
        return null;
    }

    /**
     * Dismisses the alert on screen and waits for the screen that follows it. The display changes
     * already queued run first, so a queued show cannot bring the dismissed alert back.
     */
    protected static void dismiss(Displayable next) throws InterruptedException {
        // Queued display changes run first, so a queued show cannot bring the alert back after the
        // dismiss.
        settle();
        access().commandAction(Alert.DISMISS_COMMAND, current());
        waitFor(next);
        // Work the next screen queued on showing runs before the caller goes on.
        settle();
    }

    /** Chooses the command with this label that the screen on display offers. */
    protected static void choose(String label) {
        Displayable screen = current();
        Vector commands = commands(screen);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            // Labels must match exactly, and the first match wins.
            if (c.getLabel().equals(label)) {
                access().commandAction(c, screen);
                return;
            }
        }
        StringBuffer offered = new StringBuffer();
        for (int i = 0; i < commands.size(); i++) {
            offered.append(" [").append(((Command) commands.elementAt(i)).getLabel()).append(']');
        }
        fail(title(screen) + " offers no " + label + ", only" + offered);
    }

    protected static Vector commands(Displayable screen) {
        try {
            // getCommands is not public, so it is called by reflection. Any failure becomes an
            // AssertionError.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector) m.invoke(screen);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Presses the key of a game action (Canvas.FIRE, UP, DOWN) on the screen on display. */
    protected static void press(int gameAction) {
        // A screen that is not a Canvas throws ClassCastException here. Null gets through the cast
        // and fails the assertNotNull.
        Canvas canvas = (Canvas) current();
        assertNotNull(canvas);
        access().keyPressed(canvas.getKeyCode(gameAction));
    }

    /** Opens a row of the main list by its label. */
    protected static void openMain(String label) throws InterruptedException {
        waitFor(ui.mainList);
        for (int i = 0; i < ui.mainList.itemCount(); i++) {
            if (ui.mainList.itemText(i).equals(label)) {
                // The row is selected and then fired, as a user would do.
                ui.mainList.selectItem(i, true, true);
                press(Canvas.FIRE);
                return;
            }
        }
        fail("no row " + label);
    }

    /** Waits for the tasks queued on the UI thread before this call. */
    protected static void settle() throws InterruptedException {
        // An array lets the anonymous Runnable set the flag on a final local.
        final boolean[] done = {false};
        // callSerially runs after the events queued before it, so the flag means those have run.
        Display.getDisplay(ui).callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        // This gives up silently after 5 s.
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(50);
        }
    }

    private static String title(Displayable d) {
        if (d instanceof Alert) {
            return "alert '" + ((Alert) d).getString() + "'";
        }
        return d == null ? "nothing" : d.getClass().getName() + " " + d.getTitle();
    }
}
