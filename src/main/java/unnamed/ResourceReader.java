package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.rms.RecordStoreException;

/**
 * Loads the default template messages of a language from the JAR, fills the placeholders of a
 * template and reads a key out of a phone-book number field.
 */
public class ResourceReader {

    /**
     * Indexed by the language given to setLanguage. Any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] TEMPLATE_FILES = {"/messages_en.txt", "/messages_fr.txt", "/messages_it.txt"};
    private DataStore store;

    public ResourceReader(DataStore store) {
        this.store = store;
    }

    /**
     * Stores the language's default templates, one a line in its resource file: on the first start
     * in place of those stored, after it only when the template store is empty.
     */
    public void setLanguage(int language) throws RecordStoreException, IOException {
        // On the first start, the stored templates are deleted so the language's set replaces them
        // rather than adding to them.
        if (store.isFirstStart()) {
            String[] stored = store.getMessages();
            for (int i = 0; i < stored.length; i++) {
                store.deleteMessage(stored[i]);
            }
        } else if (store.getMessageCount() > 0) {
            // After the first start, stored templates are kept and the file is not read.
            return;
        }
        InputStream in = getClass().getResourceAsStream(TEMPLATE_FILES[language]);
        if (in == null) {
            throw new IOException(TEMPLATE_FILES[language]);
        }
        Reader reader = new InputStreamReader(in, "UTF-8");
        StringBuffer line = new StringBuffer();
        try {
            int c;
            do {
                c = reader.read();
                // -1 also ends a line, so a last line with no newline is still stored.
                if (c == '\n' || c == -1) {
                    // trim removes the carriage return of CRLF files. Blank lines are skipped.
                    String text = line.toString().trim();
                    if (text.length() > 0) {
                        store.addMessage(text);
                    }
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            } while (c != -1);
        } finally {
            reader.close();
        }
    }

    /**
     * Fills {model}, {device}, {first}, {last} and {note}; a missing value leaves an empty text.
     */
    public static String formatMessage(String template, String phoneModel, String deviceName,
            String firstName, String lastName, String ownerNote) {
        // Placeholders are filled in this order. A value holding a later placeholder, such as a
        // first name of "{last}", is filled in turn.
        String text = replace(template, "{model}", phoneModel);
        text = replace(text, "{device}", deviceName);
        text = replace(text, "{first}", firstName);
        text = replace(text, "{last}", lastName);
        return replace(text, "{note}", ownerNote);
    }

    /**
     * The key text of a phone-book number field: what the field adds (spaces, dashes, dots,
     * brackets, a plus) is dropped.
     */
    public static String decodeKey(String field) {
        StringBuffer key = new StringBuffer();
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            // The slash is dropped too. For example, "+1 (23) 4-5/6" gives "123456".
            if (" -.()+/".indexOf(c) < 0) {
                key.append(c);
            }
        }
        return key.toString();
    }

    private static String replace(String text, String placeholder, String value) {
        if (value == null) {
            value = "";
        }
        StringBuffer result = new StringBuffer();
        int start = 0;
        int index;
        // Matches are searched for in the template, never in the result, so an inserted value is
        // not scanned again.
        while ((index = text.indexOf(placeholder, start)) >= 0) {
            result.append(text.substring(start, index)).append(value);
            start = index + placeholder.length();
        }
        return result.append(text.substring(start)).toString();
    }
}
