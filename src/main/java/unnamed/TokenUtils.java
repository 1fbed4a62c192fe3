package unnamed;

import android.text.TextUtils;

import com.huawei.android.pushagent.database.dao.SenderInfo;

import java.util.List;

/**
 * Static helpers for token storage keys.
 */
public abstract class TokenUtils {
    public static int boolToInt(boolean flag) {
        return flag ? 1 : 0;
    }

    /**
     * An empty or null tail returns head unchanged, so no trailing "/" is added. For example,
     * ("a", "b") gives "a/b".
     */
    public static String joinPath(String head, String tail) {
        if (TextUtils.isEmpty(tail)) {
            return head;
        }

        return head + "/" + tail;
    }

    /**
     * @param prefix "pkgName/userId"
     */
    public static String buildSenderKey(String prefix, int reason, SenderInfo info) {
        // Key is prefix/reason/subjectId/projectId/appId/fastAppFlag. Null parts become empty, so
        // the slash count stays fixed. For example, prefix "com.a/0", reason 10 and no appId give
        // "com.a/0/10/s/p//1".
        StringBuilder keyBuilder = new StringBuilder(256);
        keyBuilder.append(prefix)
                .append("/").append(reason)
                .append("/").append(StringUtils.nullToEmpty(info.getSubjectId()))
                .append("/").append(StringUtils.nullToEmpty(info.getProjectId()))
                .append("/").append(StringUtils.nullToEmpty(info.getAppId()))
                .append("/").append(info.getFastAppFlag());
        return keyBuilder.toString();
    }

    /**
     * Null strings become empty, so there are always four slashes. For example, (null, null, "p",
     * "a", 0) gives "//p/a/0".
     */
    public static String buildKey(String aaid, String transactionId, String projectId, String appId, int fastAppFlag) {
        StringBuilder keyBuilder = new StringBuilder(256);
        keyBuilder.append(StringUtils.nullToEmpty(aaid))
                .append("/").append(StringUtils.nullToEmpty(transactionId))
                .append("/").append(StringUtils.nullToEmpty(projectId))
                .append("/").append(StringUtils.nullToEmpty(appId))
                .append("/").append(fastAppFlag);
        return keyBuilder.toString();
    }


    //---------------------------------存储-------------------------------------------//

    /**
     * 保存senderInfo的token信息，并清空token
     */
    public static boolean saveAndClearTokens(String prefix, List<SenderInfo> senderList, int reason) {
        // A null list or an empty prefix saves nothing and returns false.
        if (senderList == null || TextUtils.isEmpty(prefix)) {
            return false;
        }
        boolean flag = false;
        for (SenderInfo r : senderList) {
            // Entries without a token are skipped, and their sign and aaid stay as they are.
            if (TextUtils.isEmpty(r.getToken())) {
                continue;
            }
            String key = buildSenderKey(prefix, reason, r);
            flag = true;

            // 保存token
            UnregisterInfoStore.getInstance().saveEncodedToken(r.getToken(), key);

            // 必须清空token
            r.setToken("");
            // The list entries are changed in place, so the caller's SenderInfo objects lose their
            // token, sign and aaid.
            r.setTokenSign("");
            r.setAaid("");
        }
        // True only if at least one token was saved.
        return flag;
    }

    /**
     * 保存senderInfo的token信息
     */
    public static boolean saveTokens(List<SenderInfo> senderList, int reason) {
        // Unlike saveAndClearTokens, the prefix is built from each entry's own package and userId,
        // and nothing is cleared. The reason is still appended after it.
        if (senderList == null || senderList.isEmpty()) {
            return false;
        }
        boolean isHasToken = false;
        StringBuilder sb = new StringBuilder(64);
        for (SenderInfo r : senderList) {
            if (TextUtils.isEmpty(r.getToken())) {
                continue;
            }

            isHasToken = true;
            // Reset the shared builder so each prefix starts empty.
            sb.setLength(0);
            sb.append(r.getPackageName()).append("/").append(r.getUserId());
            String key = buildSenderKey(sb.toString(), reason, r);
            // 保存token
            UnregisterInfoStore.getInstance().saveEncodedToken(r.getToken(), key);
        }
        return isHasToken;
    }

    public static String getPkgFromKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        // key格式为：pkgName/userId/...
        String[] keys = key.split("/");
        // Text before the first "/". A key without "/" is returned whole.
        return keys[0];
    }

    public static int getUserIdFromKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return 0;
        }
        // key格式为：pkgName/userId/...
        String[] keys = key.split("/");
        if (keys.length > 1) {
            // A second part that does not parse falls back to 0.
            return IntUtils.parseInt(keys[1], 0);
        }
        return 0;
    }

    public static String getSubjectIdFromKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        // key格式为：pkgName/userId/subjectId/...
        String[] keys = key.split("/");
        if (keys.length > 2) {
            // Third part. Keys with fewer than three parts give "".
            return keys[2];
        }
        return "";
    }

    public static String buildKeyWithSuffix(String pkgName, int userId, String suffix) {
        // An empty package name gives "" instead of a key.
        if (TextUtils.isEmpty(pkgName)) {
            return "";
        }
        // Without a suffix, the key is just the appendUserId result, with no trailing "/".
        if (TextUtils.isEmpty(suffix)) {
            return PushUtils.appendUserId(pkgName, userId);
        } else {
            // 有后缀时用"/"连接
            return PushUtils.appendUserId(pkgName, userId) + "/" + suffix;
        }
    }

    /**
     * 构造通用缓存key
     *
     * @param pkgWithUserId 包名
     * @param reason        删除原因
     * @param subjectId     subject id
     */
    public static String buildCacheKey(String pkgWithUserId, int reason, String subjectId) {
        // The project id, appId and flag are looked up in AppConfigStore by package and subject.
        // The key order is pkg/reason/subjectId/projectId/appId/flag, which takes the fields from
        // the store instead of a SenderInfo as buildSenderKey does.
        // For example, "com.x/0/4/s1//a1/0" when there is no project id.
        String projectId = AppConfigStore.getInstance().getProjectId(pkgWithUserId, subjectId);
        String appId = AppConfigStore.getInstance().getAppId(pkgWithUserId, subjectId);
        int fastAppFlag = AppConfigStore.getInstance().getFastAppFlag(pkgWithUserId, subjectId);
        StringBuilder sb = new StringBuilder(256);
        // A null pkgWithUserId is written as the text "null".
        sb.append(pkgWithUserId).append("/").append(reason);
        sb.append("/").append(StringUtils.nullToEmpty(subjectId));
        sb.append("/").append(StringUtils.nullToEmpty(projectId));
        sb.append("/").append(StringUtils.nullToEmpty(appId));
        sb.append("/").append(fastAppFlag);
        return sb.toString();
    }
}
