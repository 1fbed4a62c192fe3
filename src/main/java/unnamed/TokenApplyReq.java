/*
 * Top-level token apply request. The constructor builds the context, segmentation and platform
 * parts, each capturing device values at that moment, and @JsonName names them token_context,
 * token_segmentation and token_platform. toString gives a one-line summary of the items, channel
 * mode, device id type and phone type.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class TokenApplyReq {

    @JsonName(name = "token_context")
    private TokenApplyContext tokenContext;

    @JsonName(name = "token_segmentation")
    private SegmentationInfo tokenSegmentation;

    @JsonName(name = "token_platform")
    private PlatformInfo tokenPlatform;

    public TokenApplyReq(Context context, List<PushApp> pushItems) {
        tokenContext = new TokenApplyContext(context, pushItems);
        tokenSegmentation = new SegmentationInfo();
        tokenPlatform = new PlatformInfo();
    }

    /**
     * Renders the items, not just package names: no items gives "", one gives its toString, and
     * several each get wrapped in braces with a trailing comma, e.g. "{a},{b},".
     */
    private String getPackageName() {
        int pkgSize = this.tokenContext.getPushItems().size();
        if (pkgSize == 0) {
            return "";
        }
        if (pkgSize == 1) {
            return this.tokenContext.getPushItems().get(0).toString();
        }
        StringBuilder builder = new StringBuilder(pkgSize);
        for (PushApp item : this.tokenContext.getPushItems()) {
            builder.append("{").append(item.toString()).append("},");
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(128);
        builder.append("TokenApplyReq {");
        builder.append(getPackageName());
        builder.append(",ChanMode is: ").append(tokenContext.getDeviceInfo().getChannelMode());
        builder.append(",DeviceIdType is: ").append(tokenContext.getDeviceInfo().getDeviceIdType());
        builder.append(",phoneType is: ").append(tokenSegmentation.getPhoneType());
        builder.append("}");
        return builder.toString();
    }
}
