/*
 * Drives the MIDlet against two emulated nearby phones. The tests run in name order, a_ to i_, and
 * each relies on the screen, selection, devices and counters left by the one before. The setup
 * starts the BlueCove emulator, starts two peers that can hold pushes, and points the MIDlet's
 * threads at this thread's stack before the first-start walk. The later tests cover the three
 * sends, a cancelled and a failed send, deleting devices and the statistics screen.
 */
package com.galnotro.appengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.obex.Operation;

import nearby.NearbyPhone;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import unnamed.DeviceInfo;
import unnamed.StatisticsStore;

/**
 * Who's in?, the three sends, cancel, a failed send, delete and statistics, with two emulated
 * phones nearby.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest extends MidletHarness {

    /** While true, the phones hold each push unanswered. */
    static volatile boolean hold;
    /**
     * The shared counters; tests take a value before an action and compare after it, since earlier
     * tests have already raised them.
     */
    private static final StatisticsStore stats = StatisticsStore.getInstance();

    static class SlowPhone extends NearbyPhone {
        public int onPut(Operation operation) {
            // Polls every 50 ms while hold is true, so a push stays open until hold is cleared.
            while (hold) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
            return super.onPut(operation);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        EmulatorTestsHelper.startInProcessServer();
        // Two peers, each on its own emulated stack in its own thread.
        for (int i = 0; i < 2; i++) {
            EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
                public void run() {
                    try {
                        new SlowPhone().serve();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // The peers put BlueCove in thread-local mode: the MIDlet's threads use this thread's stack.
        EmulatorTestsHelper.useThreadLocalEmulator();
        // Threads created later use this thread's stack by default.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        startMidlet(true);
        // Set before the first-start walk; h_ later raises it to "60" before its deletions.
        ui.interval = "0";
        walkFirstStart();
    }

    @Test
    public void a_whoIsInListsThePhonesFound() throws Exception {
        openMain("Who's in?");
        waitFor(ui.deviceList);
        // Waits up to 300 × 50 ms, 15 seconds, for both phones to be listed.
        for (int i = 0; i < 300 && ui.deviceList.itemCount() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, ui.deviceList.itemCount());
        // At least 2, because the counter is kept in RMS and every detection adds one.
        assertTrue(stats.detectedCount >= 2);
        assertTrue(ui.devices[0].signal > 0);
    }

    @Test
    public void b_sendMsgSendsTheFilledInTemplate() throws Exception {
        int before = stats.successCount;
        waitFor(ui.deviceList);
        choose("Send msg");
        waitFor(ui.messageList);
        settle();
        // The third message row must already hold the device's name and the default first name
        // filled in.
        assertTrue(ui.messageList.itemText(2).startsWith("Hi " + ui.selectedDevice.name + "! Greetings from defaultFirstName"));
        // FIRE sends the selected row's message through the list's main command.
        press(Canvas.FIRE);
        waitForAlert("Sending Successful");
        assertEquals(before + 1, stats.successCount);
        // The peer records each push as "name (type): content", which the asserts below match.
        String got = (String) NearbyPhone.received.lastElement();
        assertTrue(got, got.startsWith("message.txt (text/plain): "));
        assertTrue(got, got.endsWith("message back. defaultFirstName"));
        dismiss(ui.deviceList);
    }

    @Test
    public void c_sendVcfWrapsTheTextAsAVcard() throws Exception {
        choose("Send message.vcf");
        waitFor(ui.messageList);
        choose("Send");
        waitForAlert("Sending Successful");
        String got = (String) NearbyPhone.received.lastElement();
        assertTrue(got, got.startsWith("A_bluemingle.vcf (text/x-vcard): BEGIN:VCARD\r\nVERSION:2.1\r\nN:"));
        dismiss(ui.deviceList);
    }

    @Test
    public void d_sendAppSendsTheDownloadLink() throws Exception {
        choose("Send BlueMingle");
        waitForAlert("Sending Successful");
        String got = (String) NearbyPhone.received.lastElement();
        assertTrue(got, got.indexOf("URL:http://wap.bluemingle.example/index.php?ver=1.0.0&source=") > 0);
        dismiss(ui.deviceList);
    }

    @Test
    public void e_cancelStopsThePush() throws Exception {
        int before = stats.skipCount;
        // Holding the peers' pushes keeps the send open, so Cancel arrives while it is under way.
        hold = true;
        choose("Send BlueMingle");
        waitForAlert("Sending…");
        Thread.sleep(500);
        choose("Cancel");
        waitForAlert("Sending Cancelled");
        // Released after the check so the held peer threads can finish their push.
        hold = false;
        assertEquals(before + 1, stats.skipCount);
        dismiss(ui.deviceList);
    }

    @Test
    public void f_aPhoneThatIsGoneFails() throws Exception {
        int before = stats.failureCount;
        // A device with no name is listed by its address, in its place.
        ui.store.saveDevice(new DeviceInfo("0B10000000F0", "", 0x200, 1, false));
        // Runs the refresh on the UI thread; settle waits for it to be done.
        ui.display.callSerially(ui.refreshTask);
        settle();
        assertEquals("0B10000000F0", ui.deviceList.itemText(2));
        // Selects the added device; nothing answers at its address, so the send fails.
        ui.deviceList.selectItem(2, true, true);
        choose("Send BlueMingle");
        waitForAlert("Sending Failed");
        assertEquals(before + 1, stats.failureCount);
        dismiss(ui.deviceList);
        // A failure reported with its exception replaces the sending alert with the exception's.
        ui.showSendingAlert();
        ui.handleEvent(11, new IOException("Connection lost"));
        waitForAlert("Connection lost");
        dismiss(ui.deviceList);
    }

    @Test
    public void g_deleteRemovesTheDevice() throws Exception {
        // Row 2 is the device added in f_.
        ui.deviceList.selectItem(2, true, true);
        String address = ui.devices[2].getAddress();
        choose("Delete");
        waitFor(ui.deleteForm);
        choose("OK");
        waitFor(ui.deviceList);
        assertNull(ui.store.getDevice(address));
        settle();
        // Only the two emulated phones are left.
        assertEquals(2, ui.deviceList.itemCount());
    }

    @Test
    public void h_clearKeyThenDeleteAllEmptyTheList() throws Exception {
        // The clear key reaches the list through clearCommand and opens the delete form, which is
        // cancelled here.
        access().keyPressed(-8);
        waitFor(ui.deleteForm);
        choose("Cancel");
        waitFor(ui.deviceList);
        // No inquiry may save the phones again before the check: let the one under way end first.
        ui.interval = "60";
        int inquiries = stats.inquiryCount;
        // Waits up to 200 × 50 ms, 10 seconds, for the inquiry under way to be counted.
        for (int i = 0; i < 200 && stats.inquiryCount == inquiries; i++) {
            Thread.sleep(50);
        }
        choose("Delete all");
        waitFor(ui.deleteAllForm);
        choose("OK");
        waitFor(ui.deviceList);
        assertEquals(0, ui.store.getDevices().length);
    }

    @Test
    public void i_statisticsShowTheCountersAndReset() throws Exception {
        choose("Back");
        openMain("Statistics");
        waitFor(ui.statisticsList);
        assertEquals("Detected: " + stats.detectedCount, ui.statisticsList.itemText(1));
        assertEquals("Send BlueMingle: " + stats.skipCount + "/" + stats.sendCount, ui.statisticsList.itemText(4));
        // At least five sends come from b_ to f_: three successful, one cancelled, one failed.
        assertTrue(stats.sendCount >= 5);
        choose("Reset");
        settle();
        // Reset zeroes both counters on the row, and the scanning time too.
        assertEquals("Send BlueMingle: 0/0", ui.statisticsList.itemText(4));
        assertEquals(0, stats.getTotalTime());
    }
}
