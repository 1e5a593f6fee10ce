package unnamed;

/**
 * A soft key of a menu: kind 102 is the Exit/Back key, 103 the OK/main command.
 */
public class CommandDescriptor {

    public static final int BACK = 102;
    public static final int MAIN = 103;
    public String label;
    /**
     * BACK or MAIN for the two soft keys.
     */
    public int kind;

    public CommandDescriptor(String label, int kind) {
        this.label = label;
        this.kind = kind;
    }
}
