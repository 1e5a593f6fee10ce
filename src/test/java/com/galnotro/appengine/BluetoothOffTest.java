/*
 * Starts the MIDlet with no Bluetooth stack and expects the Bluetooth alert. It then checks that
 * no inquiry was counted and leaves through Exit.
 */
package com.galnotro.appengine;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

import unnamed.StatisticsStore;

/**
 * With no Bluetooth stack: the Bluetooth alert, no scanning, and Exit.
 */
public class BluetoothOffTest extends MidletHarness {

    /**
     * The test passes only if this exception is thrown. After Exit, the final getMessageCount call
     * finds the store closed.
     */
    @Test(expected = RecordStoreNotOpenException.class)
    public void bluetoothOffShowsTheAlertAndDoesNotScan() throws Exception {
        startMidlet(false);
        waitForAlert("Bluetooth is not enabled");
        Thread.sleep(1000);
        // One second after the alert, the inquiry counter must still be 0.
        assertEquals(0, StatisticsStore.getInstance().inquiryCount);
        choose("Exit");
        ui.store.getMessageCount();
    }
}
