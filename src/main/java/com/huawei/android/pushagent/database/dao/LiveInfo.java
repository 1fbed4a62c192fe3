/*
 * Database entity tying an activity id and a version to a package and user; only version can be
 * read back, the other three fields are set-only here.
 */
package com.huawei.android.pushagent.database.dao;

import unnamed.DbEntity;

public class LiveInfo extends DbEntity {
    private String pkgName;
    private int userId;
    private int activityId;
    private int version;

    public int getVersion() {
        return version;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
