/*
 * Each kind of record lives in its own RMS store, kept open from the constructor until close().
 * The settings are one record, cached in fields; templates and devices are one record each, found
 * by content and not by id. Every lookup reads the whole store through readAll, which keeps record
 * ids and payloads at the same index, so find methods return a real record id or 0 for "absent".
 * The profile store is opened and closed on each read. Methods that touch the stores are
 * synchronized on this object, so a find followed by a write runs without another such method in
 * between.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The app's RMS storage: settings, template messages, detected devices and the owner's profile;
 * images come from the JAR.
 */
public class DataStore {

    public ResourceReader resources;
    private RecordStore settings;
    private RecordStore messages;
    private RecordStore devices;
    /**
     * The defaults below stay in effect when the settings store is empty or its record cannot be
     * read.
     */
    private int volume = 5;
    private boolean vibrate = true;
    private int language = 0;
    private int country = 0;
    private boolean firstStart = true;

    public DataStore() {
        resources = new ResourceReader(this);
        try {
            settings = RecordStore.openRecordStore("settings", true);
            messages = RecordStore.openRecordStore("messages", true);
            devices = RecordStore.openRecordStore("devices", true);
            // The settings record is read from id 1, the id saveRecord uses; fields are read in
            // the order saveSettings writes them: int, boolean, int, int.
            if (settings.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(settings.getRecord(1)));
                volume = in.readInt();
                vibrate = in.readBoolean();
                language = in.readInt();
                country = in.readInt();
                // Reached only if all four reads succeed; a short record throws, leaving the
                // values already read in place and firstStart true.
                firstStart = false;
            }
        } catch (Exception e) {
            // Without storage the defaults are used.
        }
    }

    public int getVolume() {
        return volume;
    }

    public boolean isVibrateOn() {
        return vibrate;
    }

    public int getLanguage() {
        return language;
    }

    public int getCountry() {
        return country;
    }

    /**
     * True until the settings were saved once.
     */
    public boolean isFirstStart() {
        return firstStart;
    }

    public synchronized void saveSettings(int volume, boolean vibrate, int language, int country) {
        // Fields are updated before the write, so the getters return the new values even when
        // storing fails.
        this.volume = volume;
        this.vibrate = vibrate;
        this.language = language;
        this.country = country;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(volume);
            out.writeBoolean(vibrate);
            out.writeInt(language);
            out.writeInt(country);
            saveRecord(settings, bytes.toByteArray());
            // Cleared only when the record was actually written.
            firstStart = false;
        } catch (Exception e) {
        }
    }

    public synchronized int getMessageCount() throws RecordStoreException {
        return messages.getNumRecords();
    }

    /**
     * The templates, the newest first.
     */
    public synchronized String[] getMessages() throws RecordStoreException, IOException {
        Vector ids = new Vector();
        Vector records = readAll(messages, ids);
        String[] result = new String[records.size()];
        for (int i = 0; i < result.length; i++) {
            // readAll yields the oldest record first, so the index is mirrored: with ids 1, 2, 3,
            // result[0] is id 3 and result[2] is id 1.
            result[result.length - 1 - i] = readText((byte[]) records.elementAt(i));
        }
        return result;
    }

    public synchronized void addMessage(String text) throws RecordStoreException, IOException {
        byte[] data = textRecord(text);
        messages.addRecord(data, 0, data.length);
    }

    public synchronized void deleteMessage(String text) throws RecordStoreException, IOException {
        int id = findMessage(text);
        // With duplicate texts, only the one with the lowest id is deleted; 0 means no match.
        if (id > 0) {
            messages.deleteRecord(id);
        }
    }

    public synchronized void updateMessage(String oldText, String newText) throws RecordStoreException, IOException {
        int id = findMessage(oldText);
        if (id > 0) {
            byte[] data = textRecord(newText);
            // setRecord keeps the id, so an edited template keeps its place in getMessages.
            messages.setRecord(id, data, 0, data.length);
        }
    }

    /**
     * The stored devices in the order they were first detected; an empty array when none can be
     * read.
     */
    public synchronized DeviceInfo[] getDevices() {
        try {
            Vector records = readAll(devices, new Vector());
            DeviceInfo[] result = new DeviceInfo[records.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = readDevice((byte[]) records.elementAt(i));
            }
            return result;
        } catch (Exception e) {
            // A single unreadable record makes the whole result empty rather than partial.
            return new DeviceInfo[0];
        }
    }

    public synchronized DeviceInfo getDevice(String address) throws RecordStoreException, IOException {
        int id = findDevice(address);
        return id > 0 ? readDevice(devices.getRecord(id)) : null;
    }

    /**
     * Adds the device, or replaces the stored one with the same address.
     */
    public synchronized void saveDevice(DeviceInfo device) throws RecordStoreException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(device.getAddress());
        // A null name is stored as an empty string, so it reads back as "" and not null.
        out.writeUTF(device.name == null ? "" : device.name);
        out.writeInt(device.deviceClass);
        out.writeInt(device.signal);
        out.writeBoolean(device.paired);
        byte[] data = bytes.toByteArray();
        // The lookup decodes every stored device, so each save costs a full pass over the store.
        int id = findDevice(device.getAddress());
        if (id > 0) {
            devices.setRecord(id, data, 0, data.length);
        } else {
            devices.addRecord(data, 0, data.length);
        }
    }

    public synchronized void deleteDevice(String address) throws RecordStoreException, IOException {
        int id = findDevice(address);
        if (id > 0) {
            devices.deleteRecord(id);
        }
    }

    public Image getImage(String id) {
        try {
            // Images are taken from the JAR root: id "30" loads "/30.png"; a missing file gives
            // null.
            return Image.createImage("/" + id + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The stored profile, or null when none is stored. Each record holds an id and its attributes
     * as key/value pairs.
     */
    public synchronized Profile getProfile() throws RecordStoreException, IOException {
        RecordStore store;
        try {
            // Opened without creating it, so a missing store means no profile instead of an empty
            // one.
            store = RecordStore.openRecordStore("profile", false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
        try {
            Vector records = readAll(store, new Vector());
            if (records.isEmpty()) {
                return null;
            }
            Profile profile = new Profile();
            for (int i = 0; i < records.size(); i++) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(i)));
                // Record layout: a UTF id, an int count, then count pairs of UTF key and value;
                // bytes after the last pair are ignored.
                ProfileRecord record = new ProfileRecord(in.readUTF());
                int count = in.readInt();
                for (int j = 0; j < count; j++) {
                    record.addAttribute(new ProfileAttribute(in.readUTF(), in.readUTF()));
                }
                profile.addRecord(record);
            }
            return profile;
        } finally {
            // Runs even when a record fails to parse and the IOException propagates.
            store.closeRecordStore();
        }
    }

    public synchronized void close() throws RecordStoreException {
        settings.closeRecordStore();
        messages.closeRecordStore();
        devices.closeRecordStore();
    }

    /**
     * Stores data as the one record of a store that keeps a single record.
     */
    static void saveRecord(RecordStore store, byte[] data) throws RecordStoreException {
        // An empty store gets its first record; otherwise record 1 is overwritten.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
    }

    /**
     * The records in the order of their ids; ids receives each record's id.
     */
    private Vector readAll(RecordStore store, Vector ids) throws RecordStoreException {
        Vector records = new Vector();
        // getNextRecordID is one past the highest id ever given out, so deleted ids still fall
        // inside the loop.
        int next = store.getNextRecordID();
        // Example: with ids 1 and 3 left and next id 4, id 2 throws and is skipped, giving records
        // [r1, r3] and ids [1, 3].
        for (int id = 1; id < next; id++) {
            try {
                records.addElement(store.getRecord(id));
                // Added only after getRecord succeeded, so the two vectors keep the same length
                // and order.
                ids.addElement(new Integer(id));
            } catch (InvalidRecordIDException deleted) {
            }
        }
        return records;
    }

    private int findMessage(String text) throws RecordStoreException, IOException {
        Vector ids = new Vector();
        Vector records = readAll(messages, ids);
        for (int i = 0; i < records.size(); i++) {
            if (readText((byte[]) records.elementAt(i)).equals(text)) {
                return ((Integer) ids.elementAt(i)).intValue();
            }
        }
        // RMS ids start at 1, so 0 can never be a real id.
        return 0;
    }

    private int findDevice(String address) throws RecordStoreException, IOException {
        Vector ids = new Vector();
        Vector records = readAll(devices, ids);
        for (int i = 0; i < records.size(); i++) {
            // Addresses match only when the strings are exactly equal, case included.
            if (readDevice((byte[]) records.elementAt(i)).getAddress().equals(address)) {
                return ((Integer) ids.elementAt(i)).intValue();
            }
        }
        return 0;
    }

    private static byte[] textRecord(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeUTF prefixes a two-byte length; text whose encoding exceeds 65535 bytes throws
        // UTFDataFormatException.
        new DataOutputStream(bytes).writeUTF(text);
        return bytes.toByteArray();
    }

    private static String readText(byte[] data) throws IOException {
        return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
    }

    private static DeviceInfo readDevice(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // Java evaluates arguments left to right, so the reads follow saveDevice's field order:
        // address, name, class, signal, paired.
        return new DeviceInfo(in.readUTF(), in.readUTF(), in.readInt(), in.readInt(), in.readBoolean());
    }
}
