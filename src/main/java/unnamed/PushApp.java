package unnamed;

/**
 * One app in a token apply request ("hwpush" of TokenApplyContext): who asks for a token, with
 * the sender parameters it registered.
 */
public class PushApp {
    @JsonName(name = "pkg_name")
    private String pkgName;

    @JsonName(name = "user_id")
    private String userId;

    @JsonName(name = "subject_id")
    private String subjectId;

    @JsonName(name = "aaid")
    private String aaid;

    @JsonName(name = "project_id")
    private String projectId;

    @JsonName(name = "app_id")
    private String appId;

    public PushApp(String pkgName, int userId, String subjectId, String aaid, String projectId, String appId) {
        this.pkgName = pkgName;
        this.userId = String.valueOf(userId);
        this.subjectId = subjectId;
        this.aaid = aaid;
        this.projectId = projectId;
        this.appId = appId;
    }

    /**
     * For logs: no aaid.
     */
    @Override
    public String toString() {
        return "pkgName:" + pkgName + ",userId:" + userId + ",subjectId:" + subjectId + ",projectId:" + projectId
            + ",appId:" + appId;
    }
}
