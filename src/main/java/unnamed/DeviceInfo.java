package unnamed;

/**
 * A Bluetooth device as the store keeps it. signal is above 0 while the device answers the
 * inquiries, 0 once it did not answer the latest one.
 */
public class DeviceInfo {

    public String name;
    public int deviceClass;
    public int signal;
    /**
     * Set when the stack trusts the device or lists it as preknown.
     */
    public boolean paired;
    /**
     * Fixed at construction; the store finds a device's record by it.
     */
    private String address;

    public DeviceInfo(String address, String name, int deviceClass, int signal, boolean paired) {
        this.address = address;
        this.name = name;
        this.deviceClass = deviceClass;
        this.signal = signal;
        this.paired = paired;
    }

    public String getAddress() {
        return address;
    }
}
