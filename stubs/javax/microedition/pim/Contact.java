/*
 * Stand-in for JSR-75 PIM, which no registry serves: a contact read from a vCard.
 */
package javax.microedition.pim;

import java.util.Hashtable;
import java.util.Vector;

public class Contact {

    private final Hashtable fields = new Hashtable();

    void add(int field, String value) {
        Vector values = (Vector) fields.get(new Integer(field));
        if (values == null) {
            values = new Vector();
            fields.put(new Integer(field), values);
        }
        values.addElement(value);
    }

    public String getString(int field, int index) {
        Vector values = (Vector) fields.get(new Integer(field));
        if (values == null || index >= values.size()) {
            throw new IndexOutOfBoundsException("no value " + index + " in field " + field);
        }
        return (String) values.elementAt(index);
    }
}
