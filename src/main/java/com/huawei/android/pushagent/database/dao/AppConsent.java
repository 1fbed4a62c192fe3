/*
 * Database entity recording whether a package has consent enabled for a user, storing the flag as
 * an int where EnableConsentReq uses a boolean.
 */
package com.huawei.android.pushagent.database.dao;

import unnamed.DbEntity;

public class AppConsent extends DbEntity {
    private String packageName;
    private int enable;
    private int userId;

    public AppConsent() {
    }

    /**
     * Argument order is package, userId, enable, matching EnableConsentReq's constructor apart
     * from the flag's type.
     */
    public AppConsent(String pkgName, int userId, int enable) {
        this.packageName = pkgName;
        this.userId = userId;
        this.enable = enable;
    }

    public int getEnable() {
        return enable;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getUserId() {
        return userId;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
