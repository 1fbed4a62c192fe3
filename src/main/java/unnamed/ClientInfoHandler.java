/*
 * Answers a server command that asks for client information. handle reads the requested type and
 * package name from the command payload, buildInfo assembles the matching text, and
 * sendInfoPayload wraps it in an uplink message sent over the push connection. An unknown type, or
 * type 1 with an empty package name, yields an empty string, and sendInfoPayload then sends
 * nothing.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientInfoHandler extends BaseHandler {
    private void sendInfoPayload(String info) {
        if (TextUtils.isEmpty(info)) {
            return;
        }
        UpLinkMsg upLinkMsg = new UpLinkMsg((byte) 66);
        JSONObject payload = new JSONObject();
        try {
            // The same sub-command id goes into the JSON payload and onto the message header. A
            // JSONException while building the payload is logged separately from a failure in
            // send.
            payload.putOpt("cmdid", (byte)-11);
            payload.putOpt("info", info);
            upLinkMsg.setSubCmdId((byte)-11);
            upLinkMsg.setPayload(payload);
            ConnectManager.getPushConnection().send(upLinkMsg);
        } catch (JSONException e) {
            PushLogger.forceError("create payload occurs json exception:", e);
        } catch (Exception e) {
            PushLogger.error("call ChannelMgr.getPushChannel().send cause:", e);
        }
    }

    private String buildInfo(int type, String pkgName) {
        String info = "";
        switch (type) {
            case 0:
                // Type 0 joins three stored values with "#", e.g. "a#b#c". A null value is
                // appended by StringBuilder as the text null.
                StringBuilder infoBuffer = new StringBuilder(256);
                infoBuffer.append(DeviceIdStore.getInstance().getValue());
                infoBuffer.append("#").append(PushConfig.getInstance().getValue());
                infoBuffer.append("#").append(HwConfigHolder.getInstance().getValue());
                info = infoBuffer.toString();
                break;
            case 2:
                info = DeviceInfoStore.getInstance().getValue();
                break;
            case 1:
                if (TextUtils.isEmpty(pkgName)) {
                    return info;
                }
                info = TokenManager.getTokensString(pkgName);
                break;
            default:
                break;
        }
        return info;
    }

    @Override
    public void handle(Context ctx, BaseMsg msg) {
        JSONObject payload = ((CmdMsg) msg).getPayload();
        // A missing type becomes -1, which falls to the default case and yields an empty string. A
        // missing pkgName becomes "" through optString.
        int type = payload.optInt("type", -1);
        String pkgName = payload.optString("pkgName");
        String info = buildInfo(type, pkgName);
        sendInfoPayload(info);
    }
}
