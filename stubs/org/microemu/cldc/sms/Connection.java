/*
 * Stand-in for the phone's SMS service (JSR-120 WMA, which no registry serves), reached through
 * MicroEmulator's Connector as sms://<number>. A billing stand-in: it answers unpaid, so every
 * SMS is refused (as a user who declines the charge) unless a test's own call allows sending.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    private static boolean allowed = false;
    /** "number text" of each SMS sent. */
    public static final Vector sent = new Vector();
    private String number;

    /**
     * For tests only: whether the next SMS are sent.
     */
    public static void allowSending(boolean allow) {
        allowed = allow;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection connection = new Connection();
        connection.number = name.substring(name.indexOf("://") + 3);
        return connection;
    }

    public Message newMessage(String type) {
        // Type is ignored: always a text message, unlike WMA, which makes binary ones or throws.
        return new Text();
    }

    public void send(Message message) throws IOException {
        if (!allowed) {
            throw new SecurityException("SMS to " + number + " refused");
        }
        sent.addElement(number + " " + ((Text) message).text);
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
