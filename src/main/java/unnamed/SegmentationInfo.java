/*
 * Version and locale fields are captured once in the constructor: host and push agent version
 * codes as text, the push version name, phone type, the default locale's language code and
 * PushConfig's region. A locale change after construction is not reflected. Phone type and agent
 * version have getters, and both token requests embed this as "token_segmentation".
 */
package unnamed;

import java.util.Locale;

public class SegmentationInfo {

    @JsonName(name = "hms_version")
    private String hmsVersion;

    @JsonName(name = "phone_type")
    private String phoneType;

    @JsonName(name = "agent_version")
    private String agentVersion;

    @JsonName(name = "nc_version")
    private String ncVersion;

    @JsonName(name = "lang")
    private String lang;

    @JsonName(name = "region")
    private String region;

    public SegmentationInfo() {
        hmsVersion = String.valueOf(PackageHelper.getHostVersionCode());
        phoneType = PhoneTypeHelper.getPhoneType();
        agentVersion = PackageHelper.getPushVersionName();
        ncVersion = String.valueOf(PackageHelper.getPushAgentVersionCode());
        lang = Locale.getDefault().getLanguage();
        region = PushConfig.getInstance().getRegionCode();
    }

    public String getPhoneType() {
        return phoneType;
    }

    public String getAgentVersion() {
        return agentVersion;
    }
}
