/*
 * Platform fields are captured once in the constructor: hardware type as text, model and
 * manufacturer from Build, and OS brand and version from OsInfo. The class has no getters;
 * @JsonName gives the keys that both token requests carry under "token_platform".
 */
package unnamed;

import android.os.Build;

import com.huawei.android.pushagent.PushService;

public class PlatformInfo {

    @JsonName(name = "hardware")
    private String hardware;

    @JsonName(name = "model")
    private String model;

    @JsonName(name = "os")
    private String osBrand;

    @JsonName(name = "os_version")
    private String osVersion;

    @JsonName(name = "manufacturer")
    private String manufacturer;

    public PlatformInfo() {
        hardware = String.valueOf(ProcessUtils.getHardwareType(PushService.getAppContext()));
        model = Build.MODEL;
        osBrand = OsInfo.getOsBrand();
        osVersion = OsInfo.getOsVersion();
        manufacturer = Build.MANUFACTURER;
    }
}
