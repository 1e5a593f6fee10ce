/*
 * Stand-in for JSR-75 PIM, which no registry serves: the phone book, read from a vCard file.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class ContactList {

    /** JSR-75 field codes of the vCard properties read: FN is FORMATTED_NAME, TEL is TEL. */
    private static final String[] PROPERTIES = {"FN", "TEL"};
    private static final int[] FIELDS = {105, 115};
    private final Vector contacts = new Vector();

    ContactList(String file) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            Contact contact = null;
            String line;
            while ((line = in.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String name = line.substring(0, colon).toUpperCase();
                int semicolon = name.indexOf(';');
                name = semicolon < 0 ? name : name.substring(0, semicolon);
                String value = line.substring(colon + 1).trim();
                if (name.equals("BEGIN")) {
                    contact = new Contact();
                } else if (name.equals("END") && contact != null) {
                    contacts.addElement(contact);
                    contact = null;
                }
                // Only FN and TEL values are kept; a real JSR-75 contact list also carries the
                // other fields the device supports.
                for (int i = 0; i < PROPERTIES.length && contact != null; i++) {
                    if (name.equals(PROPERTIES[i])) {
                        contact.add(FIELDS[i], value);
                    }
                }
            }
        } finally {
            in.close();
        }
    }

    public Enumeration items() {
        return contacts.elements();
    }
}
