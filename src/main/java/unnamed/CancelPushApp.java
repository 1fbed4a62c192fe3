/*
 * Each field is written under the JSON key named in its JsonName annotation, and the setters fill
 * the fields one at a time with no checks.
 */
package unnamed;

/**
 * One token in a token cancel request ("hwpush" of CancelContext).
 */
public class CancelPushApp {
    @JsonName(name = "pkg_name")
    private String pkgName;

    @JsonName(name = "token")
    private String token;

    @JsonName(name = "subject_id")
    private String subjectId;

    /**
     * This is a primitive, so it reads 0 when never set, while an unset String field stays null.
     */
    @JsonName(name = "delete_reason")
    private int deleteReason;

    @JsonName(name = "app_id")
    private String appId;

    @JsonName(name = "project_id")
    private String projectId;

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setDeleteReason(int deleteReason) {
        this.deleteReason = deleteReason;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    /**
     * For logs: no token.
     */
    @Override
    public String toString() {
        // The token, appId and projectId are left out; an unset String prints as "null".
        return "pkgName:" + pkgName + ",subjectId:" + subjectId + ",deleteReason:" + deleteReason;
    }
}
