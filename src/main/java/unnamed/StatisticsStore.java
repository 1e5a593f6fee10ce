/*
 * Keeps the scanning time and the Bluetooth counters as a single shared instance that loads its
 * record from RMS once, on first use. Callers bump the public counters and call save. The methods
 * that change values here save right away. save and load must use the same field order: one long,
 * then seven ints.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Counters of the app's Bluetooth activity, kept in RMS: scanning time, devices detected,
 * inquiries, sends, successful, failed, timed-out and cancelled sends.
 */
public class StatisticsStore {

    /**
     * Created and loaded only once; all later calls share this object.
     */
    private static StatisticsStore instance;
    public int detectedCount;
    public int inquiryCount;
    public int sendCount;
    public int successCount;
    public int failureCount;
    public int timeoutCount;
    public int skipCount;
    /**
     * Milliseconds; read it through getTotalTime.
     */
    private long totalTime;

    public static synchronized StatisticsStore getInstance() {
        if (instance == null) {
            instance = new StatisticsStore();
            instance.load();
        }
        return instance;
    }

    /**
     * Milliseconds spent scanning.
     */
    public synchronized long getTotalTime() {
        return totalTime;
    }

    public synchronized void addTime(long millis) {
        totalTime += millis;
        // Every change is written at once, so the values outlive the application.
        save();
    }

    /**
     * Counts a detected device.
     */
    public synchronized void recordDetection() {
        detectedCount++;
        save();
    }

    public synchronized void reset() {
        detectedCount = 0;
        inquiryCount = 0;
        sendCount = 0;
        successCount = 0;
        failureCount = 0;
        timeoutCount = 0;
        skipCount = 0;
        totalTime = 0;
        save();
    }

    public synchronized void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(totalTime);
            // The write order matters: load reads the fields back in this same order.
            int[] counters = {detectedCount, inquiryCount, sendCount, successCount, failureCount, timeoutCount, skipCount};
            for (int i = 0; i < counters.length; i++) {
                out.writeInt(counters[i]);
            }
            // Opened with create set to true, so the first save makes the store.
            RecordStore store = RecordStore.openRecordStore("statistics", true);
            DataStore.saveRecord(store, bytes.toByteArray());
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void load() {
        try {
            RecordStore store = RecordStore.openRecordStore("statistics", true);
            // With no record, every counter stays 0. Only record 1 is read.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                totalTime = in.readLong();
                detectedCount = in.readInt();
                inquiryCount = in.readInt();
                sendCount = in.readInt();
                successCount = in.readInt();
                failureCount = in.readInt();
                timeoutCount = in.readInt();
                skipCount = in.readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
