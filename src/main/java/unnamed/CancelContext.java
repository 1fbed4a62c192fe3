/*
 * Request part holding the cancel items and a DeviceInfo captured from the context at
 * construction. @JsonName maps them to "hwpush" and "device_info", and TokenCancelReq embeds it.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class CancelContext {

    @JsonName(name = "hwpush")
    private List<CancelPushApp> pushItems;

    @JsonName(name = "device_info")
    private DeviceInfo deviceInfo;

    public CancelContext(Context context, List<CancelPushApp> pushItems) {
        this.pushItems = pushItems;
        this.deviceInfo = new DeviceInfo(context);
    }

    public List<CancelPushApp> getPushItems() {
        return pushItems;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
