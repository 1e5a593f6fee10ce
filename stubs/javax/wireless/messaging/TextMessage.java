/*
 * Stand-in for JSR-120 WMA, which no registry serves: only the members that the app calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String text);
}
