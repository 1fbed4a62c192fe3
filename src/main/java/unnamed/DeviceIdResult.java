package unnamed;

/**
 * A device id with its type, as made by DeviceIdFactory.
 */
public class DeviceIdResult {
    private final String deviceId;

    private final int deviceIdType;

    public DeviceIdResult(String deviceId, int deviceIdType) {
        this.deviceId = deviceId;
        this.deviceIdType = deviceIdType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getDeviceIdType() {
        return deviceIdType;
    }
}
