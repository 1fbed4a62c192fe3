/*
 * Serves an app's token request. process validates the package and user, clears any pending
 * unregister record, checks the connection, and tries the cache: the database when supported,
 * otherwise shared preferences. A matching token is sent straight back through sendTokenToApp.
 * Otherwise the old token is cleared, a key is built from the request fields, and
 * handleRegisterToken saves it and starts a token sync. sendTokenToApp delivers either through the
 * app's messaging service or by a broadcast.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.database.dao.SenderInfo;

import java.nio.charset.StandardCharsets;

public class RegisterTokenReceiver extends PushActionProcessor {

	/**
	 * Looks up the stored key for this package and subject; a non-empty result is decrypted, and
	 * the plain token is what the store removes.
	 */
	private void removeUnregisterInfo(String subjectId, String pkgInfo) {
		String encryptedToken = UnregisterInfoStore.getInstance().findTokenKey(
				pkgInfo, subjectId);
		if (!TextUtils.isEmpty(encryptedToken)) {
			String token = StringCipher.decryptText(encryptedToken);
			UnregisterInfoStore.getInstance().removeToken(token);
		}
	}

	/**
	 * The token goes as UTF-8 bytes here, whereas the service path sends it as a string. The
	 * storage package gets a foreground flag and others the adapter's background flag; stopped
	 * packages are included. Any failure is only logged.
	 */
	private static void sendTokenBroadcast(String pkgName, int userId,
			String subjectId, String transactionId, String token) {
		try {
			Intent intent = new Intent("com.huawei.android.push.intent.REGISTRATION");
			if (PackageHelper.isHiDiskPackage(pkgName)) {
				intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
			} else {
				intent.addFlags(AdapterFactory.getAdapter().getIncludeBackgroundFlag());
			}
			intent.setPackage(pkgName);
			intent.putExtra("device_token",
					token.getBytes(StandardCharsets.UTF_8))
					.putExtra("belongId",
							PushConfig.getInstance().getBelongId())
					.putExtra("transaction_id", transactionId)
					.putExtra("subjectId", subjectId)
					.putExtra("error", 0).addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			PushLogger.forceDebug("broadcast token to the app..");
			PushUtils.sendBroadcastToUser(PushService.getAppContext(), intent,
					userId);
		} catch (Exception e) {
			PushLogger.forceError(e.toString(), e);
		}
	}

	/**
	 * The messaging-service route is taken only when the app has that service and
	 * BuildChecker.isSupported is true; the apply counter is bumped on either route.
	 */
	static void sendTokenToApp(String pkgName, String token, int userId,
			String subjectId, String transactionId) {
		Context context = PushService.getAppContext();
		TokenApplyStats.countTokenApply(pkgName);
		if ((ServiceIntentHelper.getHmsMessageService(context, pkgName, userId) != null)
				&& (BuildChecker.isSupported())) {
			Intent intent = new Intent("com.huawei.push.action.MESSAGING_EVENT");
			intent.setPackage(pkgName);
			intent.putExtra("message_type", "new_token");
			intent.putExtra("device_token", token);
			intent.putExtra("transaction_id", transactionId);
			intent.putExtra("subjectId", subjectId);
			intent.putExtra("error", 0);
			ServiceIntentHelper.startService(context, intent, userId, false);
		} else {
			sendTokenBroadcast(pkgName, userId, subjectId, transactionId, token);
		}
	}

	private boolean tryRegisterFromCache(Intent intent, String pkgInfo,
			int userId, String subjectId) {
		if (AppContext.getInstance().isDatabaseSupported()) {
			return registerFromDb(intent, pkgInfo, userId, subjectId);
		}
		return registerFromSpCache(intent, pkgInfo, userId, subjectId);
	}

	/**
	 * Nothing happens until the setup-wizard or agreement check passes. markNewTokenEvent runs
	 * before saveToken, so it reads the cache before this request's key is saved.
	 */
	private void handleRegisterToken(Context context, String pkgName,
			int userId, String subjectId, String keyValue) {
		if (!PushUtils.isOobeCompleteOrAgreed(context, pkgName)) {
			return;
		}
		if ((PackageHelper.isHiDiskPackage(pkgName))
				&& (!PushUtils.isTrsAvailable())) {
			PushLogger.info("hidisk register token, query TRS immediately");
			RegionQueryHelper.getInstance().query(pkgName, 1);
		}
		String pkgInfo = PushUtils.appendUserId(pkgName, userId);
		markNewTokenEvent(pkgInfo, subjectId);
		TokenCacheStore.getInstance().saveToken(pkgInfo, subjectId, keyValue);
		TokenSyncHelper.sync(context, null, null, null);
	}

	private void markNewTokenEvent(String pkgInfo, String subjectId) {
		// Forces the skip control only when it is not already set and no token is cached for this
		// package and subject.
		if (!ConnectManager.getPushConnection().isSkipControlSet()) {
			String existingToken = TokenCacheStore.getInstance().getCachedToken(
					pkgInfo, subjectId);
			if (TextUtils.isEmpty(existingToken)) {
				ConnectManager.getPushConnection().setForceSkip(true);
				PushLogger.forceInfoMessage("It is a new get token event, set force connect skip control.");
			}
		}
	}

	private boolean registerFromSpCache(Intent intent, String pkgInfo,
			int userId, String subjectId) {
		String pkgName = intent.getStringExtra("pkg_name");
		String transactionId = intent.getStringExtra("transactionId");
		String aaid = intent.getStringExtra("aaid");
		String projectId = intent.getStringExtra("projectId");
		String appId = intent.getStringExtra("appId");
		boolean isFastApp = intent.getBooleanExtra("isFastApp", false);
		// True means the stored entry matches; the token from shared preferences is resent and the
		// caller stops.
		if (TokenManager.checkToken(pkgInfo, subjectId, aaid, projectId, appId, isFastApp)) {
			PushLogger.forceInfoMessage("RegisterTokenProcessor: this package have already registered from sp.");
			String existingToken = TokenSpStore.getInstance().getToken(pkgInfo, subjectId);
			sendTokenToApp(pkgName, existingToken, userId, subjectId,  transactionId);
			return true;
		}
		return false;
	}

	private boolean registerFromDb(Intent intent, String pkgInfo,
			int userId, String subjectId) {
		String pkgName = intent.getStringExtra("pkg_name");
		String transactionId = intent.getStringExtra("transactionId");
		String aaid = intent.getStringExtra("aaid");
		String projectId = intent.getStringExtra("projectId");
		String appId = intent.getStringExtra("appId");
		boolean isFastApp = intent.getBooleanExtra("isFastApp", false);
		SenderInfo senderInfo = TokenManager.getOrCreateSenderInfo(pkgInfo, subjectId, aaid,
				projectId, appId, isFastApp);
		// A found sender record means a token exists; it is resent and the caller stops.
		if (senderInfo != null) {
			PushLogger.forceInfoMessage("RegisterTokenProcessor: this package have already registered from db");
			sendTokenToApp(pkgName, senderInfo.getToken(), userId, subjectId,transactionId);
			return true;
		}
		return false;
	}

	@Override
	public void process(Context context, Intent intent) {
		// Cancels any pending push-off alarm first, so an earlier scheduled push-off does not fire
		// after this request.
		AlarmScheduler.cancelAlarm(context, "com.huawei.intent.action.PUSH_OFF");
		try {
			String pkgName = intent.getStringExtra("pkg_name");
			if (TextUtils.isEmpty(pkgName)) {
				PushLogger.error("RegisterTokenProcessor: get the wrong package name from the Client!");
				return;
			}
			String userid = intent.getStringExtra("userid");
			String transactionId = intent.getStringExtra("transactionId");
			String subjectId = intent.getStringExtra("subjectId");
			boolean isMultiSender = intent.getBooleanExtra("isMultiSender", false);
			StringBuilder logBuilder = new StringBuilder(128);
			logBuilder.append("RegisterTokenProcessor: get the packageName: ")
					.append(pkgName);
			logBuilder.append("; userid is ").append(userid)
					.append("; subjectId:").append(subjectId);
			logBuilder.append("; transactionId is ").append(transactionId);
			int userId = UserIdUtils.parseUserId(userid);
			logBuilder.append("; user is ").append(userId);
			PushLogger.info(logBuilder.toString());
			String formattedUserId = UserIdUtils.formatUserId(userId);
			// A result of 0 ends the request after reporting event 60, and no token is issued.
			if (PushUtils.checkPackageInstalled(context, pkgName, userId) == 0) {
				StatisticsReporter.reportEvent(60, pkgName);
				return;
			}
			// The subject id counts only for multi-sender requests; single-sender entries are
			// keyed with null.
			String subId = isMultiSender ? subjectId : null;
			String pkgInfo = PushUtils.appendUserIdText(pkgName, formattedUserId);
			removeUnregisterInfo(subId, pkgInfo);
			ConnectManager.getInstance().checkConnection(context, pkgName, false);
			// A cache hit resends the existing token and ends here, so no new key is built.
			if (tryRegisterFromCache(intent, pkgInfo, userId, subId)) {
				return;
			}
			String aaid = intent.getStringExtra("aaid");
			TokenManager.clearTokenIfPresent(context, pkgInfo, subId);
			// An empty aaid is replaced with the text "true", so the key never starts with an
			// empty field.
			if (TextUtils.isEmpty(aaid)) {
				aaid = "true";
			}
			boolean isFastApp = intent.getBooleanExtra("isFastApp", false);
			String keyValue = TokenUtils.buildKey(aaid, transactionId, intent.getStringExtra("projectId"),
					intent.getStringExtra("appId"), TokenUtils.boolToInt(isFastApp));
			handleRegisterToken(context, pkgName, userId, subId, keyValue);
			// The package is queued for a task query only for single-sender registrations.
			if (TextUtils.isEmpty(subId)) {
				WiseTaskManager.addQueryPackage(pkgInfo);
			}
		} catch (Exception e) {
			PushLogger.info("receive register token broadcast, occurs exception");
		}
	}
}
