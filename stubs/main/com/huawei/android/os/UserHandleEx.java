/*
 * Stand-in for the device firmware's com.huawei.android.os.UserHandleEx, which this machine lacks.
 * It answers user ids and handles as a plain Android device does, through android.os.UserHandle.
 */
package com.huawei.android.os;

import android.os.UserHandle;

public class UserHandleEx {

    /** Every user; what broadcast receivers registered for all users pass. */
    public static final UserHandle ALL = UserHandle.ALL;

    /** The user id part of a uid. */
    public static int getUserId(int uid) {
        return UserHandle.getUserId(uid);
    }

    public static int getIdentifier(UserHandle userHandle) {
        return userHandle.getIdentifier();
    }

    public static UserHandle getUserHandle(int userId) {
        return UserHandle.of(userId);
    }
}
