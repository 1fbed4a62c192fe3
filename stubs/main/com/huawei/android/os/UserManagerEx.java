/*
 * Stand-in for the device firmware's com.huawei.android.os.UserManagerEx, which this machine lacks.
 * It answers a user's profiles as a plain Android device does, through UserManager.getProfiles,
 * each wrapped in a UserInfoEx.
 */
package com.huawei.android.os;

import android.content.pm.UserInfo;
import android.os.UserManager;

import com.huawei.android.content.pm.UserInfoEx;

import java.util.ArrayList;
import java.util.List;

public class UserManagerEx {

    public static List<UserInfoEx> getProfiles(UserManager userManager, int userId) {
        List<UserInfo> userInfos = userManager.getProfiles(userId);
        if (userInfos == null) {
            return null;
        }
        List<UserInfoEx> profiles = new ArrayList<UserInfoEx>(userInfos.size());
        for (UserInfo userInfo : userInfos) {
            profiles.add(new UserInfoEx(userInfo));
        }
        return profiles;
    }
}
