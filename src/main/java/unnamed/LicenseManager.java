package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.rms.RecordStore;

/**
 * The trial and the licence, kept in RMS. The trial runs TRIAL_DAYS from the first start. The order
 * number is made once. A key is 14 digits: its expiry as yyyymmdd, then a 6-digit check that ties
 * it to one order number; it is stored only when activate accepts it.
 */
public class LicenseManager {

    /**
     * One day in ms: 86 400 000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final int TRIAL_DAYS = 30;
    /** This version runs until the end of this day (year, month, day). */
    private static final int[] VERSION_END = {2028, 12, 31};
    private static LicenseManager instance;
    private long trialStart;
    private String orderNumber = "";
    private String key = "";

    public static synchronized LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    /**
     * Reads the stored state; the first time, starts the trial and makes the order number.
     */
    public synchronized void load() {
        try {
            RecordStore store = RecordStore.openRecordStore("license", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                trialStart = in.readLong();
                orderNumber = in.readUTF();
                key = in.readUTF();
            } else {
                trialStart = System.currentTimeMillis();
                // The remainder can be negative, so its sign is dropped. Adding 10^8 and cutting
                // the first digit pads it to 8 digits; for example, 4321 gives "00004321".
                long number = new Random(trialStart).nextLong() % 100000000L;
                orderNumber = Long.toString(100000000L + (number < 0 ? -number : number)).substring(1);
                key = "";
                save(store);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public synchronized boolean isTrial() {
        // The long product matters: 30 days is 2 592 000 000 ms, above the int range. A valid
        // licence ends the trial.
        return !isLicensed() && System.currentTimeMillis() < trialStart + TRIAL_DAYS * DAY;
    }

    public synchronized Calendar getTrialEndDate() {
        return calendar(trialStart + TRIAL_DAYS * DAY);
    }

    public synchronized boolean isLicensed() {
        // A key counts only until its expiry day ends.
        return key.length() > 0 && parseKey(key) > System.currentTimeMillis();
    }

    public synchronized Calendar getExpiryDate() {
        return calendar(parseKey(key));
    }

    public synchronized String getOrderNumber() {
        return orderNumber;
    }

    /**
     * The end of the expiry day that a well-formed key carries, in ms; 0 for any other text.
     */
    public long parseKey(String text) {
        if (text == null) {
            return 0L;
        }
        String digits = ResourceReader.decodeKey(text);
        if (digits.length() != 14) {
            return 0L;
        }
        for (int i = 0; i < digits.length(); i++) {
            if (digits.charAt(i) < '0' || digits.charAt(i) > '9') {
                return 0L;
            }
        }
        int year = Integer.parseInt(digits.substring(0, 4));
        int month = Integer.parseInt(digits.substring(4, 6));
        int day = Integer.parseInt(digits.substring(6, 8));
        // Only the month and day ranges are checked here.
        if (month < 1 || month > 12 || day < 1 || day > 31) {
            return 0L;
        }
        return endOfDay(year, month, day);
    }

    /**
     * Accepts and stores a key made for this order number whose expiry has not passed.
     */
    public synchronized boolean activate(String text) {
        long expiry = parseKey(text);
        // parseKey gives 0 for a malformed key, so such a key is refused here too.
        if (expiry <= System.currentTimeMillis()) {
            return false;
        }
        // Has 14 digits here, since parseKey accepted it.
        String digits = ResourceReader.decodeKey(text);
        // The last 6 digits must be the check of this order number with the first 8 digits.
        if (!digits.substring(8).equals(check(orderNumber, digits.substring(0, 8)))) {
            return false;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("license", true);
            // key changes only once the store has opened.
            key = digits;
            save(store);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isVersionExpired() {
        return System.currentTimeMillis() > endOfDay(VERSION_END[0], VERSION_END[1], VERSION_END[2]);
    }

    public String getVersion() {
        return EventDispatcher.getInstance().midlet.getAppProperty("MIDlet-Version");
    }

    /**
     * The 6-digit check of an order number and an expiry.
     */
    private static String check(String order, String expiry) {
        String text = order + ":" + expiry;
        long hash = 7;
        for (int i = 0; i < text.length(); i++) {
            // The modulus keeps hash below 999983, so hash * 131 plus a char stays far within a
            // long, and the result has at most 6 digits.
            hash = (hash * 131 + text.charAt(i)) % 999983L;
        }
        // Padded to 6 digits; for example, hash 42 gives "000042".
        return Long.toString(1000000L + hash).substring(1);
    }

    private static long endOfDay(int year, int month, int day) {
        // GMT, so a day ends at the same instant on every phone, whatever its time zone.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime().getTime();
    }

    private static Calendar calendar(long millis) {
        // In the phone's own time zone, for display.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(millis));
        return c;
    }

    private void save(RecordStore store) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The field order must match load().
        out.writeLong(trialStart);
        out.writeUTF(orderNumber);
        out.writeUTF(key);
        DataStore.saveRecord(store, bytes.toByteArray());
    }
}
