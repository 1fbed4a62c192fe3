/*
 * Top-level token cancel request. The constructor builds a CancelContext, SegmentationInfo and
 * PlatformInfo from current device state, keyed cancel_context, token_segmentation and
 * token_platform. toString summarises the cancel items, channel mode, device id type and phone
 * type on one line.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class TokenCancelReq {

    @JsonName(name = "cancel_context")
    private CancelContext cancelContext;

    @JsonName(name = "token_segmentation")
    private SegmentationInfo tokenSegmentation;

    @JsonName(name = "token_platform")
    private PlatformInfo tokenPlatform;

    public TokenCancelReq(Context context, List<CancelPushApp> pushItems) {
        cancelContext = new CancelContext(context, pushItems);
        tokenSegmentation = new SegmentationInfo();
        tokenPlatform = new PlatformInfo();
    }

    /**
     * No items gives "" and one gives its toString. Several items are each wrapped in braces and
     * followed by a comma, so two items a and b give "{a},{b},".
     */
    private String getPackageName() {
        int pkgSize = this.cancelContext.getPushItems().size();
        if (pkgSize == 0) {
            return "";
        }
        if (pkgSize == 1) {
            return this.cancelContext.getPushItems().get(0).toString();
        }
        StringBuilder builder = new StringBuilder(128);
        for (CancelPushApp item : this.cancelContext.getPushItems()) {
            builder.append("{").append(item.toString()).append("},");
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(128);
        builder.append("TokenCancelReq{");
        builder.append(getPackageName());
        builder.append(",ChanMode is: ").append(cancelContext.getDeviceInfo().getChannelMode());
        builder.append(",DeviceIdType is: ").append(cancelContext.getDeviceInfo().getDeviceIdType());
        builder.append(",phoneType is: ").append(tokenSegmentation.getPhoneType());
        builder.append("}");
        return builder.toString();
    }
}
