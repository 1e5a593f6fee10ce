/*
 * Tests the Template Messages screen of MainUI after a default English first start. It covers the
 * three default templates; adding, editing and deleting one; reloading the defaults; and how
 * ResourceReader.formatMessage fills placeholders from the owner's profile record. start opens the
 * message list once, and the tests run in name order on it. Each test checks both the list and
 * what a fresh DataStore reads back from storage.
 */
package com.galnotro.appengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.BluetoothEngine;
import unnamed.DataStore;
import unnamed.DeviceInfo;
import unnamed.ResourceReader;

/**
 * Template Messages: defaults, new, change, delete; placeholders and the owner's profile.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TemplatesTest extends MidletHarness {

    @BeforeClass
    public static void start() throws Exception {
        startMidlet(true);
        walkFirstStart();
        openMain("Template Messages");
        waitFor(ui.messageList);
        // settle lets the list finish filling before a_ counts its rows.
        settle();
    }

    private static List stored() throws Exception {
        // A new DataStore reads storage again, so the check covers what was persisted rather than
        // the list on screen.
        return Arrays.asList(new DataStore().getMessages());
    }

    @Test
    public void a_theDefaultTemplatesAreListedRaw() throws Exception {
        assertEquals(3, ui.messageList.itemCount());
        // In the list the placeholders stay unfilled.
        assertEquals("Hi {device}! Greetings from {first} {last}.", ui.messageList.itemText(2));
    }

    @Test
    public void b_newMessageIsStoredAndListed() throws Exception {
        choose("New Message");
        waitFor(ui.messageInput);
        ui.messageInput.setString("See you at 8");
        choose("OK");
        waitFor(ui.messageList);
        settle();
        // A new template is listed first, ahead of the defaults.
        assertEquals("See you at 8", ui.messageList.itemText(0));
        assertTrue(stored().contains("See you at 8"));
    }

    @Test
    public void c_changeReplacesTheSelectedText() throws Exception {
        // FIRE on the selected row opens editBox, filled with that row's text.
        ui.messageList.selectItem(0, true, true);
        press(Canvas.FIRE);
        waitFor(ui.editBox);
        assertEquals("See you at 8", ui.editBox.getString());
        ui.editBox.setString("See you at 9");
        choose("OK");
        waitFor(ui.messageList);
        settle();
        assertEquals("See you at 9", ui.messageList.itemText(0));
        // Editing replaces the old text in storage rather than adding a second one.
        assertFalse(stored().contains("See you at 8"));
    }

    @Test
    public void d_deleteAsksThenRemoves() throws Exception {
        // A device on the device list, selected there, is not deleted with the template.
        ui.store.saveDevice(new DeviceInfo("0B10000000F1", "Kept", 0x200, 1, false));
        ui.display.callSerially(ui.refreshTask);
        settle();
        ui.messageList.selectItem(0, true, true);
        choose("Delete");
        waitFor(ui.deleteConfirmForm);
        // Cancel returns to the list and leaves the template stored.
        choose("Cancel");
        waitFor(ui.messageList);
        assertTrue(stored().contains("See you at 9"));
        choose("Delete");
        waitFor(ui.deleteConfirmForm);
        choose("OK");
        waitFor(ui.messageList);
        settle();
        assertFalse(stored().contains("See you at 9"));
        // After the delete, only the three defaults remain.
        assertEquals(3, ui.messageList.itemCount());
        assertNotNull(ui.store.getDevice("0B10000000F1"));
    }

    @Test
    public void e_defaultsAreLoadedOnlyIntoAnEmptyStore() throws Exception {
        ui.store.resources.setLanguage(1);
        // With templates already stored, setLanguage(1) adds no French defaults and the count
        // stays at 3.
        assertEquals(3, ui.store.getMessageCount());
        String[] all = ui.store.getMessages();
        for (int i = 0; i < all.length; i++) {
            ui.store.deleteMessage(all[i]);
        }
        // Now that the store is empty, the same call loads the French defaults.
        ui.store.resources.setLanguage(1);
        assertTrue(stored().contains("Salut {device} ! Bonjour de la part de {first} {last}."));
    }

    @Test
    public void f_placeholdersTakeTheProfileNamesOrTheDefaults() throws Exception {
        // With no profile record, the model falls back to "Nokia 6230" and the names to
        // defaultFirstName and defaultLastName, while {device} takes "Bob".
        ui.loadProfile();
        assertEquals("Nokia 6230", ui.phoneModel);
        assertEquals("Hi Bob! Greetings from defaultFirstName defaultLastName.",
                ResourceReader.formatMessage("Hi {device}! Greetings from {first} {last}.", ui.phoneModel, "Bob",
                        ui.firstName, ui.lastName, ui.ownerNote));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("A01");
        // After the leading string, a count of 2 is written, then two key and value pairs; the
        // assertion at 604 shows they are read back as the first and last names.
        out.writeInt(2);
        out.writeUTF("02");
        out.writeUTF("Ada");
        out.writeUTF("03");
        out.writeUTF("Lovelace");
        RecordStore profile = RecordStore.openRecordStore("profile", true);
        profile.addRecord(bytes.toByteArray(), 0, bytes.size());
        profile.closeRecordStore();
        ui.loadProfile();
        // Once a profile is stored, phoneModel comes from BluetoothEngine.getPhoneModel instead of
        // the fallback.
        assertEquals(BluetoothEngine.getPhoneModel(), ui.phoneModel);
        // The expected text ends with "Bob", so {note} adds nothing here.
        assertEquals(ui.phoneModel + ": Ada Lovelace, Bob", ResourceReader.formatMessage("{model}: {first} {last}, {device}{note}",
                ui.phoneModel, "Bob", ui.firstName, ui.lastName, ui.ownerNote));
    }
}
