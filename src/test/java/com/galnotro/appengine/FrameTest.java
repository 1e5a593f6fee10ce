/*
 * Drives MainUI, started once for the whole class on the emulated bluetooth stack, through first
 * start, Parameters, About, Help, a pause and resume, and Exit. The tests run in name order and
 * share one MIDlet, so each test begins on the screen the previous one left. Later tests also
 * depend on earlier settings: the French picked in a_ is replaced by Italian in b_, and c_ through
 * e_ then choose commands by their Italian labels.
 */
package com.galnotro.appengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import unnamed.BluetoothEngine;
import unnamed.DataStore;
import unnamed.StatisticsStore;

/**
 * Start, first-start pickers, main list, Parameters, About, Help and Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrameTest extends MidletHarness {

    @BeforeClass
    public static void start() throws Exception {
        startMidlet(true);
    }

    @Test
    public void a_firstStartShowsSoundConflictThenWalksPickersToMainList() throws Exception {
        // No audio device here: the sound-conflict alert comes first, over the language picker.
        waitForAlert("media player");
        // The alert covers the language picker, so dismissing it must lead back to languageForm.
        dismiss(ui.languageForm);
        // Selecting index 1 and calling itemStateChanged directly makes the pick as the screen's
        // listener would; index 1 is stored as language 1.
        ui.languagePicker.setSelectedIndex(1, true);
        ui.itemStateChanged(ui.languagePicker);
        waitFor(ui.countryForm);
        ui.countryPicker.setSelectedIndex(1, true);
        // Unlike the language picker, the country picker is confirmed with its Select command.
        choose("Select");
        waitFor(ui.mainList);
        assertEquals("Qui est là ?", ui.mainList.itemText(0));
        DataStore stored = new DataStore();
        assertFalse(stored.isFirstStart());
        assertEquals(1, stored.getLanguage());
        assertEquals(1, stored.getCountry());
        // The templates stored before the pick, in English, are replaced by the French defaults.
        assertEquals(3, stored.getMessageCount());
        assertEquals("Salut {device} ! Bonjour de la part de {first} {last}.", stored.getMessages()[2]);
    }

    @Test
    public void b_parametersSaveAndRelabelTheMainList() throws Exception {
        openMain("Paramètres");
        waitFor(ui.settingsForm);
        // The form is shown twice over: it must still take keys.
        access().keyPressed(ui.mainList.getKeyCode(Canvas.DOWN));
        settle();
        // Index 2 becomes language 2, whose labels are the Italian ones asserted below; vibrate
        // index 1 is stored as vibrate off.
        ui.languageChoice.setSelectedIndex(2, true);
        ui.vibrateChoice.setSelectedIndex(1, true);
        ui.volumeGauge.setValue(3);
        choose("OK");
        waitFor(ui.mainList);
        assertEquals("Vediamo chi é!", ui.mainList.itemText(0));
        assertEquals(1, ui.mainList.selectedIndex);
        DataStore stored = new DataStore();
        assertEquals(2, stored.getLanguage());
        assertEquals(3, stored.getVolume());
        assertFalse(stored.isVibrateOn());
    }

    @Test
    public void c_aboutShowsTheVersionAndBackReturns() throws Exception {
        waitFor(ui.mainList);
        choose("Informazioni su…");
        Form about = (Form) waitForForm("Informazioni su…");
        // text joins every item, so the version is found whichever item holds it.
        assertTrue(text(about).indexOf("Version 1.0.0") >= 0);
        choose("Indietro");
        waitFor(ui.mainList);
    }

    @Test
    public void d_helpShowsTheTextOfTheLanguage() throws Exception {
        choose("Aiuto");
        Form help = (Form) waitForForm("Aiuto");
        assertTrue(text(help).indexOf("Con BlueMingle individui") >= 0);
        choose("Indietro");
        waitFor(ui.mainList);
    }

    /**
     * By name order, da_ runs after d_ and before e_, so it acts on the Italian main list before
     * Exit.
     */
    @Test
    public void da_resumeAfterPauseStopsTheEngineOfTheFirstStart() throws Exception {
        BluetoothEngine first = ui.engine;
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(ui);
        midlet.pauseApp();
        midlet.startApp();
        // The private running flag is read by reflection: the engine from first start must be
        // stopped and the new ui.engine must be running.
        Field running = BluetoothEngine.class.getDeclaredField("running");
        running.setAccessible(true);
        assertFalse(running.getBoolean(first));
        assertTrue(running.getBoolean(ui.engine));
        // Restarting raises the media-player alert again, this time over the main list.
        waitForAlert("media player");
        dismiss(ui.mainList);
    }

    /**
     * The test passes only if its last line throws, which proves Exit closed the store.
     */
    @Test(expected = RecordStoreNotOpenException.class)
    public void e_exitEndsTheMidletAndClosesTheStore() throws Exception {
        choose("Chiudi");
        // No send was under way: the engine's shutdown cancels nothing.
        Thread.sleep(2500);
        assertEquals(0, StatisticsStore.getInstance().skipCount);
        // Once the store is closed, this call throws the expected RecordStoreNotOpenException.
        ui.store.getMessageCount();
    }

    /**
     * Polls up to 100 times at 50 ms (about 5 s) for a Form with this title; on timeout,
     * assertEquals fails and shows the title that is on screen.
     */
    private static javax.microedition.lcdui.Displayable waitForForm(String title) throws InterruptedException {
        for (int i = 0; i < 100 && !(current() instanceof Form && title.equals(current().getTitle())); i++) {
            Thread.sleep(50);
        }
        assertEquals(title, current().getTitle());
        return current();
    }

    private static String text(Form form) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            // Every item is cast to StringItem, so a form holding any other kind of item fails
            // with ClassCastException.
            sb.append(((StringItem) form.get(i)).getText());
        }
        return sb.toString();
    }
}
