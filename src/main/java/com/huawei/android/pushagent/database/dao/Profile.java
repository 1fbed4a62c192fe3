/*
 * Database entity for a profile record, created either empty or by parsing two slash-separated
 * strings; it offers only getters.
 */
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

    public Profile(String id, String data) {
        // Limit -1 keeps trailing empty parts, so "a/b//" yields four parts, the last two empty,
        // instead of two.
        String[] idParts = id.split("/", -1);
        String[] dataParts = data.split("/", -1);
        // Too few parts leave every field null instead of throwing. Parts run package, user,
        // subject, profile: id "p/0/s/x" with data "1/on/o" gives userId 0, subjectId s, type 1,
        // state on and hmsOpenId o.
        if (idParts.length >= 4 && dataParts.length >= 3) {
            this.pkgName = idParts[0];
            this.subjectId = idParts[2];
            this.userId = idParts[1];
            this.profileId = idParts[3];
            this.type = dataParts[0];
            // hmsOpenId is read only when the type part is exactly "1"; for any other type it
            // stays null.
            if (String.valueOf(1).equals(this.type)) {
                this.hmsOpenId = dataParts[2];
            }
            this.state = dataParts[1];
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
