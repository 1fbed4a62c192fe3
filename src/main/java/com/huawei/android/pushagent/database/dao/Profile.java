package com.huawei.android.pushagent.database.dao;

import unnamed.DbEntity;

public class Profile extends DbEntity {
    private String pkgName;
    private String subjectId;
    private String userId;
    private String profileId;
    private String state;
    private String type;
    private String hmsOpenId;

    public Profile() {
    }

    /**
     * Example: id "app/0/subj/p1" gives pkgName app, userId 0, subjectId subj, profileId p1; data
     * "1/on/oid" gives type 1, state on, hmsOpenId oid.
     */
    public Profile(String id, String data) {
        // A limit of -1 keeps trailing empty parts, so "a/b/c/" yields four parts and the last is
        // "".
        String[] split = id.split("/", -1);
        String[] split2 = data.split("/", -1);
        // With fewer parts, every field stays null instead of throwing.
        if (split.length >= 4 && split2.length >= 3) {
            this.pkgName = split[0];
            this.subjectId = split[2];
            this.userId = split[1];
            this.profileId = split[3];
            this.type = split2[0];
            // hmsOpenId is set only when type is "1"; otherwise it stays null even when a third
            // part exists.
            if (String.valueOf(1).equals(this.type)) {
                this.hmsOpenId = split2[2];
            }
            this.state = split2[1];
        }
    }

    public String getHmsOpenId() {
        return hmsOpenId;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getState() {
        return state;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }
}
