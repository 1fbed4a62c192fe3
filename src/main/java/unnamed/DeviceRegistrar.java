/*
 * Builds a device handshake message and sends it on the push connection. registerDevice reads the
 * device id and delegates to buildRegisterMessage, which gathers lock state, duration, disconnect
 * codes and a feature bitmask into the message payload. It then returns the send result. Building
 * the message also stores the lock state in ConnectManager, so the value reported and the value
 * kept stay the same.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRegistrar {

	/**
	 * Returns false without sending when the id is empty or the message cannot be built; otherwise
	 * returns whatever the connection's send reports.
	 */
	public static boolean registerDevice(Context context) {
		String deviceId = PushUtils.getDeviceId(context);
		if (TextUtils.isEmpty(deviceId)) {
			PushLogger.error("device id is empty when register device");
			return false;
		}
		HandshakeMsg msg = buildRegisterMessage(deviceId);
		if (msg == null) {
			return false;
		}
		return ConnectManager.getPushConnection().send(msg);
	}

	private static HandshakeMsg buildRegisterMessage(String deviceId) {
		try {
			int lockState = MessageCache.getLockState();
			long duration = MessageCache.getDuration();
			String disconnectReason = NetRecord.codesToString();
			int feature = getRegisterFeatureFlags();
			StringBuilder logBuilder = new StringBuilder(128);
			logBuilder.append("push register network state:").append(lockState)
					.append("[0:Allow, 1:Limit], duration:");
			logBuilder.append(duration).append(" disconnectReason:")
					.append(disconnectReason).append(" feature:")
					.append(feature);
			PushLogger.info(logBuilder.toString());
			byte extFlag = (byte) HeartbeatManager.getInstance()
					.getExtFlag();
			HandshakeMsg msg = new HandshakeMsg(deviceId, (byte) 3,
					(byte) NetworkStateMonitor.getInstance().getNetType(),
					110123300);
			msg.setExtFlag(extFlag);
			JSONObject payload = msg.getPayload();
			payload.put("lock", lockState);
			payload.put("time", duration);
			payload.put("zoneId", ZoneHelper.getZoneId());
			payload.put("feature", Integer.toHexString(feature));
			if (PushConfig.getInstance().isDisReasonEnabled()) {
				// The log builder is reused: setLength(0) drops the log text, and the disReason
				// value becomes fields joined by '#': last time, current time in seconds, net
				// type, score, then the disconnect codes.
				logBuilder.setLength(0);
				logBuilder.append(NetRecord.getLastTime()).append("#")
						.append(System.currentTimeMillis() / 1000L).append("#")
						.append(NetRecord.getNetType()).append("#")
						.append(NetRecord.getScore()).append("#")
						.append(disconnectReason);
				payload.put("disReason", logBuilder.toString());
				PushLogger.info(logBuilder.toString());
			}
			payload.put("isMaster",
					AppContext.getInstance().isMaster() ? 1 : 0);
			ConnectManager.getInstance().setLockState(lockState);
			return msg;
		} catch (JSONException e) {
			PushLogger.error("create DeviceRegisterReqMessage exception: ", e);
			return null;
		}
	}

	/**
	 * Example: with feature 1 enabled, campaigns on but not available, the form visible, and an
	 * extended build whose agent version code passes the threshold, the result is 515 + 8 + 16 +
	 * 1024 = 1563, sent in the payload as hex "61b".
	 */
	private static int getRegisterFeatureFlags() {
		int feature;
		if (PushConfig.isFeatureEnabled(1)) {
			feature = 515;
		} else {
			feature = 514;
		}
		if (CampaignMsgManager.isCampaignEnabled()
				&& !AvailabilityChecker.isAvailable()) {
			feature += 8;
		}
		if (FormVisibility.isFormVisible()) {
			feature += 16;
		}
		if (BuildChecker.PushFeatureFlags.extended) {
			if (PackageHelper.getPushAgentVersionCode() >= 110119100L) {
				feature += 1024;
			}
		}
		return feature;
	}
}
