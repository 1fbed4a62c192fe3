/*
 * Decides at most once per process whether form visibility can be tracked and caches the answer in
 * visibilityState. On success it registers a callback that reports visible forms, also present in
 * FormStateCache, to FormMessageHandler.
 */
package unnamed;

import com.huawei.android.pushagent.PushService;

import java.util.List;

/**
 * 描述：form可见状态判断与上报
 * 1)非chinaRom，harmony系统上才支持上报
 * 2)判断结果缓存在内存中
 **/
public class FormVisibility {

	// 可见性状态，-1为未判断，1为可见，0为不可见
	private static int visibilityState = -1;

	/**
	 * 查询应用是否存在form信息
	 * @param pkgName 包名
	 * @return 是否已注册
	 */
	public static boolean isFormRegistered(String pkgName) {
		try {
			return !FormManagerHelper.getForms(pkgName, null, null, null).isEmpty();
		} catch (FormException e) {
			// 查询异常时按已注册处理
			PushLogger.errorMessage(
				"query form info with Exception, pkg: " + pkgName);
			return true;
		}
	}

	/**
	 * 本地判断form是否可见
	 * @return 是否可见
	 */
	public static boolean isFormVisible() {
		// The version check runs on every call and is not cached, so a too-old agent always gets
		// false.
		if (PackageHelper.getPushAgentVersionCode()
			< 110118100L) {
			return false;
		}

		if (visibilityState != -1) {
			return visibilityState == 1;
		}

		// 非chinaRom的harmony系统且满足权限条件时注册可见性监听
		if (!AvailabilityChecker.isChinaRom()
			&& OsInfo.getOsBrand().equals("harmony")
			&& AvailabilityChecker.hasNotificationRight(PushService.getAppContext())) {
			// Registration is tried at most once; its result is cached whether it succeeded or
			// not.
			visibilityState = registerFormVisibility() ? 1 : 0;
			return visibilityState == 1;
		} else {
			visibilityState = 0;
			return false;
		}
	}

	private static boolean registerFormVisibility() {
		PushLogger.forceInfoMessage("register Form visibility");
		List<String> widgetIds = PushConfig.getInstance().getFormIds();
		return FormManagerHelper.registerFormState(
			FormState.VISIBLE, widgetIds, FormVisibility::reportVisibleForms);
	}

	private static void reportVisibleForms(List<FormStateInfo> infoList) {
		if (infoList.size() == 0) {
			PushLogger.errorMessage("form register got empty list return");
			return;
		}

		FormStateCache msgCacheHelper =  FormStateCache.getInstance();
		// Nothing is reported while FormStateCache is empty.
		if (!msgCacheHelper.hasCache()) {
			return;
		}

		// 拼接满足条件的formId，用','进行拼接
		StringBuilder formIds = new StringBuilder(64);
		// Example: forms 3, 7 and 9 visible with only 3 and 9 cached send "3,9"; if none are
		// cached, an empty string is sent.
		for (FormStateInfo item: infoList) {
			if (!msgCacheHelper.contains(String.valueOf(item.getFormId()))) {
				continue;
			}

			if (formIds.length() == 0) {
				formIds.append(item.getFormId());
			} else {
				formIds.append(",").append(item.getFormId());
			}
		}

		FormMessageHandler.sendVisibleForm(formIds.toString());
	}
}
