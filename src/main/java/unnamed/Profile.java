package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The owner's profile as stored in RMS: a list of ProfileRecord.
 */
public class Profile {

    private Vector records = new Vector();

    public void addRecord(ProfileRecord record) {
        records.addElement(record);
    }

    public Enumeration records() {
        // Records come back in the order they were added.
        return records.elements();
    }
}
