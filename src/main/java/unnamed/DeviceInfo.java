/*
 * Device fields are captured once in the constructor: device id from PushUtils, id type from
 * DeviceIdStore, country code from PushConfig, and channel mode fixed at 3. Only channel mode and
 * id type have getters, and the request toString methods print them.
 */
package unnamed;

import android.content.Context;

public class DeviceInfo {

    @JsonName(name = "device_id")
    private String deviceId;

    @JsonName(name = "channel_mode")
    private int channelMode;

    @JsonName(name = "device_id_type")
    private int deviceIdType;

    @JsonName(name = "country_code")
    private String countryCode;

    public DeviceInfo(Context context) {
        deviceId = PushUtils.getDeviceId(context);
        channelMode = 3;
        deviceIdType = DeviceIdStore.getInstance().getDeviceIdType();
        countryCode = PushConfig.getInstance().getCountryCode();
    }

    public int getDeviceIdType() {
        return deviceIdType;
    }

    public int getChannelMode() {
        return channelMode;
    }
}
