/*
 * Applies profile requests to one of two backends, chosen on each call by
 * AppContext.isDatabaseSupported: Profile rows through ProfileDao, or key/value entries through
 * ProfileSpStore. handleProfileRequest normalizes the user id, then dispatches on the operation
 * code: 0 adds, 1 deletes, 2 marks a login, 3 marks a logout. Both backends build the key
 * pkgName/userId/subjectId/profileId and the value type/0/hmsOpenId. Both return 807135000 for an
 * empty package, profile id or user id, and 800400000 once 10 type 2 profiles exist.
 */
package unnamed;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.huawei.android.pushagent.core.support.entity.ProfileReq;
import com.huawei.android.pushagent.database.dao.Profile;

import java.util.List;
import java.util.Map;

public class ProfileManager {
    private static int addProfileInDb(ProfileReq req) {
        PushLogger.forceInfoMessage("add profile in db.");
        int type = req.getType();
        String pkgName = req.getPkgName();
        String subjectId = req.getSubjectId();
        String profileId = req.getProfileId();
        String userId = req.getUserId();
        if (isParamMissing(pkgName, profileId, userId)) {
            return 807135000;
        }

        // The count includes a row with the same profile id, because that duplicate is deleted
        // only further down. Example: 10 stored type 2 rows give 10 >= 10, so the request is
        // refused with 800400000; 9 rows let it continue.
        if (type == 2 && ProfileDao.countProfiles(userId, subjectId, pkgName, String.valueOf(type)) >= 10L) {
            PushLogger.forceInfoMessage("out of limit num in DB.");
            return 800400000;
        }

        // Type 1 is single-valued: every existing type 1 row for this package, subject and user is
        // deleted before the new row is written.
        if(type == 1 && !ProfileDao.queryProfilesByType(String.valueOf(type), pkgName, subjectId, userId).isEmpty()) {
            ProfileDao.deleteTypeOneProfiles(pkgName, subjectId, userId);
        }
        // Deleting an exact match first makes the insert below act as a replace instead of adding
        // a second row with the same identifiers.
        List<Profile> tempList = ProfileDao.queryProfiles(pkgName, userId, subjectId, profileId);
        if(tempList != null && tempList.size() > 0) {
            PushLogger.forceDebug("del the same profile record.");
            ProfileDao.deleteProfile(pkgName, subjectId, userId, profileId);
        }

        // subjectId is not checked, so a null subject becomes the text null in the key. Example:
        // package "a", user "0", subject "s", profile "p", type 2 and openID "x" give key a/0/s/p
        // and value 2/0/x.
        String key = pkgName + "/" + userId + "/" + subjectId + "/" + profileId;
        String openID = req.getHmsOpenId();
        String value = type + "/" + 0 + "/" + openID;
        ProfileDao.insertProfile(new Profile(key, value));
        return 0;
    }

    private static boolean isParamMissing(String pkgName, String profileId, String userId) {
        if(TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(profileId) || TextUtils.isEmpty(userId)) {
            PushLogger.forceInfoMessage("profile param is empty.");
            return true;
        }
        return false;
    }

    private static int deleteProfileInDb(ProfileReq req) {
        PushLogger.forceInfoMessage("del profile in db.");
        String pkgName = req.getPkgName();
        String subjectId = req.getSubjectId();
        String profileId = req.getProfileId();
        String userId = req.getUserId();
        boolean isParamMissing = isParamMissing(pkgName, profileId, userId);
        if(isParamMissing) {
            return 807135000;
        }

        // Only the row with this exact profile id is removed, and 0 is returned whether or not any
        // row matched.
        ProfileDao.deleteProfile(pkgName, subjectId, userId, profileId);
        return 0;
    }

    private static void loginInDb(ProfileReq req) {
        PushLogger.forceInfoMessage("hauwei account login in db.");
        String openID = req.getHmsOpenId();
        String userId = req.getUserId();
        // Both the open id and the user id are required; otherwise only a log line is written and
        // no state changes.
        if(!TextUtils.isEmpty(openID) && !TextUtils.isEmpty(userId)) {
            ProfileDao.markLoggedIn(userId, openID);
            return;
        } else {
            PushLogger.forceInfoMessage("login param is empty.");
            return;
        }
    }

    private static void logoutInDb(ProfileReq req) {
        PushLogger.forceInfoMessage("hauwei account logout in db.");
        String userId = req.getUserId();
        // The user id goes to ProfileDao without the empty check that logoutInSp performs.
        ProfileDao.markLoggedOut(userId);
    }

    @SuppressWarnings("fallthrough")
    private static int dispatchDbOperation(ProfileReq req, int operation, int retCode) {
        switch(operation) {
            case 0: {
                retCode = ProfileManager.addProfileInDb(req);
                break;
            }
            case 1: {
                retCode = ProfileManager.deleteProfileInDb(req);
                break;
            }
            case 2: {
                ProfileManager.loginInDb(req);
                break;
            }
            case 3: {
                ProfileManager.logoutInDb(req);
                break;
            }
            default: {
                PushLogger.forceWarnMessage("operation type is error.");
                break;
            }
        }
        return retCode;
    }

    @SuppressWarnings("fallthrough")
    private static int dispatchSpOperation(ProfileReq req, int operation, int retCode) {
        switch(operation) {
            case 0: {
                retCode = ProfileManager.addProfileInSp(req);
                break;
            }
            case 1: {
                retCode = ProfileManager.deleteProfileInSp(req);
                break;
            }
            case 2: {
                ProfileManager.loginInSp(req);
                break;
            }
            case 3: {
                ProfileManager.logoutInSp(req);
                break;
            }
            default: {
                PushLogger.forceWarnMessage("operation type is error.");
                break;
            }
        }
        return retCode;
    }

    public static int handleProfileRequest(ProfileReq req) {
        int operation = req.getOperation();
        int retCode = 0;
        // The user id is normalized with UserIdUtils before either backend sees it, so stored keys
        // and queries use the formatted form.
        req.setUserId(UserIdUtils.formatUserIdString(req.getUserId()));
        if(AppContext.getInstance().isDatabaseSupported()) {
            retCode = ProfileManager.dispatchDbOperation(req, operation, retCode);
            return retCode;
        }
        retCode = ProfileManager.dispatchSpOperation(req, operation, retCode);
        return retCode;
    }

    public static void removeProfilesOfUser(String pkgName, int userId) {
        if(AppContext.getInstance().isDatabaseSupported()) {
            String formattedUserId = UserIdUtils.formatUserId(userId);
            // Deletes every row of this package for the user, across all subjects and profile ids.
            ProfileDao.deleteByPkgAndUser(pkgName, formattedUserId);
            return;
        }
        String key = PushUtils.appendUserId(pkgName, userId);
        // The trailing slash makes the prefix end at a field boundary, so every profile key under
        // this package and user is removed.
        ProfileSpStore.getInstance().removeAllProfiles(key + "/");
    }

    private static void loginInSp(ProfileReq req) {
        PushLogger.forceInfoMessage("hwAccountLoginInSP.");
        String openID = req.getHmsOpenId();
        String userId = req.getUserId();
        if(!TextUtils.isEmpty(openID) && !TextUtils.isEmpty(userId)) {
            ProfileSpStore.getInstance().markLoggedIn(openID, userId);
            return;
        } else {
            PushLogger.forceInfoMessage("login param is empty.");
            return;
        }
    }

    private static void logoutInSp(ProfileReq req) {
        PushLogger.forceInfoMessage("hwAccountLogoutInSP.");
        String userId = req.getUserId();
        if(TextUtils.isEmpty(userId)) {
            PushLogger.forceInfoMessage("userId is empty.");
        } else {
            ProfileSpStore.getInstance().markLoggedOut(userId);
        }
    }

    private static int addProfileInSp(ProfileReq req) {
        // Same limit as the database backend: at most 10 type 2 profiles per package, user and
        // subject.
        int maxSize = 10;
        int type = req.getType();
        String pkgName = req.getPkgName();
        String subjectId = req.getSubjectId();
        String profileId = req.getProfileId();
        String userId = req.getUserId();
        boolean isParamMissing = isParamMissing(pkgName, profileId, userId);
        if(isParamMissing) {
            return 807135000;
        }

        // keyStr is the prefix shared by every profile of this package, user and subject, for
        // example a/0/s/. The loop below looks only at entries that start with it.
        String keyStr = pkgName + "/" + userId + "/" + subjectId + "/";
        String key = pkgName + "/" + userId + "/" + subjectId + "/" + profileId;
        Map<String, Object> profileMap = new ArrayMap<>();
        // The loop runs over a new ArrayMap copy, so removeKey calls during iteration do not
        // change the map being iterated.
        profileMap.putAll(ProfileSpStore.getInstance().getAll());
        int counter = 0;
        for (Map.Entry<String, Object> entry : profileMap.entrySet()) {
            String keyInMap = entry.getKey();
            if(keyInMap.startsWith(keyStr)) {
                // Empty or malformed values parse to -1 and are removed. Entries of the same type
                // are removed unless that type is 2, so a new type 1 entry replaces every older
                // one under the prefix, and put later overwrites an entry with the exact same key.
                int profileType = ProfileManager.parseProfileType((String) entry.getValue());
                // Entries of another type are kept; type 2 entries are counted against the limit.
                if(-1 != profileType) {
                    if(type != profileType) {
                        continue;
                    }
                    if(2 == type) {
                        ++counter;
                        continue;
                    }
                }
                ProfileSpStore.getInstance().removeKey(keyInMap);
            }
        }

        // Clearing drops only the copy. The removals above have already been applied to the store,
        // even if the limit check below then rejects the request.
        profileMap.clear();
        // Example: nine type 2 entries under the prefix give counter 9, and the new entry is
        // stored; ten give 800400000.
        if(counter >= maxSize) {
            PushLogger.forceInfoMessage("third profile out of limit num in SP.");
            return 800400000;
        }

        String openID = req.getHmsOpenId();
        String value = type + "/" + 0 + "/" + openID;
        ProfileSpStore.getInstance().put(key, value);
        return 0;
    }

    private static int deleteProfileInSp(ProfileReq req) {
        String pkgName = req.getPkgName();
        String subjectId = req.getSubjectId();
        String profileId = req.getProfileId();
        String userId = req.getUserId();
        boolean isParamMissing = isParamMissing(pkgName, profileId, userId);
        if(isParamMissing) {
            return 807135000;
        }

        // subjectId is not validated, so a null subject produces the segment null, which matches
        // how addProfileInSp built the key.
        String key = pkgName + "/" + userId + "/" + subjectId + "/" + profileId;
        ProfileSpStore.getInstance().removeKey(key);
        return 0;
    }

    private static int parseProfileType(String value) {
        if(TextUtils.isEmpty(value)) {
            return -1;
        }

        // The limit -1 keeps trailing empty fields, so "1/0/" still splits into three parts and
        // gives type 1. A value with fewer than three parts is logged and returned as -1, and the
        // caller then removes it. A non-numeric first field uses the -1 fallback passed to
        // IntUtils.parseInt.
        String[] values = value.split("/", -1);
        if(values.length < 3) {
            PushLogger.forceInfoMessage("profile value length is error, remove it.");
            return -1;
        }
        return IntUtils.parseInt(values[0], -1);
    }
}
