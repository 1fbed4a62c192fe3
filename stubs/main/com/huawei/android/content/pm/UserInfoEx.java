/*
 * Stand-in for the device firmware's com.huawei.android.content.pm.UserInfoEx, which this machine
 * lacks. It wraps a plain Android UserInfo and answers its user id.
 */
package com.huawei.android.content.pm;

import android.content.pm.UserInfo;

public class UserInfoEx {

    private final UserInfo userInfo;

    public UserInfoEx(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public int getUserInfoId() {
        return userInfo.id;
    }
}
