/*
 * Helpers for user ids: reading a broadcast's sending user by reflection, two-digit formatting for
 * package keys, and filters for cloned-app and other-user ids.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.text.TextUtils;

public abstract class UserIdUtils {
    public static int getSendingUserId(BroadcastReceiver broadcastReceiver) {
        // Any result that is not an Integer gives -1, which isFromOtherUser treats as the current
        // user.
        Object receiverResultObj = ReflectUtils.invoke(ReflectUtils.getMethod(BroadcastReceiver.class, "getSendingUserId"), broadcastReceiver);
        int ret = -1;
        if (receiverResultObj instanceof Integer) {
            ret = (Integer) receiverResultObj;
        }
        return ret;
    }

    /**
     * Negative ids become 0, and one-digit values then get a leading zero: 3 gives "03", -1 gives
     * "00" and 128 stays "128".
     */
    public static String formatUserId(int userId) {
        int tmp = userId;
        if (userId < 0) {
            tmp = 0;
        }
        return padTwoDigits(String.valueOf(tmp));
    }

    // user ids 128..147 belong to cloned apps
    public static boolean isClonedAppUser(int sentUserId)  {
        if (sentUserId < 128 || sentUserId > 147) {
            return false;
        }
        PushLogger.forceInfoMessage("user id is cloned app, filter");
        return true;
    }

    public static boolean isFromOtherUser(int sendingUserId) {
        if (sendingUserId == -1 || sendingUserId == getCurrentUserId()) {
            return false;
        }
        PushLogger.forceInfoMessage("The sending user id is not current user id, filter.");
        return true;
    }

    /**
     * Text that IntUtils cannot parse falls back to the current user id.
     */
    public static int parseUserId(String userIdText) {
        int currentUserId = getCurrentUserId();
        return IntUtils.parseInt(userIdText, currentUserId);
    }

    private static String padTwoDigits(String input) {
        if (TextUtils.isEmpty(input)) {
            return "00";
        }
        return input.length() < 2 ? ("0" + input) : input;
    }

    public static String formatUserIdString(String clearUserId) {
        return padTwoDigits(clearUserId);
    }

    public static int getCurrentUserId() {
        return AdapterFactory.getAdapter().getCurrentUserId();
    }
}
