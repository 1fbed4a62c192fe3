package unnamed;

import com.huawei.android.pushagent.PushService;

/**
 * Brings the preference data of an older version (or of a first start) to the current one. No
 * older file is rewritten; what version 6 needs from the start is the device id, made and stored
 * here when it is missing.
 */
public abstract class XmlDataUpgrader {
    public static void upgrade() {
        PushUtils.getDeviceId(PushService.getAppContext());
        PushLogger.forceInfoMessage("xml data upgraded.");
    }
}
