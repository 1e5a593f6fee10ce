package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * One record of the owner's profile: an id and its key/value attributes.
 */
public class ProfileRecord {

    public String id;
    private Vector attributes = new Vector();

    public ProfileRecord(String id) {
        this.id = id;
    }

    public void addAttribute(ProfileAttribute attribute) {
        attributes.addElement(attribute);
    }

    public Enumeration attributes() {
        // Attributes come in the order added. Nothing merges attributes that share a key.
        return attributes.elements();
    }
}
