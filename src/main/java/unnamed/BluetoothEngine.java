package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

/**
 * Finds the devices nearby with repeated inquiries and pushes messages and vCards to them by OBEX
 * Object Push. Events go to the MIDlet through EventDispatcher: 4 a new device, 8 a known one seen
 * again, 1 a known one back in range, 6 inquiry started, 7 inquiry ended, 10 sent, 11 failed, 13
 * cancelled, 14 Bluetooth not allowed.
 */
public class BluetoothEngine implements Runnable, DiscoveryListener {

    /**
     * 0x1105 is the Bluetooth OBEX Object Push service class.
     */
    private static final UUID OBJECT_PUSH = new UUID(0x1105);
    /** How long a cancelled push may take to end before the cancel is reported anyway. */
    private static final long CANCEL_WAIT = 2000;
    /**
     * Guards the inquiry, search and push state. The stack callbacks and the waiting threads meet
     * on it through wait and notifyAll.
     */
    private final Object lock = new Object();
    private volatile boolean running;
    private volatile boolean cancelled;
    private DiscoveryAgent agent;
    private Vector found = new Vector();
    private Hashtable classes = new Hashtable();
    private Hashtable remotes = new Hashtable();
    private boolean inquiring;
    private boolean inquiryCompleted;
    private boolean sending;
    /**
     * Numbers each push so that a late report of an older push is ignored.
     */
    private int pushNumber;
    private boolean reported;
    private boolean searchDone;
    /**
     * Stays -1 while no service search runs, so cancelSend cancels only a search under way.
     */
    private int searchId = -1;
    private ServiceRecord pushService;
    private Connection connection;

    /**
     * A device known only by its stored address.
     */
    private static class StoredDevice extends RemoteDevice {
        StoredDevice(String address) {
            super(address);
        }
    }

    public static boolean isBluetoothOn() {
        try {
            // Any failure here, including a missing stack, counts as Bluetooth off.
            LocalDevice.getLocalDevice();
            return LocalDevice.isPowerOn();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * This phone's Bluetooth name, or its platform when the name cannot be read.
     */
    public static String getPhoneModel() {
        try {
            return LocalDevice.getLocalDevice().getFriendlyName();
        } catch (Exception e) {
            return getPlatform();
        }
    }

    public static String getPlatform() {
        return System.getProperty("microedition.platform");
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    /**
     * Wakes the scan loop, so run() ends without waiting out the interval.
     */
    public void shutdown() {
        running = false;
        cancelSend();
        synchronized (lock) {
            if (agent != null) {
                agent.cancelInquiry(this);
            }
            lock.notifyAll();
        }
    }

    public void run() {
        try {
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            while (running) {
                inquire();
                synchronized (lock) {
                    if (running) {
                        // The +1 keeps the timeout above 0, because an interval of 0 would make
                        // wait(0) block until notified. For example, 30 s waits 30001 ms.
                        lock.wait(EventDispatcher.getInstance().getInterval() * 1000L + 1);
                    }
                }
            }
        } catch (SecurityException e) {
            // Bluetooth is refused by the user or the policy: event 14 fires, and scanning stops.
            EventDispatcher.getInstance().fire(14, e);
        } catch (Exception e) {
            // The stack failed: scanning stops.
        }
    }

    /**
     * One inquiry; then every device found is saved and announced, and the stored devices that did
     * not answer a completed inquiry get signal 0.
     */
    private void inquire() throws BluetoothStateException, InterruptedException, IOException, javax.microedition.rms.RecordStoreException {
        EventDispatcher events = EventDispatcher.getInstance();
        StatisticsStore statistics = StatisticsStore.getInstance();
        events.fire(6, null);
        long start = System.currentTimeMillis();
        synchronized (lock) {
            // The stack does one thing at a time: no inquiry while a push runs.
            while (sending && running) {
                lock.wait();
            }
            // found is refilled by deviceDiscovered during this inquiry.
            found.removeAllElements();
            inquiryCompleted = false;
            // When startInquiry returns false, no inquiry started and nothing is waited for.
            inquiring = agent.startInquiry(DiscoveryAgent.GIAC, this);
            while (inquiring) {
                lock.wait();
            }
        }
        statistics.inquiryCount++;
        statistics.addTime(System.currentTimeMillis() - start);
        DataStore store = events.getStore();
        Vector seen = new Vector();
        // running is checked per device, so a shutdown cuts the saving short.
        for (int i = 0; i < found.size() && running; i++) {
            RemoteDevice remote = (RemoteDevice) found.elementAt(i);
            String address = remote.getBluetoothAddress();
            seen.addElement(address);
            DeviceInfo known = store.getDevice(address);
            String name;
            try {
                name = remote.getFriendlyName(false);
            } catch (IOException e) {
                name = known != null ? known.name : address;
            }
            // Every device that answered gets signal 1.
            DeviceInfo device = new DeviceInfo(address, name, ((Integer) classes.get(address)).intValue(), 1,
                    remote.isTrustedDevice() || isPreknown(address));
            store.saveDevice(device);
            // 4 when the store did not know the device, 1 when it was stored with signal 0, else
            // 8.
            events.fire(known == null ? 4 : (known.signal == 0 ? 1 : 8), device);
        }
        // An inquiry ended early (for a send) did not ask every device.
        DeviceInfo[] devices = inquiryCompleted ? store.getDevices() : new DeviceInfo[0];
        for (int i = 0; i < devices.length; i++) {
            if (devices[i].signal != 0 && !seen.contains(devices[i].getAddress())) {
                devices[i].signal = 0;
                store.saveDevice(devices[i]);
            }
        }
        events.fire(7, null);
    }

    private boolean isPreknown(String address) {
        RemoteDevice[] preknown = agent.retrieveDevices(DiscoveryAgent.PREKNOWN);
        // retrieveDevices may give null when no device is preknown.
        for (int i = 0; preknown != null && i < preknown.length; i++) {
            if (preknown[i].getBluetoothAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    public void sendMessage(DeviceInfo device, String text) {
        send(device, "message.txt", "text/plain", text);
    }

    /**
     * Pushes a vCard (types 1 and 4 are the message and the app link).
     */
    public void sendFile(DeviceInfo device, String name, String content, int type) {
        send(device, name, "text/x-vcard", content);
    }

    /**
     * Aborts the push under way; it then ends with event 13. The connection is closed in a thread of
     * its own (closing may wait for the device); a push still waiting after CANCEL_WAIT is reported
     * cancelled all the same.
     */
    public void cancelSend() {
        final int number;
        final Connection open;
        synchronized (lock) {
            if (!sending) {
                return;
            }
            // push reads this flag, to skip opening the connection or to end with 13.
            cancelled = true;
            number = pushNumber;
            open = connection;
            if (searchId >= 0) {
                // Ends a service search still under way, so findObjectPush stops waiting.
                agent.cancelServiceSearch(searchId);
            }
        }
        new Thread() {

            public void run() {
                close(open);
            }
        }.start();
        new Thread() {

            public void run() {
                try {
                    Thread.sleep(CANCEL_WAIT);
                } catch (InterruptedException e) {
                }
                // Counts only if the push has not reported by then; report() drops whichever comes
                // second.
                report(number, 13);
            }
        }.start();
    }

    private static void close(Connection open) {
        try {
            if (open != null) {
                open.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Ends the inquiry under way, then pushes in a thread of its own.
     */
    private void send(final DeviceInfo device, final String name, final String type, final String content) {
        // Each send clears the cancel of an earlier push.
        cancelled = false;
        final int number;
        synchronized (lock) {
            sending = true;
            reported = false;
            // The new number turns any pending report of an older push into a no-op, including a
            // delayed cancel report.
            number = ++pushNumber;
            if (inquiring) {
                // The cancelled inquiry ends as not completed, so inquire() leaves the stored
                // devices' signal alone.
                agent.cancelInquiry(this);
            }
        }
        new Thread() {

            public void run() {
                report(number, push(device, name, type, content));
            }
        }.start();
    }

    /**
     * The event that ends the push: 10, 11, 13 or 14.
     */
    private int push(DeviceInfo device, String name, String type, String content) {
        StatisticsStore statistics = StatisticsStore.getInstance();
        // Stays 11 unless the push gets an OK response, is cancelled, or is refused by security.
        int event = 11;
        ClientSession session = null;
        statistics.sendCount++;
        try {
            String url = findObjectPush(device.getAddress());
            if (url != null && !cancelled) {
                session = (ClientSession) Connector.open(url, Connector.READ_WRITE, true);
                // Kept in the field so that cancelSend can close it from another thread.
                connection = session;
                session.connect(null);
                // LENGTH counts UTF-8 bytes, not chars; for example, "é" is 2 bytes.
                byte[] data = content.getBytes("UTF-8");
                HeaderSet headers = session.createHeaderSet();
                headers.setHeader(HeaderSet.NAME, name);
                headers.setHeader(HeaderSet.TYPE, type);
                headers.setHeader(HeaderSet.LENGTH, new Long(data.length));
                Operation operation = session.put(headers);
                OutputStream out = operation.openOutputStream();
                out.write(data);
                out.close();
                if (operation.getResponseCode() == ResponseCodes.OBEX_HTTP_OK) {
                    event = 10;
                }
                operation.close();
                session.disconnect(null);
            }
        } catch (SecurityException e) {
            event = 14;
        } catch (InterruptedIOException e) {
            statistics.timeoutCount++;
        } catch (Exception e) {
        }
        // A push cancelled long ago closes its own session, not a newer one.
        close(session);
        // A cancel overrides every other outcome, including a push that finished.
        return cancelled ? 13 : event;
    }

    /**
     * Counts and fires the end of a push, once: by the push itself or by a cancel that waited.
     */
    private void report(int number, int event) {
        StatisticsStore statistics = StatisticsStore.getInstance();
        synchronized (lock) {
            // Only the first report of the latest push counts. A push ending after its cancel was
            // reported, or an older push ending after a new send, is ignored.
            if (reported || number != pushNumber) {
                return;
            }
            reported = true;
            // Clearing sending lets the waiting inquiry thread start the next inquiry.
            sending = false;
            lock.notifyAll();
        }
        if (event == 10) {
            statistics.successCount++;
        } else if (event == 13) {
            statistics.skipCount++;
        } else {
            statistics.failureCount++;
        }
        statistics.save();
        EventDispatcher.getInstance().fire(event, null);
    }

    /**
     * The Object Push URL of the device, or null when it does not answer or has no such service.
     */
    private String findObjectPush(String address) throws BluetoothStateException, InterruptedException {
        RemoteDevice remote = (RemoteDevice) remotes.get(address);
        if (remote == null) {
            // A device not seen in any inquiry since the start is searched through its stored
            // address.
            remote = new StoredDevice(address);
        }
        synchronized (lock) {
            if (agent == null) {
                // A send may come before run() has fetched the agent.
                agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            }
            // The search waits for the inquiry that send cancelled to end, since the stack does
            // one thing at a time.
            while (inquiring) {
                lock.wait();
            }
            pushService = null;
            searchDone = false;
            searchId = agent.searchServices(null, new UUID[] {OBJECT_PUSH}, remote, this);
            while (!searchDone) {
                lock.wait();
            }
            searchId = -1;
        }
        if (pushService == null) {
            return null;
        }
        // The URL asks for no authentication or encryption, and this side need not be master.
        return pushService.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
    }

    public void deviceDiscovered(RemoteDevice remote, DeviceClass deviceClass) {
        synchronized (lock) {
            if (!found.contains(remote)) {
                found.addElement(remote);
            }
            // Major class and device are kept per address for the DeviceInfo built after the
            // inquiry.
            classes.put(remote.getBluetoothAddress(), new Integer(deviceClass.getMajorDeviceClass()));
            remotes.put(remote.getBluetoothAddress(), remote);
        }
    }

    public void inquiryCompleted(int discType) {
        synchronized (lock) {
            inquiring = false;
            // Only a full inquiry counts as completed; a cancelled or failed one leaves stored
            // signals unchanged.
            inquiryCompleted = discType == INQUIRY_COMPLETED;
            lock.notifyAll();
        }
    }

    public void servicesDiscovered(int transID, ServiceRecord[] records) {
        synchronized (lock) {
            if (records.length > 0) {
                // The first record found is used.
                pushService = records[0];
            }
        }
    }

    public void serviceSearchCompleted(int transID, int respCode) {
        synchronized (lock) {
            // Set on every end of the search the stack reports, including an error, no record or a
            // cancel.
            searchDone = true;
            lock.notifyAll();
        }
    }
}
