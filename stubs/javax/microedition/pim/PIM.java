/*
 * Stand-in for JSR-75 PIM, which no registry serves. The contact list is the vCard file that the
 * system property pim.contacts names; without one the phone book cannot be opened.
 */
package javax.microedition.pim;

import java.io.IOException;

public class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    public static PIM getInstance() {
        return new PIM();
    }

    /**
     * The mode is ignored in this stub, unlike JSR-75.
     */
    public ContactList openPIMList(int listType, int mode) throws PIMException {
        String file = System.getProperty("pim.contacts");
        if (listType != CONTACT_LIST || file == null) {
            throw new PIMException("no contact list");
        }
        try {
            return new ContactList(file);
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
    }
}
