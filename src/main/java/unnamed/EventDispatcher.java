package unnamed;

import com.galnotro.appengine.MainUI;

/**
 * Hands the Bluetooth engine's events to the MIDlet and gives the engine the MIDlet's store and
 * scan interval.
 */
public class EventDispatcher {

    private static EventDispatcher instance;
    /**
     * Must be set before the engine fires an event or reads the store or interval.
     */
    public MainUI midlet;

    public static synchronized EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    public void fire(int eventType, Object parameter) {
        // Runs on the caller's thread: the engine's scan, push or cancel thread.
        midlet.handleEvent(eventType, parameter);
    }

    public DataStore getStore() {
        return midlet.store;
    }

    /**
     * Seconds between two inquiries; a value that is not a number counts as 0.
     */
    public int getInterval() {
        try {
            return Integer.parseInt(midlet.interval);
        } catch (Exception e) {
            return 0;
        }
    }
}
