/*
 * Database entity storing one notification switch status per package and user, the pair covered by
 * the unique index it names. The byte constructor and setStatus store the byte as binary digits,
 * while the four-argument constructor stores a status string as given. changed is an int read and
 * written as a boolean.
 */
package com.huawei.android.pushagent.database.dao;

import unnamed.StringUtils;
import unnamed.DbEntity;

public class NotificationSwitch extends DbEntity {
    private String packageName;
    private String status;
    private int changed;
    private int userId;

    public NotificationSwitch() {
    }

    public NotificationSwitch(String pkgName, int userId, byte status) {
        this.packageName = pkgName;
        this.userId = userId;
        // toBinaryString works on the byte widened to int, so 5 gives "101" with no leading zeros
        // and -1 gives 32 ones.
        this.status = Integer.toBinaryString(status);
    }

    public NotificationSwitch(String pkgName, int userId, String status, int changed) {
        this.packageName = pkgName;
        this.userId = userId;
        this.status = status;
        this.changed = changed;
    }

    public int getChanged() {
        return changed;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getStatus() {
        // Read through StringUtils.nullToEmpty, unlike the other getters.
        return StringUtils.nullToEmpty(status);
    }

    @Override
    public String getUniqueIndex() {
        return "packageName,userId";
    }

    @Override
    public String getUniqueName() {
        return "index_notificationswitch_unique";
    }

    public int getUserId() {
        return userId;
    }

    public boolean isChanged() {
        // Only a stored 1 counts as changed; any other value reads as false.
        return 1 == changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed ? 1 : 0;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setStatus(byte status) {
        this.status = Integer.toBinaryString(status);
    }
}
