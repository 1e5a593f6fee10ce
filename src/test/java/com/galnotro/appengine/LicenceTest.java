/*
 * Checks MainUI's licensing after a default first start. It covers the trial text on the licence
 * form, key entry, the key read from a vCard phone book through the PIM stub, buying online or by
 * premium SMS, LicenseManager's key parsing and trial rules, the licence form shown in place of
 * guarded screens once the trial ends, and Update. Tests run in name order on one MIDlet. The
 * LicenseManager singleton and the "license" record store carry state between tests, so f_
 * overwrites the record that e_ reloaded.
 */
package com.galnotro.appengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.DeviceInfo;
import unnamed.LicenseManager;

/**
 * The licence form, key entry, the phone-book key, buying, the trial gate and Update.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenceTest extends MidletHarness {

    /**
     * 86,400,000 ms. The L keeps products such as 30 * DAY = 2,592,000,000 in long; that value is
     * above the int maximum of 2,147,483,647.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * The tests check this manager after driving the UI, so they rely on getInstance returning the
     * same manager the MIDlet uses.
     */
    private static LicenseManager licence = LicenseManager.getInstance();

    @BeforeClass
    public static void start() throws Exception {
        startMidlet(true);
        // The pickers are left at their defaults, so the English labels such as "License..."
        // apply.
        walkFirstStart();
    }

    /**
     * Item 0 of the licence form holds the status and expiry, and item 1 holds the order number.
     */
    private static String text(int index) {
        return ((StringItem) ui.licenseForm.get(index)).getText();
    }

    @Test
    public void a_licenceFormShowsTheTrialAndTheOrderNumber() throws Exception {
        choose("License...");
        waitFor(ui.licenseForm);
        Calendar end = Calendar.getInstance();
        // The expected expiry is now plus 30 days, formatted with the UI's own formatDate so that
        // only the date has to match.
        end.setTime(new Date(System.currentTimeMillis() + 30 * DAY));
        assertEquals("License: trial.\nExpiration: " + ui.formatDate(end), text(0));
        // Exactly eight digits must follow the colon, with no space between.
        assertTrue(text(1), text(1).matches("Your order number:[0-9]{8}"));
    }

    @Test
    public void b_anEmptyOrAWrongKeyIsRefused() throws Exception {
        ui.pinField.setString("");
        ui.itemStateChanged(ui.pinField);
        waitForAlert("Please, enter an activation key.");
        dismiss(ui.licenseForm);
        // The key is well formed but is refused for this phone.
        ui.pinField.setString("2030-1231-000000");
        ui.itemStateChanged(ui.pinField);
        waitForAlert("Wrong Activation Key.");
        dismiss(ui.licenseForm);
        assertFalse(licence.isLicensed());
    }

    @Test
    public void c_thePhoneBookKeyIsTriedOrMissing() throws Exception {
        // The vCard holds two contacts, and the second one's TEL;CELL carries a key. The alert at
        // 215 shows that key with its dashes dropped, which proves the app found and tried it.
        File contacts = File.createTempFile("contacts", ".vcf");
        FileWriter out = new FileWriter(contacts);
        out.write("BEGIN:VCARD\nFN:Anna\nTEL:+44 7700 900123\nEND:VCARD\n"
                + "BEGIN:VCARD\nFN:Galnotro key\nTEL;CELL:2030-1231-000000\nEND:VCARD\n");
        out.close();
        // The PIM stub opens the file named by pim.contacts; clearing the property makes the phone
        // book fail to open, which gives the not-found alert.
        System.setProperty("pim.contacts", contacts.getPath());
        choose("Retrieve license key");
        waitForAlert("Wrong Activation Key. 20301231000000");
        dismiss(ui.licenseForm);
        System.clearProperty("pim.contacts");
        choose("Retrieve license key");
        waitForAlert("Cannot found BlueMingle License in phone book");
        dismiss(ui.licenseForm);
    }

    @Test
    public void d_buyOnlineOrByPremiumSms() throws Exception {
        choose("Buy");
        waitFor(ui.buyForm);
        assertEquals("1 month £1.50 SMS", ui.buyChoice.getString(0));
        // Index 1 is the online purchase, which answers only with the order number.
        ui.buyChoice.setSelectedIndex(1, true);
        ui.itemStateChanged(ui.buyChoice);
        waitForAlert("Your order number:" + licence.getOrderNumber());
        dismiss(ui.licenseForm);
        // While the emulated connection refuses to send, the SMS purchase counts as cancelled by
        // the user, and the main list follows.
        ui.buyChoice.setSelectedIndex(0, true);
        ui.itemStateChanged(ui.buyChoice);
        waitForAlert("Premium SMS cancelled by user.");
        dismiss(ui.mainList);
        org.microemu.cldc.sms.Connection.allowSending(true);
        // Index 0 is still selected, so the same listener call retries the SMS, this time sending
        // to 84088 with "BM " and the order number.
        ui.itemStateChanged(ui.buyChoice);
        waitForAlert("Thank you for purchasing");
        // Sending is switched off again before the check so later tests send nothing.
        org.microemu.cldc.sms.Connection.allowSending(false);
        assertEquals("84088 BM " + licence.getOrderNumber(), org.microemu.cldc.sms.Connection.sent.lastElement());
        dismiss(ui.licenseForm);
    }

    @Test
    public void e_keysAndTrialRules() throws Exception {
        // Month 13 and a five-digit tail both give 0, the result for a malformed key.
        assertEquals(0, licence.parseKey("2030-1331-000000"));
        assertEquals(0, licence.parseKey("2030-1231-00000"));
        Calendar expiry = Calendar.getInstance();
        // Spaces work as separators too, and the result is a time in milliseconds that falls in
        // 2030.
        expiry.setTime(new Date(licence.parseKey("2030 12 31 123456")));
        assertEquals(2030, expiry.get(Calendar.YEAR));
        // Well formed, but made for no order number of this phone; an expired one.
        assertFalse(licence.activate("20301231123456"));
        assertFalse(licence.activate("20200101123456"));
        assertFalse(licence.isLicensed());
        String order = licence.getOrderNumber();
        // Reloading keeps the same order number, so it comes from storage rather than being made
        // anew.
        licence.load();
        assertEquals(order, licence.getOrderNumber());
        long end = licence.getTrialEndDate().getTime().getTime();
        // The trial end must be within 60,000 ms (one minute) of now plus 30 days.
        assertTrue(Math.abs(end - System.currentTimeMillis() - 30 * DAY) < 60000);
        assertTrue(licence.isTrial());
        assertFalse(licence.isVersionExpired());
    }

    @Test
    public void f_afterTheTrialTheLicenceFormStandsInstead() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The record is rebuilt field by field: a long set 31 days back, the order number, then an
        // empty key. With the 30-day trial seen in e_, the trial ended one day ago.
        out.writeLong(System.currentTimeMillis() - 31 * DAY);
        out.writeUTF(licence.getOrderNumber());
        out.writeUTF("");
        RecordStore store = RecordStore.openRecordStore("license", true);
        // setRecord replaces record 1, so that record must already exist in the store.
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        licence.load();
        assertFalse(licence.isTrial());
        choose("Back");
        // The saved device gives the device list a row to fire on.
        ui.store.saveDevice(new DeviceInfo("0B10000000F0", "Far", 0x200, 1, false));
        String[] rows = {"Parameters", "Statistics", "Template Messages"};
        // Each of these rows opens the licence form instead of its own screen; Back returns to the
        // main list for the next row.
        for (int i = 0; i < rows.length; i++) {
            openMain(rows[i]);
            waitFor(ui.licenseForm);
            choose("Back");
        }
        openMain("Who's in?");
        waitFor(ui.deviceList);
        // The refresh runs on the UI thread, and settle waits for it so the saved device is listed
        // before FIRE.
        ui.display.callSerially(ui.refreshTask);
        settle();
        press(Canvas.FIRE);
        waitFor(ui.licenseForm);
        choose("Back");
    }

    /**
     * Update ends the MIDlet, so the closing store call is expected to throw.
     */
    @Test(expected = RecordStoreNotOpenException.class)
    public void g_updateOpensTheUpdatePageAndEnds() throws Exception {
        waitFor(ui.mainList);
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is captured through an auto-flushing stream and restored in finally, even
        // when the wait fails.
        System.setOut(new PrintStream(printed, true));
        String url = "http://wap.bluemingle.example/update.php?ver=1.0.0&model=MicroEmulator-2.0";
        try {
            choose("BlueMingle Update");
            // Headless prints the request from a thread of its own.
            for (int i = 0; i < 100 && printed.toString().indexOf(url) < 0; i++) {
                Thread.sleep(50);
            }
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString(), printed.toString().indexOf(url) >= 0);
        ui.store.getMessageCount();
    }
}
