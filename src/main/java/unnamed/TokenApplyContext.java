/*
 * Apply-request part holding the PushApp items and a DeviceInfo captured from the context at
 * construction, mapped to "hwpush" and "device_info". TokenApplyReq embeds it as "token_context".
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class TokenApplyContext {

    @JsonName(name = "hwpush")
    private List<PushApp> pushItems;

    @JsonName(name = "device_info")
    private DeviceInfo deviceInfo;

    public TokenApplyContext(Context context, List<PushApp> pushItems) {
        this.pushItems = pushItems;
        this.deviceInfo = new DeviceInfo(context);
    }

    public List<PushApp> getPushItems() {
        return pushItems;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
