package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Buys a licence by premium SMS: the order number goes to the country's premium number.
 */
public class PremiumSms {

    /** The premium numbers of the UK (0) and France (1). */
    private static final String[] NUMBERS = {"84088", "81088"};

    /**
     * False when the SMS was not sent (refused, no network).
     */
    public boolean send(int country) {
        MessageConnection connection = null;
        try {
            // A country outside 0..1 throws ArrayIndexOutOfBoundsException, which is caught below
            // and returned as false.
            connection = (MessageConnection) Connector.open("sms://" + NUMBERS[country]);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText("BM " + LicenseManager.getInstance().getOrderNumber());
            connection.send(message);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // A failure to close is ignored, so the result already decided stands.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
